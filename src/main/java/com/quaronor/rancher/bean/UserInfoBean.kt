/*
 * Holds a true name and an identity card number, both nullable.
 */
package com.quaronor.rancher.bean

data class UserInfoBean(
    var trueName: String?,
    var identityCard: String?
)
