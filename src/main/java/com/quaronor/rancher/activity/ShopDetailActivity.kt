/*
 * Goods detail screen. initView reads goodsId and counts from whichever extra the caller used and
 * stores goodsId into params. Each onResume then re-requests the detail with those params and
 * repaints name, prices, stock, tips, picture, button state and the cart badge. The latest
 * response is kept in detail so a buy-now tap can carry a seckill activityId to the confirm page.
 * Adding to the cart posts goodsId and counts, then reloads so the badge shows the new count.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.GoodsDetailBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_shop_detail.*
import unnamed.BaseActivity
import unnamed.PathConfig

/**
 * 商品详情: shows one goods item, adds it to the cart and buys it now.
 *
 * The goods come as an Int "goodsId" extra (goods lists, order goods), as a String "goodsIds" extra
 * with "counts" (home goods section), or inside a "maps" extra (the goodsDetail route), whose
 * entries are all sent with the detail request.
 */
class ShopDetailActivity : BaseActivity() {

    /**
     * Query for the detail request. A "maps" launch replaces it wholesale, and initView always
     * writes goodsId into it before the first load.
     */
    private var params = HashMap<String, String>()
    /**
     * Kept as a String because the three entry paths differ. An Int extra of 42 becomes "42", and
     * a missing Int extra becomes "0".
     */
    private var goodsId = ""
    // Units bought or added per tap; "1" unless the caller passed "counts".
    private var counts = "1"
    /**
     * Null until the first response arrives. While it is null, buyNow sends no activityId.
     */
    private var detail: GoodsDetailBean? = null

    override fun getLayoutId(): Int = R.layout.activity_shop_detail

    override fun initView() {
        super.initView()
        tv_title.text = "商品详情"
        if (intent.hasExtra("maps")) {
            // Every entry of the route map is sent with each detail request, not just goodsId.
            params = intent.getSerializableExtra("maps") as HashMap<String, String>
            goodsId = params["goodsId"] ?: ""
        } else if (intent.hasExtra("goodsIds")) {
            // A null String extra falls back to an empty goodsId.
            goodsId = intent.getStringExtra("goodsIds") ?: ""
        } else {
            // With no extra at all, the request goes out with goodsId "0".
            goodsId = intent.getIntExtra("goodsId", 0).toString()
        }
        if (intent.hasExtra("counts")) {
            // Only the String form of counts is read. A null value keeps "1".
            counts = intent.getStringExtra("counts") ?: "1"
        }
        // Written last, so every entry path sends the same goodsId key and overrides whatever the
        // map held under it.
        params["goodsId"] = goodsId

        back.setOnClickListener { finish() }
        rl_car.setOnClickListener {
            // The cart needs a login, as on the goods list.
            if (AppPrefs.getInstance().getString(AppPrefs.keyUserToken).isNotEmpty()) {
                startActivity(Intent(this, MyShopCarActivity::class.java))
            } else {
                startActivity(Intent(this, PwdLoginActivity::class.java))
            }
        }
        tv_add_car.setOnClickListener { addToCart() }
        tv_buy_now.setOnClickListener { buyNow() }
    }

    override fun onResume() {
        super.onResume()
        // Also refreshes the cart badge after a return from the cart or the login page.
        loadDetail()
    }

    private fun loadDetail() {
        // Every reload sends the full params map, so a route launch forwards all its entries each
        // time.
        HttpUtil.getData(PathConfig.goodsDetailPath, params, GoodsDetailBean::class.java)
            .subscribe(object : SimpleObserver<GoodsDetailBean>() {
                override fun onNext(data: GoodsDetailBean) {
                    // Stored before drawing, so buyNow works from the same data the screen shows.
                    detail = data
                    showDetail(data)
                }

                override fun onError(e: Throwable) {
                    ToastUtil.showToast(this@ShopDetailActivity, e.message.toString())
                }
            })
    }

    private fun showDetail(data: GoodsDetailBean) {
        tv_goods_name.text = data.goodsName
        // The preformatted string wins. The raw price is shown only when the matching Str field is
        // null.
        tv_price.text = data.salingPriceStr ?: data.salingPrice
        tv_member_price.text = data.memberSalingPriceStr ?: data.memberSalingPrice
        tv_stock.text = data.stockLable
        if (data.tips.isNullOrEmpty()) {
            tv_tips.visibility = View.GONE
        } else {
            tv_tips.visibility = View.VISIBLE
            tv_tips.text = data.tips
        }
        // Uses the first big picture when the list has any. An empty or null bigPics list falls
        // back to smallPic.
        val pic = if (data.bigPics.isNullOrEmpty()) data.smallPic else data.bigPics!![0].pictureUrl
        GlideHelper.loadImage(this, iv_goods_pic, pic)

        // A disabled goods item can be neither added nor bought; its label takes the buy button.
        val disabled = data.isDisabled == true
        // The isDisabled == true test treats a null flag as enabled.
        tv_add_car.isEnabled = !disabled
        tv_buy_now.isEnabled = !disabled
        tv_buy_now.text = if (disabled) data.disabledLable else "立即购买"

        // A null count counts as 0 and hides the badge.
        val carCount = data.shoppingCartCount ?: 0
        if (carCount > 0) {
            tv_number.visibility = View.VISIBLE
            tv_number.text = carCount.toString()
        } else {
            tv_number.visibility = View.GONE
            // Cleared as well as hidden, so no stale count stays in the view.
            tv_number.text = ""
        }
    }

    //加入购物车
    private fun addToCart() {
        val param = HashMap<String, String>()
        param["goodsId"] = goodsId
        // counts is sent as is, so a caller's "counts" extra sets how many units one tap adds.
        param["goodsCount"] = counts
        // Each callback below dismisses this dialog.
        showLoadingDialog("")
        HttpUtil.postData("shoppingcart/add", param, GoodsDetailBean::class.java)
            .subscribe(object : SimpleObserver<GoodsDetailBean>() {
                override fun onNext(data: GoodsDetailBean) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@ShopDetailActivity, "添加商品成功")
                    // The reload brings a fresh shoppingCartCount, which redraws the badge.
                    loadDetail()
                }

                // A session problem ends the stream without a value: the user logs in first.
                override fun onFinish() {
                    super.onFinish()
                    dismissLoadingDialog()
                    startActivity(Intent(this@ShopDetailActivity, PwdLoginActivity::class.java))
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@ShopDetailActivity, e.message.toString())
                }
            })
    }

    //立即购买: the confirm page builds the order from these extras (goods/toAddOrder).
    private fun buyNow() {
        val intent = Intent(this, ShopConfirmOrderActivityNew::class.java)
        // Uses the same "goodsIds" and "counts" extra names this screen reads, so the two pages
        // agree on the keys.
        intent.putExtra("goodsIds", goodsId)
        intent.putExtra("counts", counts)
        // A seckill goods item is bought within its activity.
        val activityId = detail?.secondKill?.activityId
        // Both the flag and a non-null id are needed. A flagged item without secondKill data is
        // bought as ordinary goods.
        if (detail?.isSecondKill == true && activityId != null) {
            intent.putExtra("activityId", activityId)
        }
        startActivity(intent)
    }
}
