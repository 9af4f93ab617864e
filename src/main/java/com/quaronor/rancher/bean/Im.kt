/*
 * Holds three nullable mutable strings, which equals compares field by field.
 */
package com.quaronor.rancher.bean

data class Im(
    var link: String?,
    var pictureUrl: String?,
    var pictureUrl2: String?
)
