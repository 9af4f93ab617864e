package com.quaronor.rancher.adapter

import com.quaronor.rancher.R
import com.quaronor.rancher.bean.ShareEntity1
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ShareGridAdapter(private var titles: Array<String>) : BaseQuickAdapter<ShareEntity1, BaseViewHolder>() {

    override fun convert(holder: BaseViewHolder?, item: ShareEntity1?) {
        val position = holder?.position
        // titles must hold an entry for every row position, or this line throws.
        holder?.setText(R.id.type, titles[position!!])
    }
}
