/*
 * Seven String properties in one data class; unlike LabelObject, none of them may be null.
 */
package com.quaronor.rancher.bean

data class LabelObject1(
        var annualized: String,
        var amount: String,
        var orderNo: String,
        var limitDays: String,
        var interestStr: String,
        var tips: String,
        var status: String

)
