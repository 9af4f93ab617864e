/*
 * Holds three read-only strings for a tab: an icon, an unselected icon and a text id.
 */
package com.quaronor.rancher.bean

data class TabBean(
    val iconId: String,
    val unIconId: String,
    val textId: String
)
