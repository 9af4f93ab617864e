/*
 * Holds one category entry with a mutable selection flag, ad picture, link and key.
 */
package com.quaronor.rancher.bean

data class ListCategory(
    var select : Boolean, //是否被选中
    var categoryId: Int,
    var adPicPath :String,
    var categoryName: String,
    var adLink: String,
    var key :String
)
