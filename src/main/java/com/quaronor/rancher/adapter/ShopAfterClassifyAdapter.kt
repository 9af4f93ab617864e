/*
 * Binds a goods card in a category listing. convert passes each GoodsBean to bindItem, which loads
 * the cover and the add-to-cart icon and sets title, stock and both prices as plain strings. It
 * also registers the cart icon and the detail area as child-click targets. Tags are drawn as
 * outlined text badges built in code.
 */
package com.quaronor.rancher.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.GoodsBean
import com.quaronor.rancher.utils.GlideHelper
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 商品列表 item
 */

class ShopAfterClassifyAdapter( layoutRes:Int): BaseQuickAdapter<GoodsBean, BaseViewHolder>(layoutRes) {
    override fun convert(helper: BaseViewHolder, item: GoodsBean?) {
        bindItem(helper, item!!)
    }

    protected fun bindItem(helper: BaseViewHolder, item: GoodsBean) {
        Glide.with(mContext).load(item.path).placeholder(R.mipmap.default_f).into(helper.getView<ImageView>(R.id.iv_shop))
        helper.setText(R.id.tv_shoptype_title, item.goods_name)
        helper.setText(R.id.tv_shoptype_amount, item.sellStockStr)
        helper.setText(R.id.tv_shoptype_price, item.saling_price)
        helper.setText(R.id.tv_shoptype_m_price, item.member_saling_price)
        val addCard = helper.getView<ImageView>(R.id.iv_add_car)
        // shoppingPath is forced non-null, so a goods item without a cart icon path throws here.
        GlideHelper.loadImage(mContext, addCard, item.shoppingPath!!)
        helper.addOnClickListener(R.id.iv_add_car)
        helper.addOnClickListener(R.id.ll_goods_detail)
        // The tag strip is hidden first so items with no tags show none; only when tags exist is
        // it cleared and refilled.
        helper.setVisible(R.id.ll_shoptype_tag, false)
        if (item.tags != null && item.tags.size > 0) {
            helper.getView<LinearLayout>(R.id.ll_shoptype_tag).removeAllViews()
            helper.setVisible(R.id.ll_shoptype_tag, true)
            for (tag in item.tags) {
                val gd = GradientDrawable()//创建drawable
                // An empty color leaves the badge without a stroke and with the default text
                // color. Otherwise Color.parseColor reads the string, for example "#FF5000", and
                // throws IllegalArgumentException on a format it does not know.
                if (tag.color.length > 0) {
                    gd.setStroke(1, Color.parseColor(tag.color))
                }
                gd.cornerRadius = 2f
                val tag_text = TextView(mContext)
                tag_text.setBackgroundDrawable(gd)
                if (tag.color.length > 0) {
                    tag_text.setTextColor(Color.parseColor(tag.color))
                }
                tag_text.setText(tag.tagName)
                tag_text.setTextSize(8f)
                val w = LinearLayout.LayoutParams.WRAP_CONTENT
                val param1 = LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT)
                // Stroke width, corner radius, padding and margin are raw pixel values, not dp,
                // while setTextSize(8f) is in sp.
                tag_text.setPadding(3, 0, 3, 0)
                param1.setMargins(10, 0, 0, 0)
                tag_text.layoutParams = param1
                helper.getView<LinearLayout>(R.id.ll_shoptype_tag).addView(tag_text)
            }
        }
    }
}
