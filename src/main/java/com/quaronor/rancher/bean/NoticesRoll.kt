/*
 * Same fields as NoticeData plus a nullable titleColor string; also Serializable.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class NoticesRoll(
    var link: String?,
    var title: String?,
    var titleColor: String?
) : Serializable
