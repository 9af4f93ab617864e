/*
 * Mutable holder of register and login screen settings: backgrounds, image paths, labels, and
 * agreement text, URL and name.
 */
package com.quaronor.rancher.bean

data class RegistData(
    var registBackground: String,
    var loginBackground: String,
    var closeGerImgPath: String,
    var openGerImgPath: String,
    var registeLable: String,
    var loginLable: String,
    var registerAgreeText: String,
    var registerAgreeUrl: String,
    var registerAssure: String,
    var registerAgreeName: String
)
