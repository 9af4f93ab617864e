/*
 * progress defaults to 0 and state to true; firstFrame has no default and must be supplied,
 * possibly null.
 */
package com.quaronor.rancher.bean

import android.graphics.Bitmap

data class Video(
    var name: String?,     // 视频名字
    var path: String?,     // 视频文件路径
    var progress: Int = 0,
    var state: Boolean = true,
    var firstFrame: Bitmap?
)
