/*
 * A Serializable data class of nine mutable fields: three non-null Ints (sex, noob and
 * totalAmount) and six strings that all accept null.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class Project (
    var littleImagePath: String?,
    var earNumber: String?,
    var sex: Int,
    var limitDayStr: String?,
    var noob: Int,
    var id: String?,
    var annualizedStr: String?,
    var title: String?,
    var totalAmount: Int

) : Serializable
