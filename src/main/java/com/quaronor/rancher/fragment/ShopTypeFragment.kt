/*
 * Shows a category list beside a goods list, with a category banner image and a cart count badge.
 * All loading goes through loadGoods: it requests "goods/list" for page 1 with the current
 * categoryId. The response replaces the goods list, rebuilds the category list with the selected
 * entry marked, and sets the banner and the badge. Tapping a category changes categoryId and
 * reloads. Goods-row taps go to GoodsItemClickListener, which calls addToCart, and a successful
 * add reloads too. The refresh gesture, load-more, becoming visible and resuming while the first
 * tab is current also trigger loads.
 */
package com.quaronor.rancher.fragment

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.ShopAfterClassifyAdapter
import com.quaronor.rancher.adapter.ShopTypeAdapter
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.GoodsDetailBean
import com.quaronor.rancher.bean.GoodsWithType
import com.quaronor.rancher.http.api.LifecycleUtil
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.EmptyViewHelper
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.WrapContentLinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import kotlinx.android.synthetic.main.fragment_shop_type.*

class ShopTypeFragment : BaseFragment() {

    private var typeAdapter: ShopTypeAdapter? = null
    private var classifyAdapter: ShopAfterClassifyAdapter? = null
    // Set to true when the fragment is shown and to false when it is hidden or paused; onResume
    // loads only while it is false.
    private var needsRefresh = false
    // Reused by every load; both keys are overwritten on each call, so nothing carries over
    // between requests except these two entries.
    private val requestParams = HashMap<String, String>()
    private var adLink = ""

    private var categoryKey = ""

    // An empty string means no category filter; the value is sent as-is in the "categoryId"
    // parameter.
    private var categoryId: String = ""

