/*
 * Holds one bank's identity, payment codes and amount limits; only id is numeric.
 */
package com.quaronor.rancher.bean

/**
 * Mutable vars feed equals and hashCode, so edits break hash-set lookup.
 */
data class Bank(
    var id: Int,
    var name: String,
    var announcement: String,
    var bindDailyMaxAmount: String,
    var bindSingleMaxAmount: String,
    var bindSingleMinAmount: String,
    var code: String,
    var firstBindMaxAmount: String,
    var fuiouCode: String,
    var fuiouWithdrawCode: String,
    var monthMaxAmount: String,
    var payChannel: String,
    var protoColNo: String,
    var note: String
)
