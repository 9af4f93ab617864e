/*
 * Carries a login reply as an integer state code plus a description text.
 */
package com.quaronor.rancher.bean

data class LoginOKBean(
    val state: Int,
    val des: String
) {
}
