/*
 * Holds three nullable fields plus title, the only field that rejects null.
 */
package com.quaronor.rancher.bean

data class InterceptBlock (
    var intercept : Boolean?,
    var msg : String?,
    var key : String?,
    var title : String
)
