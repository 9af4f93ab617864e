/*
 * Holds a token and a success message, either of which may be null.
 */
package com.quaronor.rancher.bean

data class Register2Bean(
    var token: String?,
    var successTips: String?
)
