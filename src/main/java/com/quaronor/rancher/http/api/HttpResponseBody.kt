/*
 * Generic envelope that Gson fills from a JSON response with code, msg and data fields; isSuccess
 * is true only when code equals the string "1", and is false for a null code.
 */
package com.quaronor.rancher.http.api

import com.google.gson.annotations.SerializedName

class HttpResponseBody<T> {

    /**
     * code 状态
     */
    @SerializedName(value = "code")
    var code: String? = null

    /**
     * 错误信息
     */
    @SerializedName(value = "msg")
    var errorMessage: String? = null

    /**
     * 返回数据
     */
    @SerializedName(value = "data")
    var response: T? = null

    fun isSuccess() = successCode == code


    companion object{
        /**
         * 请求成功的状态码
         */
        private var successCode = "1"
    }
}
