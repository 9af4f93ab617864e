/*
 * Holds one flat, mutable record of notice text, banner and icon lists, second counts, agreement
 * texts and nested objects, with no logic of its own.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

/**
 * Non-null types such as bootup_banner, notice, updateDetails and tabicons must be given at
 * construction; the rest may be null. Java serialization of an instance needs every nested type to
 * be Serializable too, or it throws NotSerializableException. Since every property is a var,
 * equals and hashCode follow current values.
 */
data class HomeData(
    var noticeHtml : String?,
    var isForceLogin : Boolean?,
    var bootup_banner: Bootup_banner,
    var bootup_banner_show: String?,
    var lable_foot : String?,
    var notice_icon : String?,
    var lable_class : String?,
    var update : String?,
    var lable_day : String?,
    var lable_more : String?,
    var icons : ArrayList<Icons>?,
    var banners : ArrayList<Banners>?,
    var active_banners : ArrayList<Banners>?,
    var active_banners_second : Int,
    var noticeText : String?,
    var noticeTitle : String?,
    var data_source : String?,
    var lable_anz : String?,
    var register_assure : String?,
    var notice_second: Int,
    var register_agree_url : String?,
    var register_agree_text : String?,
    var auth_assure : String?,
    var pwd_assure : String?,
    var pay_pwd_assure : String?,
    var banner_second: Int,
    var notice: NoticeData,
    var updateDetails: UpdateDetails,
    var tabicons: ArrayList<Tabicons>,
    var noticesRoll : ArrayList<NoticesRoll>?,
    var bulls_show: Boolean,
    var bind_card_url: String?,
    var url: String?,
    var bind_card_lable:String?,
    var project: HomeCow?,
    var newUserProject : ExperienceCow?,
    var experienceProject : ExperienceCow?,
    var goods : HomeGoods?,
    var xia_banner : XiaBanner?,
    var video: VideoData?
) :  Serializable
