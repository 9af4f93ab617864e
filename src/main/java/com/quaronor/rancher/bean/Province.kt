/*
 * Pairs an Int id and a name with a mutable ArrayList of City entries held in citys.
 */
package com.quaronor.rancher.bean

data class Province(var id: Int, var name: String, var citys: ArrayList<City>)
