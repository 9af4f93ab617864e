package com.quaronor.rancher.bean

import android.graphics.Bitmap
import java.io.Serializable

/**
 * progress has no default here, unlike Video, so every caller must supply it. state still defaults
 * to true. A Bitmap cannot be serialized, so firstFrame is left out of the serialized form and
 * reads back as null.
 */
data class VideoBean(
    var url: String,
    var progress: Int,
    var state: Boolean = true,
    @Transient var firstFrame: Bitmap?     //第一帧图片
): Serializable
