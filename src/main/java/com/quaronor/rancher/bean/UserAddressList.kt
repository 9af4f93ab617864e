/*
 * Pairs a non-null UserAddress list with non-null page and pages integers.
 */
package com.quaronor.rancher.bean

data class UserAddressList(
    var pages: Int,
    var page: Int,
    var list: ArrayList<UserAddress>
)
