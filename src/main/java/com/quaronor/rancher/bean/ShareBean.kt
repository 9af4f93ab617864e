package com.quaronor.rancher.bean

/** 分享的 Model */
data class ShareBean(
        var adminId: Int?,
        var clickWord: String?,
        var context: String?,
        var id: Int?,
        var link: String?,
        var sharePic: String?,
        var status: String?,
        var title: String?,
        var uploadId: Int?
)
