/*
 * Lists plain strings, one per row, with the text color alternating by row.
 */
package com.quaronor.rancher.adapter

import android.support.annotation.LayoutRes
import com.quaronor.rancher.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ClaimDetailAdapter(@LayoutRes layoutResId: Int) :
    BaseQuickAdapter<String, BaseViewHolder>(layoutResId) {

    override fun convert(helper: BaseViewHolder?, item: String?) {
        helper?.setText(R.id.tv_title,item)

        // Even positions (0, 2, ...) use c999999 and odd positions use c444444.
        if (helper?.position!! % 2 == 0) {
            helper.setTextColor(R.id.tv_title,mContext.resources.getColor(R.color.c999999))
        }else{
            helper?.setTextColor(R.id.tv_title,mContext.resources.getColor(R.color.c444444))
        }
    }
}
