/*
 * Holds one goods line of a shop order in mutable fields. Implementing Serializable lets the whole
 * object be passed wherever Java serialization is used.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class ShopOrder(
    var goodsCount: Int, var price: String, var smallPic: String,
    var goodsName: String, var stockUnit: String, var priceStrValue: String,
    var goodId: String, var pirce: String, var count: String, var propertyValue: String
) : Serializable
