/*
 * Renders feed tabs from the list passed to the constructor. The selected tab gets a white title
 * and underline in larger bold type; the others get an app-colored underline and smaller regular
 * type. Clicks on a tab container go to the adapter's child click listener. The underline shows
 * only when there is more than one tab.
 */
package com.quaronor.rancher.adapter

import android.graphics.Typeface
import android.widget.ImageView
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.FeedTabBean
import com.quaronor.rancher.utils.AppUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class FeedTabAdapter(layoutId: Int, arrayList: ArrayList<FeedTabBean>) :
    BaseQuickAdapter<FeedTabBean, BaseViewHolder>(layoutId, arrayList) {
    override fun convert(helper: BaseViewHolder, item: FeedTabBean) {
        helper.setText(R.id.tab_title, item.title)
        // select must be non-null or the !! throws. The selected title uses 8 sp converted to
        // pixels and the others 7 sp, so the selected one is larger.
        if (item.select!!) {
            helper.setBackgroundColor(R.id.tab_line, mContext.resources.getColor(R.color.color_fff))
            helper.setTextColor(R.id.tab_title, mContext.resources.getColor(R.color.color_fff))
            helper.getView<TextView>(R.id.tab_title).textSize = AppUtils.spToPx(mContext, 8f).toFloat()
            helper.getView<TextView>(R.id.tab_title).typeface = Typeface.DEFAULT_BOLD
        } else {
            helper.setBackgroundColor(
                R.id.tab_line,
                mContext.resources.getColor(R.color.app_color)
            )
            helper.setTextColor(R.id.tab_title, mContext.resources.getColor(R.color.cFFD5FFF6))
            helper.getView<TextView>(R.id.tab_title).textSize = AppUtils.spToPx(mContext, 7f).toFloat()
            helper.getView<TextView>(R.id.tab_title).typeface = Typeface.DEFAULT
        }
        helper.addOnClickListener(R.id.rl_feed_tab)
        // Without a non-empty path, iv_tab_tag is left untouched on this bind.
        if (item.newUserProjectImagePath != null && item.newUserProjectImagePath!!.isNotEmpty()) {
            Glide.with(mContext)
                .load(item.newUserProjectImagePath)
                .into(helper.getView<ImageView>(R.id.iv_tab_tag))
        }
        // With a single tab no underline shows, whether or not it is selected.
        if (data.size > 1) {
            helper.setVisible(R.id.tab_line, true)
        } else {
            helper.setVisible(R.id.tab_line, false)
        }
    }
}
