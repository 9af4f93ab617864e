/*
 * Holds a nullable subtitle and id, with a mutable selectTag.
 */
package com.quaronor.rancher.bean

data class SubTitle(
    var subTitle: String?,
    var id: String?,
    var selectTag: String = "0"
)