    // initGoodsList must run before the load-more listener is attached, because classifyAdapter is
    // created there; otherwise the safe call would silently skip the listener.
    override fun initView() {
        super.initView()
        initTypeList()
        initGoodsList()
        sr_refresh?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // onNext turns load-more off after each non-null list, so a pull-to-refresh turns
                // it back on before reloading.
                classifyAdapter?.setEnableLoadMore(true)
                loadGoods()
            }
        })
        // Load-more reloads page 1 as well, because loadGoods always sends page "1".
        classifyAdapter?.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                loadGoods()
            }
        })
        loadGoods()
    }

    private fun initTypeList() {
        typeAdapter = ShopTypeAdapter(R.layout.item_shop_type_layout)
        context?.let {
            rc_type.layoutManager = LinearLayoutManager(it)
        }
        rc_type.adapter = typeAdapter

        // The selected position is updated before the view check, so a tap on any child view of a
        // category row marks it as selected.
        typeAdapter?.setOnItemChildClickListener { _, view, position ->
            typeAdapter?.setSelectedPosition(position)
            if (view.id == R.id.ll_shop_type) {
                val item = typeAdapter?.getItem(position)
                var path = ""
                // A category without an ad picture hides the banner and clears adLink and
                // categoryKey, so values from the previous category don't remain.
                if (item?.adPicPath.isNullOrEmpty()) {
                    iv_type_pic.visibility = View.GONE
                    adLink = ""
                    categoryKey = ""
                } else {
                    iv_type_pic.visibility = View.VISIBLE
                    path = item?.adPicPath ?: ""
                    adLink = item?.adLink ?: ""
                    categoryKey = item?.key ?: ""
                    context?.let {
                        GlideHelper.loadImage(it, iv_type_pic, path)
                    }
                }
                // A null categoryId becomes "" and any other value is sent in its toString form;
                // the selection check in loadGoods uses the same form.
                categoryId = (item?.categoryId ?: "").toString()

                // The entry matching this fixed label clears the filter, so its request goes out
                // with an empty categoryId.
                if (item?.categoryName == "全部商品" || item?.key == "全部商品"){
                    categoryId = ""
                }

                loadGoods()
            }
        }
    }

    private fun initGoodsList() {
        classifyAdapter = ShopAfterClassifyAdapter(R.layout.item_shop_after_classify_layout)
        context?.let { con ->
            rc_goods.layoutManager = WrapContentLinearLayoutManager(con)
            rc_goods.adapter = classifyAdapter
            // classifyAdapter was assigned just above, so the non-null assertion holds; the
            // listener calls back into this fragment for addToCart.
            classifyAdapter?.setOnItemChildClickListener(GoodsItemClickListener(classifyAdapter!!, con, this))
        }
    }

    private fun loadGoods() {
        // The spinner is shown for every load, not only for pull-to-refresh; onNext and onError
        // hide it.
        sr_refresh.isRefreshing = true
        requestParams["page"] = "1"
        requestParams["categoryId"] = categoryId

        HttpUtil.getData("goods/list", requestParams, GoodsWithType::class.java)
            .compose(LifecycleUtil.bindToLifecycle<GoodsWithType, ShopTypeFragment>(this))
            .subscribe(object : SimpleObserver<GoodsWithType>() {

                override fun onNext(data: GoodsWithType) {
                    classifyAdapter?.let {
                        // Existing rows are cleared first, so each response replaces the goods
                        // list rather than appending to it.
                        it.data.clear()
                        sr_refresh.isRefreshing = false
                        val list = data.list
                        // A null list leaves the adapter empty and shows the empty view; load-more
                        // is left in whatever state it was in.
                        if (list == null) {
                            it.notifyDataSetChanged()
                            context?.let { cont ->
                                it.emptyView = EmptyViewHelper.createEmptyView(cont, R.mipmap.no_cow, "暂无数据")
                            }
                        } else {
                            data.list?.run {
                                it.addData(this)
                            }
                            // After a list is added, load-more is marked ended and then disabled,
                            // so only the refresh gesture turns it back on.
                            classifyAdapter?.loadMoreEnd(false)
                            it.setEnableLoadMore(false)
                        }
                        val listCategory = data.listCategory

                        // A null or empty category list leaves the current category list and its
                        // selection unchanged.
                        if (!listCategory.isNullOrEmpty()) {
                            // Each item's id is compared as a string. For example, categoryId "3"
                            // selects the item whose categoryId.toString() is "3", takes the
                            // banner from that item, and clears select on every other item.
                            if (categoryId != "") {
                                for (item in listCategory) {
                                    if (categoryId == item.categoryId.toString()){
                                        val adPicPath = item.adPicPath

                                        if (adPicPath.isNullOrEmpty()) {
                                            iv_type_pic.visibility = View.GONE
                                            adLink = ""
                                            categoryKey = ""
                                        } else {
                                            iv_type_pic.visibility = View.VISIBLE
                                            adLink = item.adLink
                                            categoryKey = item.key
                                            context?.let {
                                                GlideHelper.loadImage(it, iv_type_pic, item.adPicPath)
                                            }
                                        }
                                    }
                                        item.select = categoryId == item.categoryId.toString()

                                }
                            } else {
                                // With no filter, only the first entry is set as selected; the
                                // select flags on the other entries stay as the server sent them.
                                listCategory[0].select = true
                            }

                            // The category list is replaced as a whole on every non-empty
                            // response.
                            typeAdapter?.data?.clear()
                            typeAdapter?.addData(listCategory)
                        }

                        val carCount = data.carCount

                        // A null carCount counts as 0, so the badge is hidden and its text is
                        // cleared.
                        if ((carCount ?: 0) > 0) {
                            tv_number.visibility = View.VISIBLE
                            tv_number.text = data.carCount.toString()
                        } else {
                            tv_number.visibility = View.GONE
                            tv_number.text = ""
                        }
                    }
                }

                // On failure, the goods and category lists keep their previous contents; only the
                // spinner is stopped and the error message is shown.
                override fun onError(e: Throwable) {
                    sr_refresh.isRefreshing = false
                    context?.let { ToastUtil.showToast(it, e.message.toString()) }
                }
            })

    }

    // Always adds a single unit; a successful add reloads the goods list so that the cart badge
    // shows the new count.
    internal fun addToCart(goodsId: String) {
        val params = HashMap<String, String>()
        params["goodsId"] = goodsId
        params["goodsCount"] = "1"
        showLoadingDialog("")
        HttpUtil.postData("shoppingcart/add", params, GoodsDetailBean::class.java)
                .subscribe(object : SimpleObserver<GoodsDetailBean>() {
                    override fun onFinish() {
                        super.onFinish()
                        dismissLoadingDialog()
                        context?.let {
                            val intent = Intent(it, PwdLoginActivity::class.java)
                            it.startActivity(intent)
                        }
                    }

                    override fun onNext(data: GoodsDetailBean) {
                        dismissLoadingDialog()
                        context?.let { ToastUtil.showToast(it, "添加商品成功") }
                        loadGoods()
                    }

                    override fun onError(e: Throwable) {
                        dismissLoadingDialog()
                        context?.let { ToastUtil.showToast(it, e.message.toString()) }
                    }

                })
    }

    override fun getLayoutId(): Int = R.layout.fragment_shop_type

    // Becoming visible reloads at once and sets needsRefresh, so the onResume that may follow
    // doesn't start a second load.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!isHidden) {
            needsRefresh = true
            loadGoods()
        } else {
            needsRefresh = false
        }

    }

    override fun onResume() {
        super.onResume()
        // Loads only when the host HomeActivity's currentIndex is 0 and no load was already
        // started by onHiddenChanged.
        if ((activity as HomeActivity).currentIndex == 0) {
            if (!needsRefresh) {
                needsRefresh = false
                loadGoods()
            }

        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag here makes the next onResume on the first tab reload the goods list.
        needsRefresh = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
