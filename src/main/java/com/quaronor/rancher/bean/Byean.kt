/*
 * Carries order and payment fields as nullable strings, plus a required H5PayEncrypt value.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

/**
 * Java serialization writes h5PayEncrypt too, so that object must also be Serializable.
 */
data class Byean(
    var orderNo: String?,
    var mobile: String?,
    var path: String?,
    var payResult: String?,
    var nolink: String?,
    var url: String?,
    var pay_channel: String?,
    var params: String?,
    var encrypt: String?,
    var returnUrl: String?,
    var h5PayEncrypt: H5PayEncrypt

) : Serializable
