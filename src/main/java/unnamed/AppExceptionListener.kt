/*
 * A button-click callback that passes a single int, what.
 */
package unnamed

interface AppExceptionListener {
    fun onButtonClick(what: Int)
}
