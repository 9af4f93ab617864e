/*
 * Same two-string shape as OnPairCallback but a separate type, so a lambda converts to either one.
 */
package unnamed

/**
 * Called by PayCodeDialog's ok button with an empty first value and the code typed.
 */
fun interface OnPairResultListener {
    fun onPair(str: String, code: String)
}
