/*
 * Lets a plain View.OnClickListener handle taps on a span of text.
 */
package unnamed

import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable stretch of text that hands the tap to the given listener.
 */
class LinkClickSpan(private val listener: View.OnClickListener) : ClickableSpan() {
    override fun onClick(widget: View) {
        // The widget passed on is the view that holds the span.
        listener.onClick(widget)
    }
}
