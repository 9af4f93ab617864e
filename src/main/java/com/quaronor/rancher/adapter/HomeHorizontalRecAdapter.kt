/*
 * Binds each Icons entry from the initial list into an item with its title and a Glide-loaded
 * image, showing default_f until the image arrives.
 */
package com.quaronor.rancher.adapter

import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.Icons
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class HomeHorizontalRecAdapter(layoutId: Int, datas:ArrayList<Icons>): BaseQuickAdapter<Icons, BaseViewHolder>(layoutId,datas) {
    override fun convert(helper: BaseViewHolder?, item: Icons?) {
        helper?.setText(R.id.name,item?.title)
        Glide.with(mContext)
            .load(item?.path)
            .placeholder(R.mipmap.default_f)
            .into(helper?.getView<ImageView>(R.id.icon))

    }


}
