/*
 * Fills one goods row: convert hands each GoodsBean to bindGoods, which sets the name, member and
 * normal prices with a ￥ prefix, the stock text and a Glide cover, then rebuilds the tag strip.
 * Taps on the detail area and the buy button are registered as child clicks, so the hosting screen
 * handles them through the adapter's child-click listener.
 */
package com.quaronor.rancher.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.GoodsBean
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GlideHelper
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 商品数据 普通adapter
 */

data class ShopAdapter(private val item_recycler: Int) : BaseQuickAdapter<GoodsBean, BaseViewHolder>(item_recycler) {

    override fun convert( helper: BaseViewHolder,  item: GoodsBean?) {
        // The !! makes a null item throw NullPointerException instead of binding an empty row.
        bindGoods(helper, item!!)
    }

    protected fun bindGoods(helper: BaseViewHolder, item: GoodsBean) {
        helper.setText(R.id.tv_shop_name, item.goods_name + "\n")
        helper.setText(R.id.tv_buying_m_price, "￥" + item.member_saling_price)
        helper.setText(R.id.tv_buying_price, "￥" + item.saling_price)
        helper.setText(R.id.sellStockStr, item.sellStockStr)
        Glide.with(mContext).load(item.path).placeholder(R.mipmap.default_f).into(helper.getView<ImageView>(R.id.iv_shop))
        helper.getView<View>(R.id.ll_goods_detail).setPadding(0, 0, 0, 0)
        helper.addOnClickListener(R.id.ll_goods_detail).addOnClickListener(R.id.tv_buy_now)
        // 复用的 item 先清掉旧的标签
        helper.getView<LinearLayout>(R.id.ll_tags).removeAllViews()
        // A null or empty tag list hides the strip; the old tag views were cleared above in either
        // case.
        if (item.tags != null && item.tags.size > 0) {
            helper.setVisible(R.id.ll_tags, true)
            for (tag in item.tags) {
                // Only tags with a non-empty imgPath become views. Each is a 44 by 44 dp ImageView
                // with a 2 dp left margin, converted to pixels by AppUtils.dpToPx and loaded
                // through GlideHelper.
                if (tag.imgPath != null && tag.imgPath != "") {
                    val imgTag = ImageView(mContext)
                    val w = AppUtils.dpToPx(mContext, 44f)
                    val h = AppUtils.dpToPx(mContext, 44f)
                    val params = LinearLayout.LayoutParams(w, h)
                    params.setMargins(AppUtils.dpToPx(mContext, 2f), 0, 0, 0)
                    imgTag.layoutParams = params
                    GlideHelper.loadImage(mContext, imgTag, tag.imgPath)
                    helper.getView<LinearLayout>(R.id.ll_tags).addView(imgTag)
                }
            }
        } else {
            helper.setVisible(R.id.ll_tags, false)
        }
    }
}
