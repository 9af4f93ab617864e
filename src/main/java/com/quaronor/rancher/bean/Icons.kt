/*
 * Describes an icon by key, id, link, path and title, all nullable; implementing Serializable lets
 * instances go through Java serialization.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class Icons(
    var key: String?,
    var id: String?,
    var link: String?,
    var path: String?,
    var title: String?
) : Serializable
