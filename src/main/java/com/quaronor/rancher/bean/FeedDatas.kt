/*
 * Holds the fields of one feed entry as a mutable data class with no logic of its own; nullable
 * types mark the fields that may be absent.
 */
package com.quaronor.rancher.bean

/**
 * Only littleImagePath has a default (null), so callers must pass every other field. Generated
 * equals and hashCode compare tagImagePaths by array reference, not by its contents.
 */
data class FeedDatas(
    var nhsy: String,
    var buttonLabel: String,
    var bullsCountStr: String,
    var annualized: String,
    var annualizedStr: String?,
    var investedPointLabel: String?,
    var annualizedLabel: String,
    var moreLabel: String?,
    var moreKey: String,
    var ear_number: String,
    var total_amount: Int,
    var sex: Int,
    var sexImagePath: String?,
    var projectType: Int?,
    var safe_number: String,
    var littleImagePath: String? = null,
    var enabelBuyPointStr: String?,
    var nhxx: String,
    var id: Int?,
    var title: String,
    var productTypeStr: String,
    var topTip: String?,
    var bottomTip: String?,
    var noob: Int?,
    var noobImagePath: String,
    var limit_days: String,
    var limitDay: Int,
    var limitDayStr: String,
    var limitDayLabel: String,
    var insuranceImagePath: String,
    var tagImagePath: String?,
    var enterprise_name: String,
    var tagImagePaths: Array<String>?,
    var bulls_type: String
)
