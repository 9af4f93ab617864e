/*
 * Immutable-by-default record of one red packet, keeping amounts, limits and times mostly as
 * strings.
 */
package com.quaronor.rancher.bean

/**
 * Only limitDays and redirectKey may be null; only id, select and no_user can change after
 * construction.
 */
data class MyRedPacketBean(
    val amount: String,
    val limitDays: Int?,
    val amountStr: String,
    val redirectKey: String?,
    val useAmountStr: String,
    val unit: String,
    val useLimit: String,
    val minInvestDay: String,
    val expireTime: String,
    val investmentType: Int,
    val expireTimeFront: String,
    val limitAmount: String,
    val useTime: String,
    val residual: String,
    var id: Int,
    val type: Int,
    val descript: String,
    val ban: String,
    val userId: String,
    val sendTime: String,
    val canFetchDesc: String,
    var select: Boolean,
    var no_user: Boolean
)
