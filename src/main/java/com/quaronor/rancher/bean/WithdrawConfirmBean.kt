/*
 * Pairs a title with content text; unlike the other withdrawal beans, neither property accepts
 * null.
 */
package com.quaronor.rancher.bean

data class WithdrawConfirmBean(
    var title: String,
    var content: String
)
