/*
 * Holds a non-null message and two non-null Int fields, goodsId and code, and equality compares
 * all three.
 */
package com.quaronor.rancher.bean

data class UpdateStateBean(var message: String, var goodsId: Int, var code: Int) {
}
