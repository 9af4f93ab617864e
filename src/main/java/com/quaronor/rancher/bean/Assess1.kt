/*
 * Carries one user review with author, avatar, content, time and a more-link; only count may be
 * null.
 */
package com.quaronor.rancher.bean

data class Assess1(
        var headIcon: String,
        var moreLable: String,
        var imagePath: String,
        var userAssessLable: String,
        var moreH5Url: String,
        var count: Int?,
        var time: String,
        var userName: String,
        var content: String
)
