/*
 * Binds red packet rows. Text comes from the bean, the packet type picks the limit description and
 * the visibility of three views, and the adapter-wide state string picks the styling. Because
 * state is fixed per adapter, every row in one list gets the same style. "0" gives the active look
 * with the use-now button, and "2" gives the greyed look with the state icon. Any other state
 * applies neither style block, so the layout's own styling stays.
 */
package com.quaronor.rancher.adapter

import com.quaronor.rancher.R
import com.quaronor.rancher.bean.MyRedPacketBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * state is compared only with "0" and "2".
 */
class MyRedPacketAdapter(layoutResId: Int, private val state: String) : BaseQuickAdapter<MyRedPacketBean, BaseViewHolder>(layoutResId) {


    override fun convert(helper: BaseViewHolder?, item: MyRedPacketBean?) {
        helper?.setText(R.id.tv_present_money, item?.amountStr)
        helper?.setText(R.id.tv_expire_time, item?.expireTimeFront)
        helper?.setText(R.id.tv_useLimit, item?.useLimit)//使用限制
        // The use-now click is registered on every row, including rows in state "2" where the
        // button is hidden.
        helper?.addOnClickListener(R.id.tv_usenow)
        // Only type 1 shows the take button, registers its click and describes the limit with
        // canFetchDesc.
        if (item?.type == 1){
            helper?.setText(R.id.tv_limit_desc, item.canFetchDesc)
            helper?.setVisible(R.id.tv_useLimit, false)
            helper?.setVisible(R.id.tv_no_repeat, false)
            helper?.setVisible(R.id.tv_take, true)
            helper?.addOnClickListener(R.id.tv_take)
        }else if (item?.type == 2){
            helper?.setText(R.id.tv_limit_desc, item.minInvestDay)
            helper?.setVisible(R.id.tv_useLimit, true)
            helper?.setVisible(R.id.tv_no_repeat, true)
            helper?.setVisible(R.id.tv_take, false)
        }else if (item?.type == 5) {
           helper?.setText(R.id.tv_limit_desc, item.minInvestDay)
            helper?.setVisible(R.id.tv_useLimit, true)
            helper?.setVisible(R.id.tv_no_repeat, true)
            helper?.setVisible(R.id.tv_take, false)
        } else {
            helper?.setText(R.id.tv_limit_desc, item?.residual)
            helper?.setText(R.id.tv_limit_desc, item?.limitAmount)
            // Every branch sets these three views, so a recycled row keeps nothing of the last bind.
            helper?.setVisible(R.id.tv_useLimit, true)
            helper?.setVisible(R.id.tv_no_repeat, true)
            helper?.setVisible(R.id.tv_take, false)
        }
        // The active style sets the row background, the dark text colour on the three description
        // views, and the take button's corner background.
        if (state == "0"){
            helper?.setVisible(R.id.iv_state, false)
            helper?.setVisible(R.id.tv_usenow, true)
            helper?.setBackgroundRes(R.id.ll_red_money_bg, R.mipmap.red_packet_bg)
            helper?.setTextColor(R.id.tv_useLimit, mContext.resources.getColor(R.color.c333333))
            helper?.setTextColor(R.id.tv_limit_desc, mContext.resources.getColor(R.color.c333333))
            helper?.setTextColor(R.id.tv_no_repeat, mContext.resources.getColor(R.color.c333333))
            helper?.setBackgroundRes(R.id.tv_take, R.mipmap.red_corner)

        }
        // The used or expired style shows the state icon, hides use-now, and swaps in the disabled
        // background, grey text and a grey shape behind the take button.
        if (state == "2"){
            helper?.setVisible(R.id.iv_state, true)
            helper?.setVisible(R.id.tv_usenow, false)
            helper?.setBackgroundRes(R.id.ll_red_money_bg, R.mipmap.dis_red_packet_bg)
            helper?.setTextColor(R.id.tv_useLimit, mContext.resources.getColor(R.color.c_999999))
            helper?.setTextColor(R.id.tv_limit_desc, mContext.resources.getColor(R.color.c_999999))
            helper?.setTextColor(R.id.tv_no_repeat, mContext.resources.getColor(R.color.c_999999))
            helper?.setBackgroundRes(R.id.tv_take, R.drawable.shape_gray21_rectangle)

        }

    }
}
