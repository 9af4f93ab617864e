/*
 * Groups thirteen nullable String properties into one data class with generated equality, copy and
 * toString.
 */
package com.quaronor.rancher.bean

/**
 * Amounts, day counts and dates are all kept as unparsed text, and any of them may be null.
 */
data class LabelObject(
        var safeNumber: String?,
        var rateStr: String?,
        var annualized: String?,
        var unitPrice: String?,
        var totalAmount: String?,//总金额
        var manageFee: String?,
        var sumAmount: String?,
        var limitDays: String?,
        var sex: String?,
        var entrustDate: String?,
        var raiseFee: String?,
        var entrustPasture: String?,//委托牧场
        var interestAmount: String?
)
