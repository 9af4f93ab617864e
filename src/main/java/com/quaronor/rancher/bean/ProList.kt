/*
 * A mutable name and value pair of strings: property_value may be null, but property_name may not.
 */
package com.quaronor.rancher.bean

data class ProList(var property_value: String?,var property_name: String)
