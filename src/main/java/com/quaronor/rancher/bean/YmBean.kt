/*
 * Pairs a key with a url string; both are nullable and can be reassigned after construction.
 */
package com.quaronor.rancher.bean

data class YmBean(
    var key: String?,
    var url: String?
)
