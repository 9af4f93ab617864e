/*
 * A mutable key and value pair of strings, neither of which accepts null.
 */
package com.quaronor.rancher.bean

data class Property(
    var value: String,
    var key: String
)
