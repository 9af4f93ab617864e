/*
 * Shows the user's shopping cart in a swipe-refreshable list and lets them select rows, change
 * quantities, delete rows and turn the selected rows into an order. Every change goes to the
 * server first through HttpUtil. The totals shown come only from server responses, while row state
 * is patched locally by updateItemView using numeric tags. Selection clicks and EventBus quantity
 * events both go through updateGoods, and the adapter's updating flag keeps a second toggle from
 * being sent while one is pending. Every onFinish handler here opens the password login screen.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.ShopConfirmOrderActivityNew
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.MyShopCarAdapter
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.CarUpdateBean
import com.quaronor.rancher.bean.MyGoodsBean
import com.quaronor.rancher.bean.MyGoodsBeanTag
import com.quaronor.rancher.bean.MyGoodsListBean
import com.quaronor.rancher.bean.OrderBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.EmptyViewHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.GoodsCarUtils
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.android.synthetic.main.fragment_my_shop_cart.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.OnItemButtonListener
import unnamed.PromptDialog
import unnamed.PromptDialog.ClickListener
import java.util.HashMap

/**
 * 购物车
 */
class ShopCartFragment : BaseFragment(), OnItemButtonListener {

    companion object

    /**
     * Held in a field so the button listeners, built before the dialog is assigned, can reach the
     * instance when they are clicked.
     */
    private var dialog: PromptDialog? = null
    private var adapter: MyShopCarAdapter? = null
    /**
     * When true, loadCartList leaves the swipe spinner alone and, when the request completes,
     * re-enables the quantity widget of the row at position instead.
     */
    private var pendingRefresh: Boolean = false
    /**
     * Latest response from loadCartList.
     */
    private var goodsList: MyGoodsListBean? = null
    /**
     * Row index of the last quantity event. Used to find the quantity widget to re-enable after a
     * pending refresh.
     */
    private var position: Int = 0
    /**
     * submitOrder only checks whether this has any entry. The goods actually ordered are taken
     * from the rows' isSelected flags.
     */
    private val selectedIds = ArrayList<String>()

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_shop_cart
    }

    override fun initView() {
        super.initView()
        initAdapter()
        bindListeners()
    }

    override fun afterActivityCreated() {
        super.afterActivityCreated()
        // The first load waits until the activity exists, since the callbacks use context and
        // views.
        loadCartList()
    }

    private fun bindListeners() {
        tv_commit_order?.setOnClickListener { submitOrder() }
        sr_refresh?.setOnRefreshListener { loadCartList() }
    }

    /**
     * Fetches the whole cart in one request and replaces the adapter's rows with it. It also
     * serves as the swipe-refresh and load-more handler and runs after a selected row is deleted.
     */
    fun loadCartList() {
        // The spinner is shown only for normal reloads; during a pending quantity refresh the row
        // widget signals progress instead.
        if (!pendingRefresh) {
            sr_refresh.isRefreshing = true
        }
        HttpUtil.getData("shoppingcart/list", HashMap(), MyGoodsListBean::class.java)
            .subscribe(object : SimpleObserver<MyGoodsListBean>() {
                @SuppressLint("SetTextI18n")
                override fun onNext(bean: MyGoodsListBean) {
                    root_cart?.visibility = View.VISIBLE
                    goodsList = bean
                    // Both the onNext and onError paths undo the loading state, otherwise the
                    // spinner keeps turning or the quantity widget stays disabled.
                    if (pendingRefresh) {
                        pendingRefresh = false
                        (adapter?.getViewByPosition(position, R.id.tv_count) as? GoodsCarUtils)?.setEnable(true)
                    } else {
                        sr_refresh.isRefreshing = false // stop the refresh animation
                    }
                    // On an empty list the summary text is hidden and the adapter gets an
                    // empty-state view. The rows are still cleared below, so old items disappear.
                    if (bean.list.isEmpty()) {
                        tv_my_car_data?.visibility = View.GONE
                        context?.let { adapter?.setEmptyView(EmptyViewHelper.createEmptyView(it, R.mipmap.no_car, "购物车为空")) }
                    } else {
                        tv_my_car_data?.visibility = View.VISIBLE
                    }
                    adapter?.apply {
                        // Rows are replaced rather than appended, so repeated refreshes or
                        // load-more calls never duplicate items. loadMoreEnd marks paging as
                        // finished because the endpoint returns the full list.
                        data.clear()
                        addData(bean.list)
                        setEditMode(false)
                        loadMoreEnd(false)
                        //初始化选中的值
                        data.indices.forEach {
                            val goodsBean = data[it] as MyGoodsBean
                            // Compared as text, so only an isSelected of 1 counts. Each selected
                            // row adds one "1", which is enough for submitOrder's emptiness check.
                            if (goodsBean.isSelected.toString() == "1") {
                                selectedIds.add(goodsBean.isSelected.toString())
                            }
                        }
                    }

                    // Totals come from the server response, not from summing rows locally.
                    tv_total_amount?.text = bean.totalAmoutStr//总金额
                    tv_goods_amount?.text = "共" + bean.selectedGoodsCount + "件，总金额"//选中件数
                }

                override fun onError(e: Throwable) {
                    // On failure the existing rows and totals stay. Only the loading state is
                    // undone and the error message is toasted.
                    if (!pendingRefresh) {
                        sr_refresh.isRefreshing = false
                    } else {
                        pendingRefresh = false
                        (adapter?.getViewByPosition(position, R.id.tv_count) as? GoodsCarUtils)?.setEnable(true)
                    }
                    context?.let { ToastUtil.showToast(it, e.message.toString()) }
                }

                override fun onFinish() {
                    super.onFinish()
                    // Nothing opens if the fragment is no longer attached, because context is null
                    // then.
                    context?.startActivity(Intent(context, PwdLoginActivity::class.java))
                }
            })
    }

    private fun initAdapter() {
        adapter = MyShopCarAdapter(R.layout.item_shop_car_layout).apply {
            // bindToRecyclerView attaches rv_list to the adapter, and getViewByPosition in
            // loadCartList relies on that. The lines below also set the layout manager and adapter
            // explicitly.
            bindToRecyclerView(rv_list)
            setItemClickListener(this@ShopCartFragment)
        }
        rv_list.layoutManager = LinearLayoutManager(context)
        rv_list.adapter = adapter
        adapter?.setOnLoadMoreListener({
            loadCartList()
        })
        // The lambda's adapter and position shadow the field and the fragment's position. Here,
        // position is the clicked row.
        adapter?.setOnItemChildClickListener { adapter, view, position ->
            val goodsBean = adapter.data[position] as MyGoodsBean
            when (view?.id) {
                R.id.iv_choose -> {
                    val cartAdapter = adapter as MyShopCarAdapter
                    // Only one select toggle may be in flight at a time. The flag is cleared in
                    // onNext, onError and onFinish of updateGoods, and at the end of every
                    // updateItemView call, so it is set after the local row update below.
                    if (!cartAdapter.isUpdating()) {
                        val goodsBeanTag: MyGoodsBeanTag
                        // Optimistic toggle: the row flips before the request is sent. Example:
                        // row 2 is selected, so isSelected becomes 0, tag 10002 sets the
                        // unselected icon and the request sends isSelected 0. If the request
                        // fails, onError applies tag 10000 to row 2 to turn it back.
                        if (goodsBean.isSelected == 1) {
                            goodsBean.isSelected = 0
                            updateItemView(position, 10002)
                            goodsBeanTag = MyGoodsBeanTag(position, goodsBean.goodsId, 0, goodsBean.goodsCount, 10002)
                        } else {
                            goodsBean.isSelected = 1
                            updateItemView(position, 10000)
                            goodsBeanTag = MyGoodsBeanTag(position, goodsBean.goodsId, 1, goodsBean.goodsCount, 10000)
                        }
                        cartAdapter.setUpdating(true)
                        updateGoods(goodsBeanTag)
                    }
                }
            }
        }
    }


    /**
     * 商品数量更改
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoodsChange(tag: MyGoodsBeanTag) {
        // EventBus delivers quantity changes on the main thread. The row index is stored first so
        // the pending-refresh path in loadCartList can find that row's widget.
        position = tag.position
        updateGoods(tag)
    }

    private fun updateGoods(goodsTag: MyGoodsBeanTag) {
        // Sends the row's id, count and selection. The same endpoint returns recalculated totals,
        // which replace the summary texts.
        val params = HashMap<String, String>()
        params["goodsId"] = goodsTag.goodsId.toString()
        params["goodsCount"] = goodsTag.goodsCount.toString()
        params["isSelected"] = goodsTag.isSelected.toString()
        // A selection is recorded as soon as the request is built, before the server answers.
        if (goodsTag.isSelected.toString() == "1") {
            selectedIds.add("1")
        }
        HttpUtil.postData("shoppingcart/updateGoodsOrCalculatedAmount", params, CarUpdateBean::class.java)
            .subscribe(object : SimpleObserver<CarUpdateBean>() {
                @SuppressLint("SetTextI18n")
                override fun onNext(carBean: CarUpdateBean) {
                    tv_goods_amount.text = "共" + carBean.selectedGoodsCount + "件，总金额"//选中件数
                    tv_total_amount.text = carBean.totalAmountStr//总金额
                    // On success the tag is applied to the row. 10000 and 10002 re-set the
                    // selection already shown, and 10003 and 100004 change the count by one.
                    updateItemView(goodsTag.position, goodsTag.tag)
                    adapter?.setUpdating(false)
                }

                override fun onError(e: Throwable) {
                    adapter?.setUpdating(false)
                    context?.let { ToastUtil.showToast(it, e.message.toString()) }
                    // Rollback: a select or deselect is reversed by applying the opposite tag. Any
                    // other tag maps to 0, which updateItemView ignores, so a failed count change
                    // leaves the row untouched.
                    updateItemView(goodsTag.position, if (goodsTag.tag == 10002) 10000 else if (goodsTag.tag == 10000) 10002 else 0)
                }

                override fun onFinish() {
                    // The flag is cleared before the login redirect so a later toggle is not
                    // blocked.
                    adapter?.setUpdating(false)
                    super.onFinish()
                    context?.startActivity(Intent(context, PwdLoginActivity::class.java))
                }
            })
    }

    /**
     * 更新item View
     * */
    private fun updateItemView(position: Int, tag: Int) {
        // Tag codes: 10000 selects, 10002 deselects, 10003 adds one and 100004 removes one. Any
        // other value changes nothing but still clears the updating flag below. The bean is
        // changed first. The visible row is patched only when findViewHolderForAdapterPosition
        // returns a holder, which is null for rows not currently laid out.
        when (tag) {
            10000 -> {//选中
                adapter?.apply {
                    // position must still index the current data, because a null item from getItem
                    // throws here.
                    val goodsBean = getItem(position)!!
                    goodsBean.isSelected = 1
                    val changeHolder = rv_list.findViewHolderForAdapterPosition(position)
                    if (changeHolder is BaseViewHolder) {
                        val selectIcon = changeHolder.getView<ImageView>(R.id.iv_select)
                        selectIcon.background = resources.getDrawable(R.mipmap.choose_pay)
                    }
                }
            }
            10002 -> {//反选
                adapter?.apply {
                    val goodsBean = getItem(position)!!
                    goodsBean.isSelected = 0
                    val changeHolder = rv_list.findViewHolderForAdapterPosition(position)
                    if (changeHolder is BaseViewHolder) {
                        val selectIcon = changeHolder.getView<ImageView>(R.id.iv_select)
                        selectIcon.background = resources.getDrawable(R.mipmap.unchoose_pay)
                    }
                }
            }
            10003 -> {//加
                adapter?.apply {
                    var goodsBean = getItem(position) as MyGoodsBean
                    // Example: a count of 3 becomes 4, and the quantity widget then shows "4".
                    goodsBean.goodsCount = goodsBean.goodsCount + 1
                    val changeHolder = rv_list.findViewHolderForAdapterPosition(position)
                    if (changeHolder is BaseViewHolder) {
                        val addGoods = changeHolder.getView<GoodsCarUtils>(R.id.tv_count)
                        goodsBean = getItem(position) as MyGoodsBean
                        addGoods.setAmount(goodsBean.goodsCount.toString())
                    }
                }
            }
            100004 -> {//减
                adapter?.apply {
                    var goodsBean = getItem(position) as MyGoodsBean
                    goodsBean.goodsCount = goodsBean.goodsCount - 1
                    val changeHolder = rv_list.findViewHolderForAdapterPosition(position)
                    if (changeHolder is BaseViewHolder) {
                        val addGoods = changeHolder.getView<GoodsCarUtils>(R.id.tv_count)
                        goodsBean = getItem(position) as MyGoodsBean
                        addGoods.setAmount(goodsBean.goodsCount.toString())
                    }
                }
            }
        }
        adapter?.setUpdating(false)

    }

    /**
     * 提交订单
     * */
    private fun submitOrder() {
        // Only selectedIds is checked here. The actual selection is rebuilt from the rows below.
        if (selectedIds.isNullOrEmpty() || selectedIds.size == 0) {
            context?.let { ToastUtil.showToast(it, "还未勾选商品") }
            return
        } else {
            val counts = StringBuffer()
            val goodsIds = StringBuffer()
            adapter?.apply {
                // Builds comma-separated counts and goodsIds in the same order, skipping selected
                // rows whose count is 0 or less. A separator is left out only when the selected
                // row is the last row of the list. Example: rows A (selected, id 5, count 2), B
                // (selected, id 9, count 3) and C (unselected) give "2,3," and "5,9,", which are
                // trimmed below to "2,3" and "5,9". If C were also selected with id 4 and count 1,
                // the result would be "2,3,1" and "5,9,4" with no trailing comma.
                data.indices.forEach {//遍历
                    val goodsBean = data[it] as MyGoodsBean
                    if (goodsBean.isSelected == 1) {
                        if (it == data.size - 1) {
                            if (goodsBean.goodsCount > 0) {
                                counts.append(goodsBean.goodsCount)
                                goodsIds.append(goodsBean.goodsId)
                            }
                        } else {
                            if (goodsBean.goodsCount > 0) {
                                counts.append(goodsBean.goodsCount.toString() + ",")
                                goodsIds.append(goodsBean.goodsId.toString() + ",")
                            }
                        }
                    }
                }
            }
            // The string is empty when no selected row has a positive count.
            if (counts.toString() == "0" || counts.toString() == "") {
                context?.let { ToastUtil.showToast(it, "还未勾选商品") }
                return
            }
            // drop only a trailing separator
            if (counts.endsWith(",")) {
                counts.deleteCharAt(counts.length - 1)
            }
            if (goodsIds.endsWith(",")) {
                goodsIds.deleteCharAt(goodsIds.length - 1)
            }

            // Each of the three callbacks closes this loading dialog.
            showLoadingDialog("")
            val params = HashMap<String, String>()
            params["goodsIds"] = goodsIds.toString()
            params["counts"] = counts.toString()
            HttpUtil.postData("goods/toAddOrder", params, OrderBean::class.java)
                .subscribe(object : SimpleObserver<OrderBean>() {
                    @SuppressLint("SetTextI18n")
                    override fun onNext(bean: OrderBean) {
                        dismissLoadingDialog()
                        context?.let {
                            val intent = Intent(it, ShopConfirmOrderActivityNew::class.java)
                            // The server's order preview and the same two strings go to the
                            // confirm screen. putExtra with bean needs OrderBean to be a type that
                            // Intent extras accept, such as Serializable or Parcelable.
                            intent.putExtra("data", bean)
                            intent.putExtra("counts", counts.toString())
                            intent.putExtra("goodsIds", goodsIds.toString())
                            it.startActivity(intent)
                        }
                    }

                    override fun onError(e: Throwable) {
                        dismissLoadingDialog()
                        context?.let { ToastUtil.showToast(it, e.message.toString()) }
                    }

                    override fun onFinish() {
                        super.onFinish()
                        dismissLoadingDialog()
                        context?.startActivity(Intent(context, PwdLoginActivity::class.java))
                    }
                })
        }
    }

    override fun onItemButtonClick(view: View, position: Int) {
    }

    override fun onItemButtonLongClick(view: View, index: Int) {
        context?.let {
            // Builds a delete confirmation for the long-pressed row. The listeners read the dialog
            // field at click time, so they dismiss this instance.
            dialog = PromptDialog(it).setContent("确认删除？")
                .setLeftButton("否", object : ClickListener {
                    override fun onClick() {
                        dialog?.dismiss()
                    }
                })
                .setRightButton("是", object : ClickListener {
                    override fun onClick() {
                        if (dialog != null && dialog!!.isShowing) {
                            dialog?.dismiss()
                        }
                        // The row is read by index when "是" is clicked, so index must still point
                        // at the long-pressed item.
                        adapter?.apply {
                            val goodsBean = data[index] as MyGoodsBean
                            deleteGoods(index, goodsBean.goodsId, goodsBean.isSelected)
                        }
                    }
                })
        }
    }

    /**
     * 删除数据
     * */
    private fun deleteGoods(position: Int, goodsId: Int, selected: Int) {
        // Deletes one goods entry on the server by its id.
        val params = HashMap<String, String>()
        params["goodsId"] = goodsId.toString()
        HttpUtil.postData("shoppingcart/delShoppingCartGoods", params, CarUpdateBean::class.java)
            .subscribe(object : SimpleObserver<CarUpdateBean>() {
                override fun onNext(bean: CarUpdateBean) {
                    adapter?.closeSlidingButton()
                    // A selected row counts toward the server totals, so the whole cart is
                    // reloaded to refresh them. An unselected row is removed locally and the
                    // totals are kept.
                    if (selected == 1) {
                        loadCartList()
                    } else {
                        adapter?.remove(position)
                    }
                }

                override fun onError(e: Throwable) {
                    // On failure the row stays in the list.
                    context?.let { ToastUtil.showToast(it, e.message.toString()) }
                }

                override fun onFinish() {
                    super.onFinish()
                    context?.startActivity(Intent(context, PwdLoginActivity::class.java))
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
