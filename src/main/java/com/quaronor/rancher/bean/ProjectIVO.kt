/*
 * Holds the text, image paths, numeric flags and nested lists that describe one project, as one
 * mutable record. Kotlin generates equals, hashCode, toString and copy from every constructor
 * field.
 */
package com.quaronor.rancher.bean

/**
 * No field has a default, so every value must be passed when the object is built. Only the fields
 * typed with a question mark may be null. Generated equality compares bullsEarNumber by array
 * reference, not by its contents.
 */
data class ProjectIVO(
    var videoPicUrl: String,
    var videoUrl: String,
    var extraDescription: String,
    var title: String,
    //项目小图标Uri
    var littleImagePath: String?,
    var allowSale: String,
//    项目信息--标题
    var projectInfoTitle: String,
//    项目信息--数量
    var bullsQuantityLabel: String,
    var bullsQuantityStr: String,
//    项目信息--公牛性别
    var bullsSexLabel: String,
    var bullsSexStr: String,
//    项目信息--公牛耳标号
    var bullsEarNumberLabel: String,
    var bullsEarNumber: Array<String>?,
//    项目信息--承包方
    var chengbaoImg: String,
//    公牛详情标题
    var bullsInfoTitle: String,
    //    内部详情Uri
    var innerDetailPath: String?,
//    项目不能购买提示
    var noBuyMsg: String,
//    项目剩余积分
    var residuePointStr: String,
//    项目类型标签
    var projectTypeTag: String?,
//    按钮文字
    var buttonText: String,
//    项目期限--说明
    var limitDaysLabel: String,
//    项目期限--时间
    var limitDaysStr: String,
//    项目年华收益
    var annualizedStr: String,
//    项目利息--说明
    var intersetLabel: String?,
//    项目利息--金额
    var intersetStr: String,
//    项目类型
    var projectType:Int?,
//    是否是新人项目
    var noob:Int?,
    var bullsIVOList: ArrayList<BullsIVOList>?,
    var projectPictures: ArrayList<Banners>?
)
