/*
 * Binds each Bean into one account row: its title, its subtitle as the value, an arrow shown only
 * for a non-empty path, and a divider shown on some rows.
 */
package com.quaronor.rancher.adapter

import android.support.annotation.LayoutRes
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.PageData.Bean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class AccountAdapter(@LayoutRes layoutResId: Int) :
    BaseQuickAdapter<Bean, BaseViewHolder>(layoutResId) {

    override fun convert(helper: BaseViewHolder, item: Bean) {
        helper.setText(R.id.tv_title, item.title)
        helper.setText(R.id.tv_value, item.subtitle)
        val path = item.path
        helper.setVisible(R.id.iv_enter, path!!.isNotEmpty())
        //第一条或偶数位置不显示分割线
        if (helper.position + 1 == 1 || (helper.position + 1) % 2 == 0) {
            helper.setVisible(R.id.divider, false)
        } else {
            helper.setVisible(R.id.divider, true)
        }
    }
}
