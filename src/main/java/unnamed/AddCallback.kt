/*
 * Callback carrying an amount as a string.
 */
package unnamed

interface AddCallback {
    fun onAdd(amount: String)
}
