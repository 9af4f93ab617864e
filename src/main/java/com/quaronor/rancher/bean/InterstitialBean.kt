/*
 * Holds ten mutable fields; only imagePath and key accept null, so construction requires the other
 * eight.
 */
package com.quaronor.rancher.bean

data class InterstitialBean(
    var appKey: String,
    var description: String,
    var id: String,
    var imagePath: String?,
    var key: String?,
    var link: String,
    var needLogin: Boolean,
    var picturePath: String,
    var position: Int,
    var repetitionType: String
)
