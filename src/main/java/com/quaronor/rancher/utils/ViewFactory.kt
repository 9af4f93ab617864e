/*
 * Creates a single indicator view for a horizontal LinearLayout: 10dp wide and 3dp tall, with the
 * highlighted drawable for position 0 and the gray rectangle for every other position.
 */
package com.quaronor.rancher.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R

class ViewFactory {

    companion object {

        fun createIndicatorView(context: Context, pos: Int): View {
            val indicator = TextView(context)
            val params = LinearLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT
            )
            // setMargins takes raw pixels, unlike the width and height below, which are converted
            // from dp.
            params.setMargins(5, 0, 0, 0)
            params.height = AppUtils.dpToPx(context,3F)
            params.width = AppUtils.dpToPx(context,10F)
            indicator.apply {
                setBackgroundResource(
                    if (pos == 0)
                        R.drawable.shape_app_color_regtangle
                    else
                        R.drawable.shape_gray_rectangle2
                )
                layoutParams = params
            }
            return indicator
        }
    }
}
