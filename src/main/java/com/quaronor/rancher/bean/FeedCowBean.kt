package com.quaronor.rancher.bean

/**
 * description : 养牛的实体类
 */
data class FeedCowBean(
    var projectDetailInfo: ArrayList<FeedTypeData>?,
    var limitDays: ArrayList<LimitDay>?,
    var filter: ArrayList<SubTitles>?,
    var horseList: ArrayList<HorseString>?,
    var pages: Int,
    var count: Int,
    var horseImage: String,
    var bulls: ArrayList<BullsTypeData>?,
    var page: Int
)
