/*
 * Wraps one non-null payResult string and, unlike OrderBean, is not Serializable.
 */
package com.quaronor.rancher.bean

data class PayBean(
    var payResult: String
)
