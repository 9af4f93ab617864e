/*
 * Single-method listener that receives the amount as a string, not a number.
 */
package unnamed

interface ReduceCallback {
    fun onReduce(amount: String)
}
