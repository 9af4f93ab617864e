package com.quaronor.rancher.bean

/**
 * The account-deletion statement from user/getUnsubscribeText. content may be missing, and marks
 * its line breaks with a literal "/n".
 */
data class UnsubscribeTextModel(
    var content: String?
)
