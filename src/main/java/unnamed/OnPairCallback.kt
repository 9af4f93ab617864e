/*
 * Single-method interface, so a Kotlin or Java lambda can implement it.
 */
package unnamed

/**
 * Called by PayCodeDialog's cancel button with an empty first value and the code typed so far.
 */
fun interface OnPairCallback {
    /**
     * Both values arrive as strings; the caller decides what an empty first value means.
     */
    fun onPair(str: String, code: String)
}
