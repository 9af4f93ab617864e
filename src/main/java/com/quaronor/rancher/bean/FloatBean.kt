/*
 * Groups three nullable, mutable strings into one data record compared by value.
 */
package com.quaronor.rancher.bean

data class FloatBean(
    var bullIcon: String?,
    var show: String?,
    var goParadiseUrl: String?
)
