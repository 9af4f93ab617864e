/*
 * Pairs a nullable field name with a nullable sort value; both are read-only once the object is
 * built.
 */
package com.quaronor.rancher.bean

data class HomeDataSort(val fieldName:String?,
val sort:Int?
)
