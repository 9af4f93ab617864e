/*
 * Holds withdrawal screen values in nullable, mutable properties; amounts, fee and the isAlert
 * flag are all kept as strings rather than numbers or booleans.
 */
package com.quaronor.rancher.bean

data class WithdrawBean(
    var lableBankCard: String?,
    var balanceAmount: String?,
    var bankTxt: String?,
    var withdrawFee: String?,
    var bankIcon: String?,
    var recordUrl: String?,
    var content: String?,
    var isAlert: String?,
    var id: Int?,
)
