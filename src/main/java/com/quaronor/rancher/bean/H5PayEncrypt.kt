/*
 * Carries the sixteen string fields of a payment request, including sign and sign_type, as one
 * data class; every field is nullable, so any of them can be left unset.
 */
package com.quaronor.rancher.bean

data class H5PayEncrypt(
        var accsplit_flag: String?,
        var create_ip: String?,
        var create_time: String?,
        var expire_time: String?,
        var goods_name: String?,
        var mer_key: String?,
        var mer_no: String?,
        var mer_order_no: String?,
        var notify_url: String?,
        var order_amt: String?,
        var pay_extra: String?,
        var product_code: String?,
        var return_url: String?,
        var sign: String?,
        var sign_type: String?,
        var version: String?
)
