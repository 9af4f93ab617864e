/*
 * Names one group of GoodsBean items; title may be null, but data must be a non-null list.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

data class HomeGoodsType(
    var title: String?,
    var data:ArrayList<GoodsBean>
)
