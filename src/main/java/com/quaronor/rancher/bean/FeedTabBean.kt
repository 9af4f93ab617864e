/*
 * Describes one feed tab; select defaults to false but can be skipped only with named arguments.
 */
package com.quaronor.rancher.bean

data class FeedTabBean(
    var title: String?,
    var bullsType: String?,
    var select: Boolean? = false,
    var newUserProjectImagePath : String?
)
