/*
 * Pairs card details with a bankId and an optional, nullable Bank record.
 */
package com.quaronor.rancher.bean

data class BankBean(
    var bankId: Int,
    var cardNumber: String,
    var cityId: String,
    var name: String,
    var id: Int,
    var bankIcon: String,
    var protoColNo:String,
    var bank: Bank?
)
