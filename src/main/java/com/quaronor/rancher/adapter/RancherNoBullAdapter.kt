/*
 * Binds bottom tab entries: an icon loaded by Glide with a default placeholder, a title, and a
 * number badge shown only when subtitle holds a value.
 */
package com.quaronor.rancher.adapter

import android.annotation.SuppressLint
import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.Tabicons
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class RancherNoBullAdapter(layoutResId: Int) : BaseQuickAdapter<Tabicons, BaseViewHolder>(layoutResId) {

    @SuppressLint("ResourceType")
    override fun convert(holder: BaseViewHolder?, item: Tabicons?) {
        // item must be non-null; the !! throws before any view is touched.
        Glide.with(mContext).load(item!!.path).placeholder(R.mipmap.default_f).into(holder?.getView<ImageView>(R.id.bottom_tab_icon))
        holder?.setText(R.id.bottom_tab_text, item.title)
        // Empty, null or "0" hide the badge; "12" shows it with the text "12".
        if (item.subtitle == "" || item.subtitle == null || item.subtitle == "0") {
            holder!!.setVisible(R.id.tv_numbers, false)
        } else {
            holder!!.setVisible(R.id.tv_numbers, true)
            holder.setText(R.id.tv_numbers, item.subtitle)
        }
    }
}
