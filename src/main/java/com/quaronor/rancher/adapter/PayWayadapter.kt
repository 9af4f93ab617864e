/*
 * Binds a payment-method row: name, icon, an optional notice, and either a selection mark or a
 * bank description chosen by the method's code. "key" rows hide both and tint the name, "yeepay"
 * rows always show the mark, and other codes show the mark when allow is 1 or jumpText when allow
 * is 0. The separator line is hidden when the list holds exactly one entry.
 */
package com.quaronor.rancher.adapter

import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.PayWay
import com.quaronor.rancher.utils.GlideHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class PayWayadapter(layoutResId: Int) : BaseQuickAdapter<PayWay, BaseViewHolder>(layoutResId) {
    override fun convert(helper: BaseViewHolder, item: PayWay) {
        helper.setText(R.id.tv_pay_name, item.name)
        if ("key" != item.code) {
            // choose "1" gives the chosen image; any other value, null included, gives the
            // unchosen one.
            helper.setBackgroundRes(R.id.img_select, if ("1" == item.choose) R.mipmap.choose_pay else R.mipmap.unchoose_pay)
        }
        // The notice shows only for the method with that exact name; every other row hides it.
        helper.setVisible(R.id.tv_notice, "云闪付" == item.name)

        val iv_pay_icon = helper.getView<ImageView>(R.id.iv_pay_icon)
        GlideHelper.loadImage(mContext, iv_pay_icon, item.url!!)
        when (item.code) {
            "yeepay" -> {
                helper.setVisible(R.id.img_select, true)
                helper.setVisible(R.id.tv_bank_desc, false)
            }
            "key" -> {
                helper.setVisible(R.id.img_select, false)
                helper.setVisible(R.id.tv_bank_desc, false)
                helper.setTextColor(R.id.tv_pay_name, mContext.resources.getColor(R.color.c576B95))
            }
            else -> {

                // When allow is null neither branch runs, so both views keep the visibility from
                // the layout or from this holder's earlier bind.
                if (item.allow != null && 0 == item.allow) {
                    helper.setVisible(R.id.img_select, false)
                    helper.setVisible(R.id.tv_bank_desc, true)
                    helper.setText(R.id.tv_bank_desc, item.jumpText)
                }

                if (item.allow != null && 1 == item.allow) {
                    helper.setVisible(R.id.img_select, true)
                    helper.setVisible(R.id.tv_bank_desc, false)
                }
            }
        }
        // The line is only ever hidden here; with two or more entries it keeps its layout
        // visibility.
        if (data.size == 1) {
            helper.setVisible(R.id.line, false)
        }
    }
}
