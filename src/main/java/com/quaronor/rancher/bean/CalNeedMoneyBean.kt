/*
 * Pairs two Double money amounts with order number, id, type and a new flag.
 */
package com.quaronor.rancher.bean

/**
 * Only orderNo is nullable.
 */
data class CalNeedMoneyBean(
    var availableMoney: Double,
    var needPayMoney: Double,
    var orderNo: String?,
    var id: Int,
    var isNew: Boolean,
    var orderType: String
)
