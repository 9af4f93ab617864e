/*
 * Describes one payment option, keeping every amount field as a nullable string and allow as a
 * nullable Int, plus optional jump fields.
 */
package com.quaronor.rancher.bean

data class PayWay(
    var code: String?,
    var name: String?,
    var url: String?,
    var choose: String?,
    var allow: Int?,
    var daily_max_amount: String?,
    var single_max_amount: String?,
    var today_use_amount: String?,
    var min_amount: String?,
    var month_max_amount: String?,
    var jumpUrl: String?,
    var left_amount: String?,
    var jumpText: String?,
    var jumpKey: String?
)
