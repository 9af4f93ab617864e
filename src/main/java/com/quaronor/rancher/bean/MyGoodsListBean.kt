/*
 * Mutable record of one goods page: paging bounds, totals, selected-goods count and entries.
 */
package com.quaronor.rancher.bean

data class MyGoodsListBean(
    var limitStart: Int,
    var pages: Int,
    var count: Int,
    var totalAmout: Double,
    var totalAmoutStr: String,
    var selectedGoodsCount: Int,
    var limitEnd: Int,
    var page: Int,
    var list: ArrayList<MyGoodsBean>
)
