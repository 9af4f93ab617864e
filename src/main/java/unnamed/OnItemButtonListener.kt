/*
 * Click and long-click callbacks for a view at a given position.
 */
package unnamed

import android.view.View

interface OnItemButtonListener {
    fun onItemButtonClick(view: View, position: Int)

    fun onItemButtonLongClick(view: View, position: Int)
}
