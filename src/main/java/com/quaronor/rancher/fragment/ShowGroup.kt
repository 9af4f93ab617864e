/*
 * Holds one ViewGroup and sets it visible whenever a handler or view queue runs it.
 */
package com.quaronor.rancher.fragment

import android.view.View
import android.view.ViewGroup

/**
 * Runnable, so it can be posted to run later; it only shows the group.
 */
internal class ShowGroup(private val group: ViewGroup) : Runnable {
    override fun run() {
        group.visibility = View.VISIBLE
    }
}
