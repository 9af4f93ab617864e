/*
 * Pairs a content string with a color and a start position that may be null.
 */
package com.quaronor.rancher.bean

data class Style(var content: String, var color: String, var start: Int?)
