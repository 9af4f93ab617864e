/*
 * Binds label details into rows with an icon and a title whose color follows the item's show flag.
 * In the two-column layout it also places a vertical divider between column pairs.
 */
package com.quaronor.rancher.adapter

import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.LableDetail
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class FeedDetailAdapter(layoutId: Int, private val layoutType: Int) :
    BaseQuickAdapter<LableDetail, BaseViewHolder>(layoutId) {
    override fun convert(helper: BaseViewHolder?, item: LableDetail?) {
        Glide.with(mContext)
            .load(item!!.pictureUrl)
            .into(helper?.getView<ImageView>(R.id.iv_tag))
        helper?.setText(R.id.tv_location, item.title)
        // A show value of 1 selects the darker c333333 color; any other value uses c999999.
        if (item.show == 1) {//字体颜色
            helper?.setTextColor(
                R.id.tv_location,
                mContext.resources.getColor(R.color.c333333)
            )
        } else {
            helper?.setTextColor(
                R.id.tv_location,
                mContext.resources.getColor(R.color.c999999)
            )
        }
        // The divider appears after left-column items that have a right neighbour. With 5 items,
        // positions 0 and 2 show it, position 4 is last, and odd positions never do. A layoutType
        // other than 0 or 1 leaves the divider as it was.
        if (layoutType == 1) {//二列
            if (helper!!.position % 2 == 0 && helper.position + 1 != mData.size) {
                helper.setVisible(R.id.ver_line, true)
            } else {
                helper.setVisible(R.id.ver_line, false)
            }
        }
        if (layoutType == 0) {
            helper?.setVisible(R.id.ver_line, false)
        }
    }


}
