/*
 * Holds four mutable strings: a code with its message, and an error code with its message.
 */
package com.quaronor.rancher.bean

data class CommonBean(
    var code: String,
    var message:String,
    var errorCode: String,
    var errorMsg: String
) {

}
