/*
 * Draws a selectable list of SubTitle entries, styling each row as selected or unselected from its
 * selectTag and passing taps on the text to the owner's child-click listener.
 */
package com.quaronor.rancher.adapter

import com.quaronor.rancher.R
import com.quaronor.rancher.bean.SubTitle
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class DataDialogAdapter(layoutResId: Int, val typeId: String):
    BaseQuickAdapter<Any, BaseViewHolder>(layoutResId) {

    override fun convert(holder: BaseViewHolder, item: Any){
        bindSubTitle(holder, item as SubTitle)
    }

    protected fun bindSubTitle (holder: BaseViewHolder, title: SubTitle) {
            holder.setText(R.id.tv_item, title.subTitle)
        // Only the exact string "1" counts as selected; null or any other tag gets the unselected
        // style.
        if("1" == title.selectTag) {
            holder.setBackgroundRes(R.id.ll_item,R.drawable.shape_selected_regtangle)//选中背景
            holder.setTextColor(R.id.tv_item, mContext.resources.getColor(R.color.app_color))//选中文字颜色
            holder.setVisible(R.id.iv_item, true)
        } else {
            holder.setBackgroundRes(R.id.ll_item,R.drawable.shape_gray_rectangle)//未选中背景
            holder.setTextColor(R.id.tv_item, mContext.resources.getColor(R.color.c666666))//未选中文字颜色
            holder.setVisible(R.id.iv_item, false)
        }
        // Registered on every bind so the item child click listener receives taps on tv_item.
        holder.addOnClickListener(R.id.tv_item)

    }

}
