/*
 * Serializable address record where every field, including the three region ids, may be null.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

/**
 * pId, cId and aId are separate from provinceName, cityName and areaName, so both are stored.
 */
data class AddressBean(
        var id: Int?,
        var pId: Int?,
        var cId: Int?,
        var aId: Int?,
        var detail: String?,
        var name: String?,
        var phone: String?,
        var cityName: String?,
        var areaName: String?,
        var provinceName: String?,
        var remarks: String?

) : Serializable
