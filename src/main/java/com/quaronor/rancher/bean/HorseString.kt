/*
 * Wraps a single horseString value, which can be changed and may be null.
 */
package com.quaronor.rancher.bean

data class HorseString(var horseString:String?)
