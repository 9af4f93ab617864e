/*
 * Appends one element using transform when one is given, otherwise as a CharSequence or Char,
 * otherwise through toString().
 */
package kotlin.text

internal fun <T> Appendable.appendElement(element: T, transform: ((T) -> CharSequence)?) {
    when {
        transform != null -> append(transform(element))
        element is CharSequence? -> append(element)
        element is Char -> append(element)
        else -> append(element.toString())
    }
}
