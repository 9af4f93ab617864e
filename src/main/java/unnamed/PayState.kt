/*
 * Plain process-wide fields with no synchronization. They start as false, null and zero and last
 * as long as the process.
 */
package unnamed

/**
 * PayActivity's pending payment, kept across screens: the result page to open when the user comes
 * back from a payment app, whether to open it on the very next return, and how many returns were
 * counted so far.
 */
object PayState {
    var payPending = false
    var pendingUrl: String? = null
    var payReturnCount = 0
}
