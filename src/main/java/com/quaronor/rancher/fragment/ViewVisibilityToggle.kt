/*
 * Hides the fragment's cowView or shows any other view, then makes a click on the view hide every
 * tab in tabViews.
 */
package com.quaronor.rancher.fragment

import android.view.View

internal class ViewVisibilityToggle(private val view: View, private val fragment: HomeFragment) :
    Runnable {
    override fun run() {
        view.visibility = if (fragment.cowView != null && view == fragment.cowView) View.GONE else View.VISIBLE
        view.setOnClickListener {
            for (tab in fragment.tabViews) {
                tab.visibility = View.GONE
            }
        }
    }
}
