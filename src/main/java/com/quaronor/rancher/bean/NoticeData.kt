/*
 * Nullable link and title for a notice, Java-serializable via Serializable.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class NoticeData(
    var link: String?,
    var title: String?
) : Serializable
