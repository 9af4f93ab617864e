/*
 * Five nullable properties; show is the only one held as an Int.
 */
package com.quaronor.rancher.bean

data class LableDetail(
        var key: String?,
        var link: String?,
        var pictureUrl: String?,
        var show: Int?,
        var title: String?
)
