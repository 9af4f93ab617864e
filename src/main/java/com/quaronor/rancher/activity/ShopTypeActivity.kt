/*
 * Lists shop goods by category: a category list drives a goods list loaded from "goods/list", with
 * an optional ad banner for the chosen category and a cart badge. The category filter lives in
 * categoryId and is copied into params before each request. One response replaces the goods,
 * rebuilds the category list with its selection, and updates the banner and the cart count. Loads
 * run on start, on each resume, on pull-to-refresh, on load-more and after a cart add, and each
 * one asks for page 1 only.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.ShopAfterClassifyAdapter
import com.quaronor.rancher.adapter.ShopTypeAdapter
import com.quaronor.rancher.bean.GoodsDetailBean
import com.quaronor.rancher.bean.GoodsWithType
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.EmptyViewHelper
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.WrapContentLinearLayoutManager
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.android.synthetic.main.activity_shop_type.*
import unnamed.BaseActivity

class ShopTypeActivity : BaseActivity() {

    /**
     * Empty means no category filter; otherwise it holds the category id as text, which loadGoods
     * compares against each returned category.
     */
    var categoryId = ""
    /**
     * Both are cleared together when the chosen category has no ad picture, so the banner click
     * then passes empty values.
     */
    var adLink:String = ""
    var adKey:String = ""
    lateinit var typeAdapter: ShopTypeAdapter
    lateinit var goodsAdapter: ShopAfterClassifyAdapter

    /**
     * Request parameters kept across loads; extras passed in as "maps" become the starting
     * filters, while page and categoryId are overwritten on every load.
     */
    private var params: HashMap<String, String> = HashMap<String, String>()

    override fun getLayoutId(): Int {
        return R.layout.activity_shop_type
    }

    override fun initView() {
        super.initView()
        tv_title.text = "商城分类"
        iv_right.visibility = View.VISIBLE
        iv_right.setBackgroundResource(R.mipmap.shop_car)

        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        iv_type_pic.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // adKey (the category's key) is tried first and adLink second, as set when a
                // category is chosen or loaded.
                AppUtils.openUrlOrFallback(this@ShopTypeActivity,adKey,adLink)
            }

        })
        iv_right.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //判断是否已登录
                if (AppPrefs.getInstance().getString(AppPrefs.keyUserToken).isNotEmpty()) {
                    startActivity(
                            Intent(
                                    this@ShopTypeActivity,
                                    MyShopCarActivity::class.java
                            )
                    )
                } else {
                    startActivity(
                            Intent(
                                    this@ShopTypeActivity,
                                    PwdLoginActivity::class.java
                            )
                    )
                }
            }

        })
        if (intent.hasExtra("maps")) {
            // A "categoryId" entry in the passed map preselects that category for the first load.
            params = intent.getSerializableExtra("maps") as HashMap<String, String>
            if (params.containsKey("categoryId")) {
                categoryId = params.get("categoryId") + ""
            }
        }else{
            params = HashMap<String, String>()
        }
        // Both adapters must exist before the refresh and load-more listeners below and before the
        // first loadGoods, since those use goodsAdapter and typeAdapter.
        setupTypeList()
        setupGoodsList()

        sr_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {

                // Load-more is switched back on here because every successful load turns it off
                // after one page.
                goodsAdapter.setEnableLoadMore(true)
                loadGoods()
            }
        })
        goodsAdapter.setOnLoadMoreListener(object : com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                loadGoods()
            }
        })

        loadGoods()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume refreshes the goods and the cart badge after returning from the
        // cart, detail or login screens; on first start this follows the load already made in
        // initView.
        loadGoods()
    }

    private fun setupTypeList() {
        typeAdapter = ShopTypeAdapter(R.layout.item_shop_type_layout)
        rc_type.layoutManager = LinearLayoutManager(this)
        rc_type.adapter = typeAdapter

        typeAdapter.setOnItemChildClickListener(object : com.chad.library.adapter.base.BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: com.chad.library.adapter.base.BaseQuickAdapter<Any, BaseViewHolder>?, view: View, position: Int) {
                // The highlight moves for any child click, before the view id is checked.
                typeAdapter.setSelectedPosition(position)
                when (view.id) {
                    R.id.ll_shop_type -> {   //选择类型

                        val item = typeAdapter.getItem(position)!!
                        // A category without an ad picture hides the banner and clears adLink and
                        // adKey, so the banner no longer carries the previous category's link.
                        if (item.adPicPath.isNullOrEmpty()) {
                            iv_type_pic.visibility = View.GONE
                            adLink = ""
                            adKey = ""
                        } else {
                            iv_type_pic.visibility = View.VISIBLE
                            adLink = item.adLink
                            adKey = item.key
                            GlideHelper.loadFragmentImage(this@ShopTypeActivity, iv_type_pic, item.adPicPath)
                        }

                        categoryId = item.categoryId.toString()
                        // The "all goods" entry is recognised by its name or its key and clears
                        // the filter, so loadGoods then removes categoryId from params.
                        if (item.categoryName == "全部商品"||item.key == "全部商品") {
                            categoryId = ""
                        }
                        loadGoods()
                    }
                }
            }
        })
    }

    private fun setupGoodsList() {
        goodsAdapter = ShopAfterClassifyAdapter(R.layout.item_shop_after_classify_layout)
        rc_goods.layoutManager = WrapContentLinearLayoutManager(this)
        rc_goods.adapter = goodsAdapter

        goodsAdapter.setOnItemChildClickListener(object : com.chad.library.adapter.base.BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: com.chad.library.adapter.base.BaseQuickAdapter<Any, BaseViewHolder>?, view: View, position: Int) {
                val item = goodsAdapter.getItem(position)!!
                val goodsId = item.id
                when (view.id) {
                    R.id.ll_goods_detail -> {
                        val intent = Intent(this@ShopTypeActivity, ShopDetailActivity::class.java)
                        intent.putExtra("goodsId", goodsId)
                        startActivity(intent)
                    }
                    R.id.iv_add_car -> {   //加入购物车
                        addToCart(goodsId.toString())
                    }
                }
            }

        })
    }

    //加入购物车
    private fun addToCart(goodsId: String) {
        // One unit of the goods is added per tap.
        val param = HashMap<String, String>()
        param["goodsId"] = goodsId
        param["goodsCount"] = "1"

        // The loading dialog is dismissed in each of onNext, onFinish and onError.
        showLoadingDialog("")
        HttpUtil.postData("shoppingcart/add", param, GoodsDetailBean::class.java)
            .subscribe(object : SimpleObserver<GoodsDetailBean>() {
                override fun onNext(data: GoodsDetailBean) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@ShopTypeActivity, "添加商品成功")
                    // Reloading after a successful add refreshes the cart badge count from the
                    // goods/list response.
                    loadGoods()
                }

                // Whenever SimpleObserver calls onFinish, this dismisses the dialog and opens the
                // password login screen.
                override fun onFinish() {
                    super.onFinish()
                    dismissLoadingDialog()
                    startActivity(Intent(this@ShopTypeActivity, PwdLoginActivity::class.java))
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@ShopTypeActivity, e.message.toString())
                }
            })

    }

    private fun loadGoods() {
        // Each load resets to page 1, so the list always shows the first page and replaces what
        // was shown before.
        sr_refresh.setRefreshing(true)
        params["page"] = "1"

        if (categoryId.isNotEmpty()) {
            params["categoryId"] = categoryId
        } else params.remove("categoryId") // "全部商品" drops the filter of an earlier choice

        HttpUtil.getData("goods/list", params, GoodsWithType::class.java)
            .subscribe(object : SimpleObserver<GoodsWithType>() {
                override fun onNext(data: GoodsWithType) {
                    // Old goods are dropped before the new data is added, so a load replaces the
                    // list rather than appending to it.
                    goodsAdapter.data.clear()
                    sr_refresh.setRefreshing(false)

                    // A null list shows the empty view with the no-data picture; a non-null list
                    // is added, and load-more is ended and disabled, so no further page is
                    // requested until a refresh turns it back on.
                    if (data.list == null) {
                        goodsAdapter.notifyDataSetChanged()
                        goodsAdapter.setEmptyView(EmptyViewHelper.createEmptyView(this@ShopTypeActivity, R.mipmap.no_cow, "暂无数据"))
                    } else {
                        goodsAdapter.addData(data.list!!)
                        goodsAdapter.loadMoreEnd(false)
                        goodsAdapter.setEnableLoadMore(false)
                    }

                    // The category list is rebuilt from each response. With a filter, the category
                    // whose id as text equals categoryId (for example id 12 against "12") is
                    // marked selected and its ad fields and picture drive the banner, while all
                    // others are unselected. Without a filter, only the first entry is marked.
                    data.listCategory?.let {
                        if (it.isNotEmpty()) {
                            if (categoryId != "") {
                                for (category in it) {
                                    if (categoryId == category.categoryId.toString()) {
                                        if(category.adPicPath.isNullOrEmpty()){
                                            iv_type_pic.visibility = View.GONE
                                            adLink = ""
                                            adKey = ""
                                        }else{
                                            iv_type_pic.visibility = View.VISIBLE
                                            adLink = category.adLink
                                            adKey = category.key
                                        GlideHelper.loadFragmentImage(this@ShopTypeActivity, iv_type_pic, category.adPicPath)
                                        }
                                    }
                                    category.select = categoryId == category.categoryId.toString()
                                }
                            } else {
                                it[0].select = true
                            }
                            typeAdapter.data.clear()
                            typeAdapter.addData(it)
                        }
                    }

                    // The cart badge shows the count only when it is above zero; zero, a negative
                    // value or a missing count hides it and clears its text.
                    data.carCount?.let {
                        if (it > 0) {
                            tv_number.visibility = View.VISIBLE
                            tv_number.setText("${data.carCount}")
                        } else {
                            tv_number.visibility = View.GONE
                            tv_number.setText("")
                        }
                    } ?: kotlin.run {
                        tv_number.visibility = View.GONE
                        tv_number.setText("")
                    }
                }

                override fun onError(e: Throwable) {
                    // On failure the spinner stops and the current lists stay as they were.
                    sr_refresh.setRefreshing(false)
                    ToastUtil.showToast(this@ShopTypeActivity, e.message.toString())
                }
            })
    }
}
