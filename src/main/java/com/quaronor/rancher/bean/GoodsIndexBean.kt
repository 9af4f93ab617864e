/*
 * Groups banners, two Icons lists, GoodsBean loves and secondKillInfo; only icons, activity_icons
 * and loves accept null.
 */
package com.quaronor.rancher.bean

import java.util.ArrayList

data class GoodsIndexBean(
        var banners: ArrayList<Banners>,
        var icons: ArrayList<Icons>?,
        var activity_icons: ArrayList<Icons>?,
        var loves: ArrayList<GoodsBean>?,
        var loveStr: String,
        var secondKillInfo: SecondKillInfo
)
