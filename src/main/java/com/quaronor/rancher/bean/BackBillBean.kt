/*
 * Holds one flat record of nullable, mutable fields, mostly strings, some integers and one nested
 * LabelObject1, with equals, hashCode, toString and copy generated by the data class.
 */
package com.quaronor.rancher.bean

/**
 * No parameter has a default, so every construction must pass all 22 values, even if null; pairs
 * such as limit_days and limitDays are independent fields that nothing keeps in sync.
 */
data class BackBillBean(
    var date : String?,
    var orderNo : String?,
    var capital_amount : String?,
    var investment_id : Int?,
    var type : Int?,
    var title : String?,
    var interestStr : String?,
    var interestAmount : String?,
    var interestAmountStr : String?,
    var status : String?,
    var limit_days : Int?,
    var limitDays : Int?,
    var interest_amount : String?,
    var annualized : String?,
    var add_interest : String?,
    var stage : String?,
    var total_amount : String?,
    var id : String?,
    var has_dividended : Int?,
    var create_date : String?,
    var amountStr : String?,
    var labelObject : LabelObject1?
)
