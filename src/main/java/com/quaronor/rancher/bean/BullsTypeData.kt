/*
 * Groups a type code, tab title, empty-state text and image, and a nullable FeedTypeData list.
 */
package com.quaronor.rancher.bean

/**
 * Only newUserProjectImagePath is non-null, so every construction must supply it.
 */
data class BullsTypeData(
    var bullsType: Int?,

    var defaultShowCount: String?,

    var tabTitle: String?,
    var newUserProjectImagePath: String,
    var noDataDescription: String?,
    var noDataImageUrl: String?,
    var data: ArrayList<FeedTypeData>?
)
