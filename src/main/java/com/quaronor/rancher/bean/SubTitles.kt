/*
 * Groups a nullable list of SubTitle entries with a parameter and a title, as one entry for a
 * multi-type list adapter.
 */
package com.quaronor.rancher.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

import java.util.ArrayList

data class SubTitles(
    var subTitles: ArrayList<SubTitle>?,
    var parameter: String?,
    var title: String?
) : MultiItemEntity {
    /**
     * Every instance reports item type 0, so the adapter treats all of them as the same kind of
     * item.
     */
    override fun getItemType(): Int {
        return 0
    }
}
