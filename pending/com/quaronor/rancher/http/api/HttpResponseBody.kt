package com.quaronor.rancher.http.api

import unnamed.JsonKey

class HttpResponseBody<T> {

    /**
     * code 状态
     */
    @JsonKey(value = "code")
    var code: String? = null

    /**
     * 错误信息
     */
    @JsonKey(value = "msg")
    var errorMessage: String? = null

    /**
     * 返回数据
     */
    @JsonKey(value = "data")
    var response: T? = null

    fun isSuccess() = successCode == code


    companion object{
        /**
         * 请求成功的状态码
         */
        private var successCode = "1"
    }
}
