/*
 * Models one goods record as a mutable data class, with prices held as strings and counts as ints.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

data class GoodsBean(
    var goods_name: String,
    var sellStockStr: String,
    var sell_stock: Int,
    var goods_no: String,
    var buying_price: String,
    var member_saling_price: String,
    var brand_name: String,
    var brand_id: String,
    var saling_price: String,
    var path: String,
    var category_id: String,
    var id: Int,
    var stock: Int,
    var stock_unit: String,
    var create_date: String,
    var introduction: String,
    var shoppingPath: String,
    var tags: ArrayList<Tag>
)
