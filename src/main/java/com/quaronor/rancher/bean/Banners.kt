/*
 * Holds three nullable strings and implements Serializable, so instances can go through Java
 * serialization.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class Banners(
    var link: String?,
    var key: String?,
    var pictureUrl: String?
) : Serializable
