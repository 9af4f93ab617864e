/*
 * Holds one home section with a title, a sort value, an ExperienceCow and a list of HomeCowType
 * groups; every field may be null.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

data class HomeCow(
    var title: String?,
    var sort: Int?,
    var experience:ExperienceCow?,
    var list: ArrayList<HomeCowType>?)
