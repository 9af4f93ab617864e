/*
 * Pairs a code with its description, and either may be null.
 */
package com.quaronor.rancher.bean

data class OrderState(var code: String?, var description: String?)
