/*
 * Binds addresses for management and marks the default address (reserve == 1) with a checked box,
 * keeping that row's position.
 */
package com.quaronor.rancher.adapter

import android.support.annotation.LayoutRes
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.UserAddress
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class AddressManageAdapter(@LayoutRes layoutResId: Int) :
    BaseQuickAdapter<UserAddress, BaseViewHolder>(layoutResId) {

    private var selectedPosition: Int = 0

    override fun convert(helper: BaseViewHolder?, item: UserAddress?) {
        helper?.setText(R.id.tv_title, item?.name)
        helper?.setText(R.id.tv_tel, item?.phone)
        var address: String = "${item?.provinceName}${item?.cityName}${item?.areaName}${item?.detail}"
        // Clears the text of parts that were null; e.g. province A, city B, a null area and detail
        // D give "ABD".
        address = address.replace("null","")
        helper?.setText(R.id.tv_address, address)
        helper?.addOnClickListener(R.id.iv_update_addre)
        helper?.addOnClickListener(R.id.iv_delete_addre)
        helper?.addOnClickListener(R.id.ll_update_default_addre)
        //如果是默认地址
        if (item?.reserve == 1) {
            // Binding a default row sets this value; setSelectedPosition can change it until the
            // next default row is bound.
            selectedPosition = helper!!.position
            helper.setBackgroundRes(R.id.checkbox, R.mipmap.choose_regtangle)
        } else {
            helper?.setBackgroundRes(R.id.checkbox, R.mipmap.unchoose_regtangle)
        }
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }

}
