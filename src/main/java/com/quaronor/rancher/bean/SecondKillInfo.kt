/*
 * Holds one record of mutable fields: prices with matching text forms, image paths, a lock period,
 * and time values; the status, activity and flag fields may be null.
 */
package com.quaronor.rancher.bean

/**
 * As a data class, it derives equals, hashCode, copy and toString from all nineteen constructor
 * fields, so every field counts in comparisons.
 */
data class SecondKillInfo(
    var lockTimeDays: String?,
    var lockTimeDaysStr: String?,
    var picPath: String,
    var price: String,
    var priceStr: String,
    var preheatTime: String,
    var weekDayStr: String,
    var lockTime: Int,
    var memberPrice: String,
    var memberPriceStr: String,
    var secondKillImgPath: String,
    var startTime: Double,
    var beginTime: Double,
    var endTime: Double,
    var status: String?,
    var activityId: Int?,
    var canKillSecond: Boolean?,
    var canKillSecondStr: String?,
    var statusStr: String?
)
