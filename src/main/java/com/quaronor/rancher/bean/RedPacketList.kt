/*
 * A page of RedPacketBean coupons, with the page index, total pages and a count.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

data class RedPacketList(
    val rateCoupon: ArrayList<RedPacketBean>,
    val pages: Int,
    val count: String,
    val page: Int
)
