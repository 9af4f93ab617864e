/*
 * Null-tolerant URL decoding of UTF-8 text.
 */
package com.quaronor.rancher.utils

import java.net.URLDecoder

object StrNewUtils {

    /**
     * Decodes a URL-encoded (UTF-8) string; null gives "".
     */
    @JvmStatic
    fun toURLDecoder(str: String?): String {
        if (str == null) return ""
        // URLDecoder also turns "+" into a space and throws on a malformed % escape.
        return URLDecoder.decode(str, "UTF-8")
    }
}
