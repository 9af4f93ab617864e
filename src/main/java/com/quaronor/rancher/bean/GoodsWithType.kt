/*
 * Holds one page of GoodsBean items with categories and page counts; only list and carCount accept
 * null.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

data class GoodsWithType(
        var list: ArrayList<GoodsBean>?,
        var listCategory: ArrayList<ListCategory>,
        var pages: Int,
        var carCount: Int?,
        var page: Int,
        var shoppingTopPath: String
)
