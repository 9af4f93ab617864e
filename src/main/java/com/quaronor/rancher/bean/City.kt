/*
 * Holds a city's id and name, plus a list of child cities, so the data forms a nested tree.
 */
package com.quaronor.rancher.bean

data class City(
    var id:Int,
    var name:String,
    var citys:ArrayList<City>
)
