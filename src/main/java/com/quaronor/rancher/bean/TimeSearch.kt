/*
 * Wraps a single non-null code string, so two instances are equal exactly when their codes match.
 */
package com.quaronor.rancher.bean

data class TimeSearch(var code: String) {
}
