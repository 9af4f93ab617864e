/*
 * Holds one record's fields as a mutable data class with no logic of its own; no argument has a
 * default value, so callers must pass every one.
 */
package com.quaronor.rancher.bean

/**
 * Kotlin generates equals, hashCode, toString and copy from all these var properties, so changing
 * one after the object is in a hash set alters its hash.
 */
data class DetailBean(
    var id: Int?,
    var rateStr: String?,
    var safe_path: String?,
    var lable_data: String?,
    var ear_path: String?,
    var lable_safe_query: String?,
    var lable_safe: String?,
    var ear_number: String?,
    var ear_number_show: String?,
    var syfs: String?,
    var safe_number: String?,
    var bull_type: Int?,
    var safe_number_show: String?,
    var nhxxpp: String?,
    var residuePointStr: String?,
    var baodan_img: String?,
    var chengbao_img: String?,
    var dingwei_img: String?,
    var proList: ArrayList<ProList>,
    var title: String?,
    var limit_days: String?,
    var nhsy: String?,
    var annualized: String?,
    var total_amount: String?,
    var totalAmountStr: String?,
    var littleImagePath: String?,
    var annualizedStr: String?,
    var limitDayStr: String?,
    var enterprise_name: String,
)
