/*
 * Lists red packets for selection, with position 0 always drawn as a "do not use" row in its own
 * layout through view type 1. Every row, including the first, shows the chosen mark when its id
 * equals the id of selectRed given at construction. The first row's text depends on its bean's
 * type, so the data list must hold a bean at position 0 for that option.
 */
package com.quaronor.rancher.adapter

import android.view.View
import android.view.ViewGroup
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.RedPacketBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class RedPacketAdapter(layoutResId: Int, private val selectRed: RedPacketBean) : BaseQuickAdapter<RedPacketBean, BaseViewHolder>(layoutResId) {
    /**
     * View type returned for position 0 and matched in onCreateDefViewHolder and convert.
     */
    private var noUseViewType = 1

    override fun convert(helper: BaseViewHolder, item: RedPacketBean) {
        // Position 0 uses the no-use layout, so the packet detail views are only filled for later
        // rows.
        if (helper.adapterPosition != 0) {
            helper.setText(R.id.tv_hongbao_amount, item.amountStr)
            helper.setText(R.id.tv_hongbao_title, item.useLimit + ":")
            // Uses minInvestDay when it is non-empty, otherwise limitAmount.
            helper.setText(R.id.tv_hongbao_use_desc, if (item.minInvestDay != null && item.minInvestDay!!.length > 0) item.minInvestDay else item.limitAmount)
            helper.setText(R.id.tv_expire_time, item.expireTimeFront)
        }
        helper.setBackgroundRes(R.id.red_select, if (selectRed.id == item.id) R.mipmap.choose_pay else R.mipmap.unchoose_pay)

        // Only the position 0 row matches; a bean of type "6" gets the coupon wording, any other
        // type the red-packet wording.
        if (noUseViewType == getDefItemViewType(helper.position)) {//不使用红包的时候
            helper.setText(R.id.tv_no_use_desc, if ("6" == item.type) "不使用优惠券" else "不使用红包")//不使用红包时候的说明
        }
    }

    /**
     * Position 0 always maps to type 1; every other position keeps the base adapter's type.
     */
    override fun getDefItemViewType(position: Int): Int {
        return if (position == 0) {
            noUseViewType
        } else super.getDefItemViewType(position)
    }

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {//加载不使用红包布局
        return if (viewType == noUseViewType) {
            DefRedPacket(getItemView(R.layout.dialog_item_no_red_packet_layout, parent))
        } else super.onCreateDefViewHolder(parent, viewType)

    }

    /**
     * Plain holder for the no-use layout; it adds nothing to BaseViewHolder.
     */
    class DefRedPacket(view: View) : BaseViewHolder(view)
}
