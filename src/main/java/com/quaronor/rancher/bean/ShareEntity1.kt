package com.quaronor.rancher.bean

/** 分享的 Model */
data class ShareEntity1(
        var title: String?,
        var url: String?,
        var content: String?
)
