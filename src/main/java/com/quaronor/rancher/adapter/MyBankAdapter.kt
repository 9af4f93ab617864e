/*
 * Binds bank card rows: a red background for the first row and a blue one for the others, the bank
 * name, the card type passed in at construction, the card number, and the bank icon loaded with
 * Glide.
 */
package com.quaronor.rancher.adapter

import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.BankBean
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MyBankAdapter (layoutResId: Int, cardType: String) :
    BaseQuickAdapter<Any, BaseViewHolder>(layoutResId) {
    private val cardType = cardType
    public override fun convert(holder: BaseViewHolder?, item: Any?) {
        bindCard(holder, item as BankBean?)
    }

    protected fun bindCard(helper: BaseViewHolder?, bean: BankBean?) {
        // Only the row at adapter position 0 gets red_bg.
        if (helper != null && helper.getPosition() == 0) {
            helper?.setBackgroundRes(R.id.ll_bg, R.mipmap.red_bg)
        } else {
            if (helper != null) {
                helper?.setBackgroundRes(R.id.ll_bg, R.mipmap.blue)
            }
        }
        // A null bean throws through the !!; the bank name is set only when bean.bank is present.
        if (bean!!.bank != null && helper != null) {
            helper.setText(R.id.tv_bank_name, bean.bank!!.name)
        }

        // Every row shows the same cardType, taken from the constructor.
        helper?.setText(R.id.tv_cardType, this.cardType)
        helper?.setText(R.id.tv_last_card, bean?.cardNumber)
        Glide.with(mContext)
            .load(bean?.bankIcon)
            .into(helper?.getView<ImageView>(R.id.iv_bankIcon))
    }
}
