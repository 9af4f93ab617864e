/*
 * Binds grid icon entries: a title, an image loaded by Glide with a default placeholder, and a
 * number badge shown only when subtitle holds a value.
 */
package com.quaronor.rancher.adapter

import android.widget.ImageView
import com.quaronor.rancher.bean.Icons1
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.gyf.barlibrary.R

class RancherAdapter(layoutResId: Int) : BaseQuickAdapter<Icons1, BaseViewHolder>(layoutResId) {

    override fun convert(holder: BaseViewHolder?, item: Icons1) {
        // This id comes from the imported com.gyf.barlibrary R, while every other id is written
        // against the app's R.
        holder?.setText(R.id.title, item.title)
        Glide.with(mContext).load(item.path).placeholder(com.quaronor.rancher.R.mipmap.default_f).into(holder?.getView<ImageView>(com.quaronor.rancher.R.id.path))

        // Empty, null or "0" hide the badge; "3" shows it with the text "3".
        if (item.subtitle == "" || item.subtitle == null || item.subtitle == "0") {
            holder!!.setVisible(com.quaronor.rancher.R.id.tv_numbers, false)
        } else {
            holder!!.setVisible(com.quaronor.rancher.R.id.tv_numbers, true)
            holder.setText(com.quaronor.rancher.R.id.tv_numbers, item.subtitle)
        }
    }
}
