/*
 * Groups a keyed, titled FeedDatas list with two descriptions; every field is nullable.
 */
package com.quaronor.rancher.bean

data class FeedTypeData(
    var key: String?,
    var title: String?,
    var descript1: String?,
    var descript2: String?,
    var data: ArrayList<FeedDatas>?
)
