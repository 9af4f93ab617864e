/*
 * Builds a query string from the map entries in iteration order, with no encoding.
 */
package com.quaronor.rancher.utils

class QueryStringUtil {
    companion object {
        fun buildQueryString(map: Map<String, String>): String {
            val stringBuffer = StringBuffer()
            stringBuffer.append("?")
            map?.let {
                map?.forEach {
                    stringBuffer.append(it.key + "=" + it.value + "&")
                }
            }

            // Drops the trailing "&", so {a=1,b=2} gives "?a=1&b=2"; an empty map loses its "?"
            // and gives "".
            stringBuffer.deleteCharAt(stringBuffer.length - 1)
            return stringBuffer.toString()
        }
    }

}
