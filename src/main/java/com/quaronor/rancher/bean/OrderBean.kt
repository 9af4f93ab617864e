/*
 * Carries an order's goods, address, delivery choice and totals as one mutable value; serializing
 * it also serializes goodses and address.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class OrderBean(
    var orderType: String?,
    var distribution: String?,
    var goodses: ArrayList<ShopOrder>,
    var address: AddressBean,
    var userLevel: Int,
    var distributionLable: String?,
    var orderTotalMoney: String?,
    var totalCount: Int,
    var hongbaoCount: Int
) : Serializable
