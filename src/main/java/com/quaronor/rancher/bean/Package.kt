/*
 * Holds a package's status fields and goods list; serializing it also serializes each
 * packageDetails entry.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class Package(
    var id: String,
    var express: String,
    var sendTimeStr: String,
    var pnumStr: String,
    var statusStr: String,
    var status: Int,
    var expUrl: String,
    var packageDetails: ArrayList<MyShopGoods>
) : Serializable
