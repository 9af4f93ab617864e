/*
 * Groups button, image and path strings with an optional ProCowList list and an optional Banners
 * value.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

/**
 * Only propertys and littlePicture may be null.
 */
data class BullsIVOList(
    var safeButton: String,
    var safeImg: String,
    var sexImg: String,
    var safePath: String,
    var gpsButton: String,
    var gpsImg: String,
    var gpsPath: String,
    var propertys: ArrayList<ProCowList>?,
    var littlePicture: Banners?
)
