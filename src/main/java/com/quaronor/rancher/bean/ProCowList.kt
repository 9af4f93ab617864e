/*
 * A mutable key and value pair of strings, in which only value accepts null.
 */
package com.quaronor.rancher.bean

data class ProCowList(var value: String?,var key:String)
