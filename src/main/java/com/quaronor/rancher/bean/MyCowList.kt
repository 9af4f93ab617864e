/*
 * Holds one page of MyCowBean items, whose list may be null, with paging counts and order states.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

data class MyCowList(val list:ArrayList<MyCowBean>?, val pages: Int,
                     val count: Int, val page: Int,
                     val orderState: ArrayList<OrderState>
)
