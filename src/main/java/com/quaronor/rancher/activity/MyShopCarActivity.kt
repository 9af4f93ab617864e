/*
 * Shows the user's cart as a list, keeps each row's selection and count in step with the server,
 * and turns the selected rows into an order request. initListeners starts the first loadCart,
 * which fetches the list, replaces the adapter data and fills the total labels. Selection taps
 * from initView and count changes arriving as MyGoodsBeanTag events both go through updateGoods.
 * updateGoods posts the change, then applies or reverts it on the row through refreshItemView,
 * while the adapter's updating flag blocks more selection taps until the request answers.
 * submitOrder reads each row's isSelected and goodsCount to build matching comma-joined id and
 * count strings for the order confirmation screen.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.MyShopCarAdapter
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
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.android.synthetic.main.activity_my_shop_car1.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.BaseEventActivity
import unnamed.OnItemButtonListener
import unnamed.PromptDialog

/**
 * Implements OnItemButtonListener so the adapter can report row button clicks and long clicks back
 * to this screen.
 */
@Suppress("UNCHECKED_CAST")
class MyShopCarActivity : BaseEventActivity(), OnItemButtonListener {

    /**
     * When true, loadCart leaves the swipe spinner alone and instead re-enables the count widget
     * of the row at position once the request ends; both success and failure clear it again.
     */
    private var refreshing: Boolean = false
    /**
     * Adapter position of the row whose MyGoodsBeanTag arrived last in onGoodsChange; loadCart
     * uses it to find the count widget to re-enable.
     */
    private var position: Int = 0
    /**
     * Assigned again on each long click; the button listeners read this field to dismiss it.
     */
    lateinit var dialog: PromptDialog
    /**
     * Built by submitOrder, cleared at the start of each submit and read again when the order
     * response arrives, so the extras still carry that order's values.
     */
    private var countsBuffer= StringBuffer()
    /**
     * Holds goods ids in the same order as countsBuffer, one id for each count.
     */
    private var goodsIdsBuffer= StringBuffer()
    lateinit var adapter: MyShopCarAdapter
    /**
     * Gains one "1" for each select sent through updateGoods and for each selected row in every
     * loaded list; submitOrder only tests whether it has any entry.
     */
    private var selectedIds= ArrayList<String>()
    /**
     * Set by each successful loadCart; because it is lateinit, reading it before the first load
     * throws.
     */
    lateinit var goodsList: MyGoodsListBean

    override fun getLayoutId()=R.layout.activity_my_shop_car1

