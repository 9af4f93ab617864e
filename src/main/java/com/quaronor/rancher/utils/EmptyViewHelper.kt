/*
 * Inflates empty_layout with no parent, sets its icon and description text, and returns the
 * detached view, which the caller must add to a parent for it to show.
 */
package com.quaronor.rancher.utils

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.quaronor.rancher.R

object EmptyViewHelper {


    fun createEmptyView(context: Context, iconRes: Int, emptyDes: String): View {
        val view = View.inflate(context, R.layout.empty_layout, null)
        view.findViewById<ImageView>(R.id.iv_empty_icon).setImageResource(iconRes)
        val name = view.findViewById<TextView>(R.id.tv_empty_name)
        name.text = emptyDes

        return view
    }


}
