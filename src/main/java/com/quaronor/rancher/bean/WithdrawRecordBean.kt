/*
 * Wraps a single income string; as a plain class it has no generated equals, copy or toString.
 */
package com.quaronor.rancher.bean

class WithdrawRecordBean(
    var income: String
)
