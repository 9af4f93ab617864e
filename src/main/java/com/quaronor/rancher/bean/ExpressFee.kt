/*
 * Pairs a distribution value with its express fee, as text and as a number.
 */
package com.quaronor.rancher.bean

data class ExpressFee(val distribution: String,
                         val expressFeeStr: String,
                         val expressFee: Double)
