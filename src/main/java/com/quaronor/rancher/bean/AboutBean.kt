/*
 * Serializable holder pairing each label text with its value, plus a list of icon entries.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

/**
 * Java serialization also needs every PageData.Bean in icons to be serializable, or writing fails.
 */
data class AboutBean(

    //电话
     var lable_tel_value:String,
     var lable_tel:String,
    //营业时间
     var lable_time:String,
     var lable_time_value:String,
    var icons:ArrayList<com.quaronor.rancher.bean.PageData.Bean>
) : Serializable