    override fun initView() {
        super.initView()
        tv_title.text = "购物车"

        back.setOnClickListener { finish() }
        tv_commit_order.setOnClickListener { submitOrder() }
        adapter = MyShopCarAdapter(R.layout.item_shop_car_layout)
        adapter.bindToRecyclerView(rv_list)
        adapter.setItemClickListener(this)

        rv_list.layoutManager= LinearLayoutManager(this)
        rv_list.adapter = adapter

        // Pull-to-refresh and load-more both reload the whole list; loadCart calls loadMoreEnd
        // after each success, so no further page is asked for.
        sr_refresh.setOnRefreshListener {
            loadCart()
        }
        adapter.setOnLoadMoreListener {
            loadCart()
        }
        // Only the choose icon is handled. The row's isSelected is flipped locally first, the icon
        // redrawn, and then the change posted; tag 10000 means select and 10002 deselect, and
        // updateGoods uses the tag to redo or revert the change.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            val bean = adapter.data[position] as MyGoodsBean
            when(view?.id){
                R.id.iv_choose -> {
                    var mAdapter = adapter as MyShopCarAdapter
                    // Drops taps while an earlier selection request is still pending.
                    if(mAdapter.isUpdating()){
                        return@setOnItemChildClickListener
                    }
                    if(bean.isSelected == 1){
                        bean.isSelected = 0
                        refreshItemView(position, 10002)
                        updateGoods(MyGoodsBeanTag(position, bean.goodsId, 0, bean.goodsCount, 10002))
                    }else{
                        bean.isSelected  = 1
                        refreshItemView(position, 10000)
                        updateGoods(MyGoodsBeanTag(position, bean.goodsId, 1, bean.goodsCount, 10000))
                    }
                    // Set after the local row update, which clears the flag, so it stays set until
                    // the request answers.
                    mAdapter.setUpdating(true)

                }
            }
        }
    }

    // tag: 10000 select, 10002 deselect, 10003 increase count, 100004 decrease count
    private fun refreshItemView(position: Int, tag: Int) {
        // Applies one change to the row's bean and, when the row is on screen, to its view; rows
        // off screen get only the bean change and are drawn from it when bound again. Any other
        // tag, such as 0, changes nothing.
        when(tag){
            10000 -> {
                val bean = adapter.getItem(position)!!
                bean.isSelected = 1
                var holder = rv_list.findViewHolderForAdapterPosition(position)
                if(holder is BaseViewHolder){
                    val ivChoose = holder.getView<ImageView>(R.id.iv_select)
                    ivChoose.background = resources.getDrawable(R.mipmap.choose_pay)
                }
            }
            10002 -> {
                val bean = adapter.getItem(position)!!
                bean.isSelected = 0
                var holder = rv_list.findViewHolderForAdapterPosition(position)
                if(holder is BaseViewHolder){
                    val ivChoose = holder.getView<ImageView>(R.id.iv_select)
                    ivChoose.background = resources.getDrawable(R.mipmap.unchoose_pay)
                }
            }
            // Count tags add or subtract one on each call, so calling twice for one change moves
            // the count twice.
            10003 -> {
                val bean = adapter.getItem(position)!!
                bean.goodsCount += 1
                var holder = rv_list.findViewHolderForAdapterPosition(position)
                if(holder is BaseViewHolder){
                    val carUtils = holder.getView<GoodsCarUtils>(R.id.tv_count)
                    carUtils.setAmount(adapter.getItem(position)!!.goodsCount.toString())
                }
            }
            100004 -> {
                val bean = adapter.getItem(position)!!
                bean.goodsCount -= 1
                var holder = rv_list.findViewHolderForAdapterPosition(position)
                if(holder is BaseViewHolder){
                    val carUtils = holder.getView<GoodsCarUtils>(R.id.tv_count)
                    carUtils.setAmount(adapter.getItem(position)!!.goodsCount.toString())
                }
            }
        }
        // Reached for every tag, so each call releases the selection guard.
        adapter.setUpdating(false)
    }

    /**
     * After a successful delete, type 1 (the row was selected) reloads the whole cart so the
     * totals come back from the server; any other value just removes the row at position from the
     * adapter.
     */
    private fun deleteGoods(position: Int, id: Int, type: Int) {
        var params = HashMap<String, String>()
        params["goodsId"] = id.toString()
        HttpUtil.postData("shoppingcart/delShoppingCartGoods", params, CarUpdateBean::class.java)
                .subscribe(object : SimpleObserver<CarUpdateBean>(){
                    override fun onError(e: Throwable) {
                        ToastUtil.showToast(this@MyShopCarActivity, e.message.toString())
                    }

                    override fun onNext(data: CarUpdateBean) {
                        adapter.closeSlidingButton()
                        if(type == 1) loadCart() else adapter.remove(position)
                    }

                    override fun onFinish() {
                        super.onFinish()
                        startActivity(Intent(this@MyShopCarActivity, PwdLoginActivity::class.java))
                    }
                })
    }

    /**
     * Posts the row's goodsId, goodsCount and isSelected; the answer carries the new selected
     * count and total, which are shown before the row is updated.
     */
    private fun updateGoods(goods: MyGoodsBeanTag) {
        var params = HashMap<String, String>()
        params["goodsId"] = goods.goodsId.toString()
        params["goodsCount"] = goods.goodsCount.toString()
        params["isSelected"] = goods.isSelected.toString()
        if(goods.isSelected.toString() == "1"){
            selectedIds.add("1")
        }

        HttpUtil.postData("shoppingcart/updateGoodsOrCalculatedAmount", params, CarUpdateBean::class.java)
                .subscribe(object : SimpleObserver<CarUpdateBean>(){
                    override fun onError(e: Throwable) {
                        adapter.setUpdating(false)
                        ToastUtil.showToast(this@MyShopCarActivity, e.message.toString())
                        // revert the selection change that failed
                        var tag = if(goods.tag == 10002) 10000 else 0
                        tag = if(goods.tag == 10000) 10002 else tag
                        // Maps 10002 to 10000 and 10000 to 10002 to restore the earlier selection;
                        // count tags map to 0, which leaves the row unchanged. Example: a failed
                        // deselect (10002) redraws the row as selected.
                        refreshItemView(goods.position, tag)
                    }

                    @SuppressLint("SetTextI18n")
                    override fun onNext(data: CarUpdateBean) {
                        tv_goods_amount.text = "共${data.selectedGoodsCount}件，总金额"
                        tv_total_amount.text = data.totalAmountStr.toString()
                        // For a select tag this repeats what the tap already did; for 10003 or
                        // 100004 this is where the row's count actually moves by one.
                        refreshItemView(goods.position, goods.tag)
                        adapter.setUpdating(false)
                    }

                    override fun onFinish() {
                        adapter.setUpdating(false)
                        super.onFinish()
                        startActivity(Intent(this@MyShopCarActivity, PwdLoginActivity::class.java))
                    }
                })
    }

    override fun onItemButtonClick(view: View, position: Int) {}

    /**
     * Builds a confirm dialog for deleting the long-pressed row; the right button dismisses it and
     * calls deleteGoods with that row's goodsId and isSelected.
     */
    override fun onItemButtonLongClick(view: View, position: Int) {
        dialog = PromptDialog(this)
                .setTitle("确认删除？")
                .setLeftButton("否", object : PromptDialog.ClickListener{
                    override fun onClick() {
                        dialog.dismiss()
                    }
                })
                .setRightButton("是", object : PromptDialog.ClickListener{
                    override fun onClick() {
                        if (dialog.isShowing){
                            dialog.dismiss()
                        }
                        deleteGoods(position, adapter.data[position].goodsId, adapter.data[position].isSelected)
                    }
                })
    }

    /**
     * Handles string signals compared with BaseEventActivity's tags: refreshTag reloads the cart,
     * finishTag closes the screen, and other strings are ignored.
     */
    override fun onRefresh(str: String) {
        if (str == BaseEventActivity.refreshTag) {
            loadCart()
        } else if (str == BaseEventActivity.finishTag) {
            finish()
        }
    }

    /**
     * The first cart load starts here.
     */
    override fun initListeners() {
        super.initListeners()
        loadCart()
    }

    /**
     * These getters return the same list and buffers this screen keeps using, so callers see later
     * changes.
     */
    fun getSelectedIds() = selectedIds

    fun getCountsBuffer() = countsBuffer
    fun getGoodsIdsBuffer() = goodsIdsBuffer

    /**
     * The selectedIds check only stops a submit when no selection was ever recorded; the rows' own
     * isSelected values decide what goes into the order.
     */
    private fun submitOrder() {
        if(selectedIds.isEmpty() || selectedIds.size == 0){
            ToastUtil.showToast(this, "还未勾选商品")
            return
        }

        countsBuffer.delete(0, countsBuffer.length)
        goodsIdsBuffer.delete(0, goodsIdsBuffer.length)

        (0..(adapter.data.size - 1)).forEach {
            // Skips unselected rows and rows with goodsCount of 0 or less, and every row but the
            // last gets a trailing comma. Example: rows (id 5, count 2, selected), (id 6,
            // unselected), (id 7, count 1, selected) give counts "2,1" and ids "5,7"; with only
            // the first selected the buffers are "2," and "5,", trimmed below.
            if(adapter.data[it].isSelected == 1){
                if(it == adapter.data.size - 1){
                    if(adapter.data[it].goodsCount > 0){
                        countsBuffer.append(adapter.data[it].goodsCount)
                        goodsIdsBuffer.append(adapter.data[it].goodsId)
                    }
                }else{
                    if(adapter.data[it].goodsCount > 0){
                        countsBuffer.append(adapter.data[it].goodsCount.toString()+",")
                        goodsIdsBuffer.append(adapter.data[it].goodsId.toString() + ",")
                    }
                }
            }
        }

        // An empty buffer means no selected row had a positive count.
        if(countsBuffer.toString() == "0" || countsBuffer.toString() == ""){
            ToastUtil.showToast(this, "还未勾选商品")
            return
        }

        // drop the trailing separator
        if(countsBuffer.endsWith(",")){
            countsBuffer.deleteCharAt(countsBuffer.length - 1)
        }

        if(goodsIdsBuffer.endsWith(",")){
            goodsIdsBuffer.deleteCharAt(goodsIdsBuffer.length - 1)
        }

        // Each observer callback below dismisses this dialog.
        showLoadingDialog("")
        var params = HashMap<String, String>()
        params["goodsIds"] = goodsIdsBuffer.toString()
        params["counts"] = countsBuffer.toString()

        HttpUtil.postData("goods/toAddOrder", params, OrderBean::class.java)
                .subscribe(object : SimpleObserver<OrderBean>(){
                    override fun onError(e: Throwable) {
                        dismissLoadingDialog()
                        ToastUtil.showToast(this@MyShopCarActivity, e.message.toString())
                    }

                    @SuppressLint("SetTextI18n")
                    override fun onNext(data: OrderBean) {
                        dismissLoadingDialog()
                        var intent = Intent(this@MyShopCarActivity, ShopConfirmOrderActivityNew::class.java)
                        intent.putExtra("data", data)
                        // Both strings are the trimmed buffers in the same row order, so each
                        // count lines up with the id at the same place.
                        intent.putExtra("counts", countsBuffer.toString())
                        intent.putExtra("goodsIds", goodsIdsBuffer.toString())
                        startActivity(intent)
                    }

                    override fun onFinish() {
                        super.onFinish()
                        dismissLoadingDialog()
                        startActivity(Intent(this@MyShopCarActivity, PwdLoginActivity::class.java))
                    }
                })
    }

    /**
     * Reloads the whole cart each time; no page parameter is sent.
     */
    fun loadCart() {
        if(!refreshing){
            sr_refresh.isRefreshing = true
        }

        HttpUtil.getData("shoppingcart/list", hashMapOf(), MyGoodsListBean::class.java)
                .subscribe(object : SimpleObserver<MyGoodsListBean>(){
                    override fun onError(e: Throwable) {
                        if(!refreshing){
                            sr_refresh.isRefreshing = false
                        }else{
                            // A failed reload after a count change only re-enables that row's
                            // widget; the list keeps its old data.
                            refreshing = false
                            // getViewByPosition returns null if the row is not laid out; that row
                            // is bound afresh when it shows again.
                            var holder = adapter.getViewByPosition(position, R.id.tv_count)
                            (holder as? GoodsCarUtils)?.setEnable(true)
                        }
                        ToastUtil.showToast(this@MyShopCarActivity, e.message.toString())
                    }

                    @SuppressLint("SetTextI18n")
                    override fun onNext(data: MyGoodsListBean) {
                        rl_car.visibility = View.VISIBLE
                        goodsList = data
                        if(refreshing){
                            refreshing = false
                            var holder = adapter.getViewByPosition(position, R.id.tv_count)
                            (holder as? GoodsCarUtils)?.setEnable(true)
                        }else{
                            sr_refresh.isRefreshing = false
                        }
                        // An empty list hides tv_my_car_data and sets the adapter's empty view;
                        // the old rows are still cleared below.
                        if(data.list.isEmpty()){
                            tv_my_car_data.visibility = View.GONE
                            adapter.setEmptyView(EmptyViewHelper.createEmptyView(this@MyShopCarActivity, R.mipmap.no_car, "购物车为空"))
                        }else{
                            tv_my_car_data.visibility = View.VISIBLE
                        }
                        // Replaces rather than appends, so a load-more trigger also ends with
                        // exactly one copy of the list.
                        adapter.data.clear()
                        adapter.addData(data.list)
                        adapter.setEditMode(false)
                        // Marks the list as complete so load-more stops firing.
                        adapter.loadMoreEnd(false)

                        (0..(adapter.data.size - 1)).forEach{
                            // Adds one "1" per selected row without clearing earlier entries, so
                            // after any load with a selected row submitOrder's first check passes.
                            if(adapter.data[it].isSelected.toString() == "1"){
                                selectedIds.add(adapter.data[it].isSelected.toString())
                            }
                        }
                        // The total comes from the list response here, while updateGoods takes it
                        // from the update response.
                        tv_total_amount.text = data.totalAmoutStr.toString()
                        tv_goods_amount.text = "共${data.selectedGoodsCount}件，总金额"
                    }

                    override fun onFinish() {
                        super.onFinish()
                        startActivity(Intent(this@MyShopCarActivity, PwdLoginActivity::class.java))
                    }
                })
    }

    /**
     * Setting true before loadCart makes it re-enable the count widget at position instead of
     * showing the spinner.
     */
    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
    }

    companion object

    fun getPosition(): Int {
        return position
    }

    fun isRefreshing(): Boolean {
        return refreshing
    }

    /**
     * Runs on the main thread for each MyGoodsBeanTag posted on the event bus; storing position
     * first lets a later loadCart find that row's count widget.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoodsChange(tag: MyGoodsBeanTag) {
        position = tag.position
        updateGoods(tag)
    }
}
