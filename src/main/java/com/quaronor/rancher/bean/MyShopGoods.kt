/*
 * Holds one goods entry's price, stock, count, evaluation and image fields; as Serializable, Java
 * object serialization can write all of it.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class MyShopGoods(
    var pirce: String?,
    var pirceStr: String?,
    var stockUnit: String?,
    var count: Int,
    var propertyValue: String?,
    var addEvaluateUrl: String?,
    var isShowEvaluate: Boolean?,
    var smallPic: String?,
    var goodId: Int,
    var expUrl: String,
    var goodsName: String
) :Serializable
