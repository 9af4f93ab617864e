/*
 * Holds eight nullable mutable strings; the generated equals and hashCode compare every one.
 */
package com.quaronor.rancher.bean

data class Icons1(
    var key: String?,
    var id: String?,
    var link: String?,
    var path: String?,
    var seq: String?,

    var subtitle: String?,
    var title: String?,
    var version: String?
)
