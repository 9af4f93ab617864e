/*
 * Holds a help picture, link and key, all three required non-null strings.
 */
package com.quaronor.rancher.bean

data class HelpVo(
        var helpPic: String,
        var helpUrl: String,
        var helpKey : String
)
