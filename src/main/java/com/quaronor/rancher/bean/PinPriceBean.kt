/*
 * A Serializable data class of eight mutable fields, seven of them strings and one the Int
 * canBuyPoint.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class PinPriceBean(
    var pinInterestForPoint: String,
    var pinInterestText: String,
    var pinAmountForPoint: String,
    var button_color: String?,
    var button_text: String,
    var canBuyPoint: Int,
    var point: String,
    var pointText: String
) : Serializable
