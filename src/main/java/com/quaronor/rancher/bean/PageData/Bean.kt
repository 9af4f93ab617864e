/*
 * A data class with text fields, a nullable subtitle and path, an integer id and two boolean
 * flags.
 */
package com.quaronor.rancher.bean.PageData

data class Bean(
    var seq: String,
    var subtitle: String?,
    var title: String,
    var version: String,
    var path: String?,
    var link: String,
    var key: String,
    var id: Int,
    var canEnter: Boolean,
    var canEdit: Boolean
)
