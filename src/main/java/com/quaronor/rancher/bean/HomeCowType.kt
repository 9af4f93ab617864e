/*
 * Groups FeedDatas items under a title and bulls_type; topPicture is the only field with a
 * default, so callers may leave it out.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

data class HomeCowType(
    var title: String?,
    var bulls_type: Int?,
    var topPicture:String?="",
    var data:ArrayList<FeedDatas>?
)
