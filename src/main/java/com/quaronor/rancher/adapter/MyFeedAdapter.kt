/*
 * Fills one order row per MyCowBean: fixed labels are joined with the bean's order number, gender
 * label, order date, ear number, amount and status, and its image is loaded through GlideHelper;
 * this adapter adds no countdowns or click listeners.
 */
package com.quaronor.rancher.adapter

import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.MyCowBean
import com.quaronor.rancher.utils.GenderUtil
import com.quaronor.rancher.utils.GlideHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MyFeedAdapter(layoutResId: Int) : BaseQuickAdapter<MyCowBean, BaseViewHolder>(layoutResId) {

  private var tag: String? = null

  override fun convert(helper: BaseViewHolder?, bean: MyCowBean?) {
    helper?.setText(R.id.order_no, "订单编号：${bean?.orderNo}")
    // The !! here means a null bean or null sex throws during binding, so later lines may read
    // bean without a null check.
    helper?.setText(R.id.sex, "性别：${GenderUtil.getGenderLabel(bean?.sex!!)}")
    helper?.setText(R.id.create_date, "下单时间：${bean?.createDateStr}")
    helper?.setText(R.id.ear_numner, "耳标号：${bean?.earNumber}")
    // path must be non-null too; the !! throws before the image loads.
    GlideHelper.loadImage(mContext, helper?.getView<ImageView>(R.id.image), bean?.path!!)
    // The stay_time field shows the update date string, not a countdown as in the cow list.
    helper?.setText(R.id.stay_time, bean.updateDateStr)
    helper?.setText(R.id.stay_time_tag, tag)
    helper?.setText(R.id.amount, bean.amountStr)
    helper?.setText(R.id.tv_order_des, bean.orderStatusStr)
  }
}
