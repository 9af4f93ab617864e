/*
 * Holds read-only results of a submitted order: its type, amount to pay, id, number and pay
 * result.
 */
package com.quaronor.rancher.bean

data class SubmitBean(
    val orderType: String,
    val needPayMoney: String,
    val id: Int,
    val orderNo: String,
    val payResult: String
)
