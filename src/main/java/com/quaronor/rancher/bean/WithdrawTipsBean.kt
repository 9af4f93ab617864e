/*
 * Carries a title and content pair, either of which may be null, so callers must check both.
 */
package com.quaronor.rancher.bean

data class WithdrawTipsBean(
    var title: String?,
    var content: String?
)
