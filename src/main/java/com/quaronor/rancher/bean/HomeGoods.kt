/*
 * Holds one home section with a title and a sort value, whose list holds HomeGoodsType groups of
 * GoodsBean items.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

data class HomeGoods(
    var title: String?,
    var sort: Int?,
    var list: ArrayList<HomeGoodsType>?)
