package com.quaronor.rancher.bean

/**
 * description : 体验牛的实体类
 */
data class ExperienceCow(
    var title: String?,
    var topPicture: String?,
    var tagImagePaths: Array<String>?,
    var bulls_type: Int,
    var sort: Int?,
    var project: FeedDatas?
)
