/*
 * Binds one purchased goods item per row from a MyShopGoods: its name, price text, stock unit,
 * count and image, plus a comment label that is shown only when evaluation is offered. Taps on the
 * comment label and on the row container are registered as child clicks, so whatever child-click
 * listener is set on this adapter handles them.
 */
package com.quaronor.rancher.adapter

import android.widget.ImageView
import android.widget.RelativeLayout
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.MyShopGoods
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MyOrderAdapter (res: Int) : BaseQuickAdapter<Any, BaseViewHolder>(res) {
    protected fun bindGoods(holder: BaseViewHolder?, goods: MyShopGoods?) {
        holder?.setText(R.id.tv_goods_name, goods?.goodsName)
        holder?.setText(R.id.tv_goods_des, goods?.pirceStr)
        holder?.setText(R.id.tv_stockUnit, "/"+goods?.stockUnit)
        // A count of 2 shows "x2".
        holder?.setText(R.id.tv_goods_count, "x"+goods?.count)
        Glide.with(mContext).load(goods?.smallPic).placeholder(R.mipmap.default_f).into(holder!!.getView<ImageView>(R.id.iv_goods_img))
        val view = holder?.getView<RelativeLayout>(R.id.layout_content)
         view!!.isEnabled = false
        val isShowComment = goods!!.isShowEvaluate
        // isShowEvaluate must be non-null here, and false hides the label.
        holder.setVisible(R.id.lable_comment, isShowComment!!);
       holder.addOnClickListener(R.id.lable_comment);
        holder.addOnClickListener(R.id.rl_order_contain);

    }

    override fun convert(helper: BaseViewHolder?, item: Any?) {
        bindGoods(helper, item as MyShopGoods?)
    }
}
