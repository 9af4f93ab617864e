/*
 * Holds one goods entry: mostly nullable price and stock texts, an isSelected int, a list position
 * and a path.
 */
package com.quaronor.rancher.bean

/**
 * isUpdate is the only parameter with a default, false, so callers may leave it out.
 */
data class MyGoodsBean(
    var goodsCount: Int,
    var goodsId: Int,
    var goodsName: String?,
    var goodsNo: String?,
    var memberSalingPrice: String?,
    var salingPrice: String?,
    var salingPriceStr: String?,
    var stock: String?,
    var stockUnit: String?,
    var userId: String?,
    var isSelected: Int,
    var position: Int,
    var path: String,
    var isUpdate: Boolean = false
) {
}
