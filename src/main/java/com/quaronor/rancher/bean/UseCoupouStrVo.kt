/*
 * Holds a nullable list of Style entries alongside a nullable key string.
 */
package com.quaronor.rancher.bean

data class UseCoupouStrVo(
    var style: ArrayList<Style>?,
    var key: String?
)
