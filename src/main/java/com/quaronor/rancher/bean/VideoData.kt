/*
 * Groups a nullable Video list with nullable sort and saveWaterTip values.
 */
package com.quaronor.rancher.bean

data class VideoData(
    var saveWaterTip: String?,
    var sort: Int?,
    var data: ArrayList<Video>?
)
