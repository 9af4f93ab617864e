/*
 * Two nullable Strings that implement MultiItemEntity; getItemType always returns 0, giving one
 * view type.
 */
package com.quaronor.rancher.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class LimitDay(
        var daysName: String?,
        var days: String?
) : MultiItemEntity {

    override fun getItemType(): Int {
        return 0
    }

}
