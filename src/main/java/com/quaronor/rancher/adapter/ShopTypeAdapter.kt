/*
 * Binds one category in a side list: convert passes each ListCategory to bindCategory, which shows
 * its name and registers the row as a child-click target. Selected styling comes from each item's
 * select flag, so the caller changes the flags and refreshes the adapter to move the highlight.
 */
package com.quaronor.rancher.adapter

import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.ListCategory
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 商品分类 item
 */

class ShopTypeAdapter(layoutResId: Int) : BaseQuickAdapter<ListCategory, BaseViewHolder>(layoutResId) {
    private var selectedPosition = 0

    override fun convert(helper: BaseViewHolder, item: ListCategory?) {
        bindCategory(helper, item!!)
    }

    protected fun bindCategory(helper: BaseViewHolder, item: ListCategory) {
        helper.setText(R.id.tv_shop_type, item.categoryName)
        helper.addOnClickListener(R.id.ll_shop_type)
        // Both branches set background, marker visibility, text size and typeface, so a recycled
        // row never keeps the previous row's style. Selected is white, 16 sp bold with the marker
        // shown; otherwise 14 sp normal with the marker hidden.
        if (item.select) {//选中
            helper.setBackgroundColor(R.id.ll_shop_type, ContextCompat.getColor(mContext, R.color.color_fff))
            helper.setVisible(R.id.tv_shop_tag, true)
            (helper.getView<View>(R.id.tv_shop_type) as TextView).setTextSize(16f)
            (helper.getView<View>(R.id.tv_shop_type) as TextView).setTypeface(Typeface.DEFAULT_BOLD)
        } else {
            helper.setBackgroundColor(R.id.ll_shop_type, ContextCompat.getColor(mContext, R.color.cfff7f7f7))
            helper.setVisible(R.id.tv_shop_tag, false)
            (helper.getView<View>(R.id.tv_shop_type) as TextView).setTextSize(14f)
            (helper.getView<View>(R.id.tv_shop_type) as TextView).setTypeface(Typeface.DEFAULT)
        }
    }

    //记录选中的位置
    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }

}
