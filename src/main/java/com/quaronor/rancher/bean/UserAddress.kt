/*
 * Holds one address with its province, city and area names; it is Serializable, and selectPosition
 * defaults to 0, so callers may leave it out.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class UserAddress(
    var address: String?,
    var detail: String?,
    var phone: String?,
    var name:String?,
    var remarks: String?,
    var cityName: String?,
    var areaName: String?,
    var provinceName: String?,
    var reserve: Int?,
    var pId: Int,
    var aId: String,
    var id: Int?,
    var cId: Int,
    var selectPosition: Int = 0
): Serializable
