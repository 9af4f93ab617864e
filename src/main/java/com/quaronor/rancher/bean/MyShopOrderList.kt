/*
 * One page of orders: page counters, a nullable order list, and a read-only order-state list.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

data class MyShopOrderList (
       var pages: Int,
       var page: Int,
       var count: Int,
       var isForbidComment :String?,
       var list :ArrayList<MyShopOrder>?,
        val orderState :ArrayList<OrderState>
)
