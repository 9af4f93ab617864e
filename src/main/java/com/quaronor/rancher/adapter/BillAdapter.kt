/*
 * Shows each advanced bill row with its limit_days inside the feeding-period label, its interest
 * amount and a fixed "advanced" status text.
 */
package com.quaronor.rancher.adapter

import android.support.annotation.LayoutRes
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.BackBillBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BillAdapter(@LayoutRes layoutResId: Int) :
    BaseQuickAdapter<BackBillBean, BaseViewHolder>(layoutResId) {

    override fun convert(helper: BaseViewHolder, item: BackBillBean) {
        helper.setText(R.id.tv_right_num,"饲养"+item.limit_days+"天获得预期年化回报")
        helper.setText(R.id.tv_price,item.interest_amount)
        helper.setText(R.id.tv_bill_status,"已预支")
        // Counting rows from 1, odd rows (positions 0, 2, ...) get color_fff and even rows get
        // cfffafa, which stripes the list.
        helper.setBackgroundColor(R.id.ll_bill_item,
                if ((helper.position + 1) % 2 != 0) mContext.resources.getColor(R.color.color_fff)
                else mContext.resources.getColor(R.color.cfffafa))
    }
}
