/*
 * Groups three non-null strings, so equality and hashCode compare color, imgPath and tagName
 * together.
 */
package com.quaronor.rancher.bean

data class Tag(var color: String, var imgPath: String, var tagName: String) {
}
