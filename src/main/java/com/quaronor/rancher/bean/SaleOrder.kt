/*
 * Holds one sale order's values, almost all as mutable strings, together with a list of Property
 * entries and two optional path strings.
 */
package com.quaronor.rancher.bean

/**
 * All fields are var, so equals and hashCode change if a field is edited while the order sits in a
 * hash set.
 */
data class SaleOrder(
    var health: String,
    var bullsName: String,
    var earNumber: String,
    var accrualAmountStr: String,
    var sexStr: String,
    var path: String? = null,
    var weightStr: String,
    var accrualAmount: String,
    var titleLable: String,
    var background: String,
    var settle: String,
    var property: ArrayList<Property>,
    var littleImagePath: String? = null,
    var js: String,
    var hggs: String,
    var all_amount :String,
    var past_days:String,
    var interest_amount:String,
    var nzxx:String,
    var title:String,
    var limitDays:String,
    var limitDayStr:String,
    var limitDaysLabel:String,
    var amount:String,
)
