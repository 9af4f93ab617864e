/*
 * Fills a Bean row in read-only form. The subtitle goes into both the text view and the edit
 * field, but only the disabled text view is shown, in a fixed dark color.
 */
package com.quaronor.rancher.adapter

import android.support.annotation.LayoutRes
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.PageData.Bean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class Adapter(@LayoutRes layoutResId: Int) :
    BaseQuickAdapter<Bean, BaseViewHolder>(layoutResId) {

    override fun convert(helper: BaseViewHolder, item: Bean) {
        helper.setText(R.id.tv_title, item.title)
        helper.setText(R.id.tv_value, item.subtitle)
        helper.setText(R.id.et_value, item.subtitle)
        val path = item.path
        helper.setVisible(R.id.iv_enter, path!!.isNotEmpty())
        // The arrow's final visibility follows canEnter and replaces what the path check just
        // above set.
        if (item.canEnter) {
            helper.setVisible(R.id.iv_enter, true)
        } else {
            helper.setVisible(R.id.iv_enter, false)
        }
        helper.setVisible(R.id.et_value, false)
        helper.setVisible(R.id.tv_value, true)
        (helper.getView(R.id.tv_value) as TextView).isEnabled = false
        (helper.getView(R.id.et_value) as TextView).isEnabled = false
        helper.setTextColor(R.id.tv_value, mContext.resources.getColor(R.color.c333333))
        // Sends arrow taps to the adapter's child-click listener, so the screen that hosts the
        // list handles them.
        helper.addOnClickListener(R.id.iv_enter)
    }
}
