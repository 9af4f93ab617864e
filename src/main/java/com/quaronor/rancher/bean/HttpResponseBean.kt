/*
 * Holds a response's code, message, errorCode and errorMsg strings and its BaseBean payload; no
 * field accepts null.
 */
package com.quaronor.rancher.bean

data class HttpResponseBean(
    var code: String, var message: String, var errorCode: String, var errorMsg: String,
    var response: BaseBean)
