/*
 * Binds a list of user addresses for choosing one, and gives the entry whose id equals selectedId
 * the chosen background. convert only compares ids while binding, so setSelectedId must be called
 * before rows are bound or refreshed.
 */
package com.quaronor.rancher.adapter

import android.support.annotation.LayoutRes
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.UserAddress
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class AddressListAdapter(@LayoutRes layoutResId: Int) :
    BaseQuickAdapter<UserAddress, BaseViewHolder>(layoutResId) {

    /**
     * Changed only inside convert, so it stays 0 until a matching row is bound, and it then holds
     * the position of the last matching row bound.
     */
    private var selectedPosition: Int = 0
    private var selectedId: Int = 0

    fun setSelectedId(selectedId: Int) {
        this.selectedId = selectedId
    }

    override fun convert(helper: BaseViewHolder?, item: UserAddress?) {
        helper?.setText(R.id.tv_title, item?.name)
        helper?.setText(R.id.tv_tel, item?.phone)
        // Province, city, area and detail are joined with no separator between them.
        helper?.setText(R.id.tv_address, "${item?.provinceName}${item?.cityName}${item?.areaName}${item?.detail}")
        helper?.addOnClickListener(R.id.iv_update_addre)
        helper?.addOnClickListener(R.id.iv_delete_addre)
        helper?.addOnClickListener(R.id.ll_update_default_addre)
        //如果是默认地址
        if (item?.reserve == 1) {
            helper?.setVisible(R.id.tv_default, true)
        } else {
            helper?.setVisible(R.id.tv_default, false)
        }
        // Only a matching row records its position; every other row just gets the unchosen
        // background.
        if (selectedId == item?.id!!) {
            selectedPosition = helper!!.position
            helper.setBackgroundRes(R.id.bg, R.mipmap.choose_pay)
        } else {
            helper?.setBackgroundRes(R.id.bg, R.mipmap.unchoose_pay)
        }
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }
}
