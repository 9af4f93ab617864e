/*
 * Holds a total amount in two string forms, UpdateStateBean messages and a selected-goods count.
 */
package com.quaronor.rancher.bean

/**
 * Every field here is non-null.
 */
data class CarUpdateBean(
    var totalAmount: String,
    var totalAmountStr: String,
    var optionMsg: ArrayList<UpdateStateBean>,
    var selectedGoodsCount: Int
)
