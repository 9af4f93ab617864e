/*
 * Holds one result page: a nullable coupon list, order states, and page and count numbers.
 */
package com.quaronor.rancher.bean

data class MyRedPacketList(
    val rateCoupon: ArrayList<MyRedPacketBean>?,
    val orderState: ArrayList<OrderState>,
    val pages: Int,
    val count: Int,
    val page: Int
)
