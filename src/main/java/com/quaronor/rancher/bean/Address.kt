/*
 * Holds one address record; only id and reserve are non-null.
 */
package com.quaronor.rancher.bean

data class Address(
        var detail: String?,
        var id: Int,
        var name: String?,
        var phone: String?,
        var postcode: String?,
        var remarks: String?,
        var reserve: String
)
