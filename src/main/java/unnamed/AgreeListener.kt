/*
 * One callback with no arguments and no result.
 */
package unnamed

/**
 * Called by TencentAgreeDialog once the user has agreed to the privacy terms.
 */
interface AgreeListener {
    fun onAgree()
}
