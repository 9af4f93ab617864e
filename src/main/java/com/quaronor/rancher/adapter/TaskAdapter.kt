/*
 * Binds task rows with a title and a Glide picture, hides the iv_nar icon on the first row, and
 * greys out rows past limitPosition. setLimitPosition only stores the value, so the caller must
 * refresh the list for a new limit to show.
 */
package com.quaronor.rancher.adapter

import android.view.View
import android.widget.ImageView
import com.quaronor.rancher.bean.Task
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.gyf.barlibrary.R

/**
 * 任务列表
 */

class TaskAdapter(layoutResId: Int) : BaseQuickAdapter<Task, BaseViewHolder>(layoutResId) {
    private var limitPosition: Int = 0

    override fun convert(helper: BaseViewHolder, item: Task?) {
        bindTask(helper, item!!)
    }

    protected fun bindTask(helper: BaseViewHolder, item: Task) {
        helper.setText(R.id.title, item.title)
        Glide.with(mContext).load(item.missionPicture).placeholder(com.quaronor.rancher.R.mipmap.default_f).into(helper.getView<View>(com.quaronor.rancher.R.id.path) as ImageView)
        // INVISIBLE keeps the icon's space on row 0, so its layout lines up with the other rows.
        if (helper.position == 0) {
            helper.getView<View>(com.quaronor.rancher.R.id.iv_nar).visibility = View.INVISIBLE
        } else {
            helper.setVisible(com.quaronor.rancher.R.id.iv_nar, true)
        }
        // With limitPosition 2, rows 0 to 2 get c666666 and rows 3 onward get cCCCCCC; at the
        // default 0 only the first row is dark.
        if (helper.position > limitPosition) {
            helper.setTextColor(R.id.title, mContext.getResources().getColor(com.quaronor.rancher.R.color.cCCCCCC))
        } else {
            helper.setTextColor(R.id.title, mContext.getResources().getColor(com.quaronor.rancher.R.color.c666666))
        }
        helper.addOnClickListener(com.quaronor.rancher.R.id.ll_item_tasl)
    }

    fun setLimitPosition(limitPosition: Int) {
        this.limitPosition = limitPosition
    }

}
