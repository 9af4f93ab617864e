/*
 * Holds the same three nullable strings as Banners, but without Serializable.
 */
package com.quaronor.rancher.bean

data class Bootup_banner(
    var link: String?,
    var key: String?,
    var pictureUrl: String?
)
