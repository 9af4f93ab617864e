/*
 * Groups a nullable sort number with a nullable mutable ArrayList of Banners, so both need null
 * checks.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

data class XiaBanner(
    var sort: Int?,
    var data: ArrayList<Banners>?

)
