/*
 * Serializable coupon record: the amount as both a Double and text, limits and dates as strings,
 * plus a mutable id, type and the flags select and no_user.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class RedPacketBean(
    val amount: Double,
    val amountStr: String,
    val minInvestDay: String, //产品使用期限
    val expireTime: String,
    val useLimit: String, //最低起投金额
    val expireTimeFront: String,
    val limitAmount: String,  //投资金额
    val useTime: String, //到期时间
    val residual: String, //年化收益
    var id: Int,
    var type: String,
    val descript: String, //金额，比如20元加息券、抵扣券等
    val userId: String,
    val sendTime: String,
    var select: Boolean,
    var no_user: Boolean
) : Serializable {
    /**
     * Builds an entry from an id alone: the amount becomes 0.0, text fields become empty strings,
     * select is true and no_user is false.
     */
    constructor(id: Int) : this(
        0.0,
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        id,
        "",
        "",
        "",
        "",
        true,
        false
    ) {
        this.id = id
    }
    /**
     * Uses the same defaults as the id-only constructor, then replaces type with the given value.
     */
    constructor(id: Int, type: String) : this(
        0.0,
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        id,
        "",
        "",
        "",
        "",
        true,
        false
    ) {
        this.id = id
        this.type = type
    }
}
