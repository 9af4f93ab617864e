/*
 * Binds one ordered-goods row: name, unit prefixed with "/", price text, count prefixed with "x",
 * and the small picture loaded through GlideHelper.
 */
package com.quaronor.rancher.adapter

import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.ShopOrder
import com.quaronor.rancher.utils.GlideHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class OrderAdapter(layoutResId: Int) : BaseQuickAdapter<ShopOrder, BaseViewHolder>(layoutResId) {

    override fun convert(holder: BaseViewHolder?, item: ShopOrder?) {
        holder?.setText(R.id.tv_goods_name, item?.goodsName)
        holder?.setText(R.id.tv_stockUnit, "/" + item?.stockUnit)
        holder?.setText(R.id.tv_price, item?.priceStrValue)
        holder?.setText(R.id.tv_count, "x" + item?.goodsCount.toString())
        val iv = holder?.getView<ImageView>(R.id.iv_pic)
        // Both item and smallPic must be non-null here; the !! throws otherwise.
        GlideHelper.loadImage(mContext, iv, item?.smallPic!!)
    }
}
