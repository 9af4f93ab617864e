/*
 * Wraps LinearLayoutManager's layout pass so that one kind of failure is logged rather than
 * thrown.
 */
package com.quaronor.rancher.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log

/**
 * A vertical LinearLayoutManager for lists whose data is replaced while a layout pass is pending:
 * RecyclerView's "Inconsistency detected" IndexOutOfBoundsException is logged instead of crashing.
 */
class WrapContentLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e("WrapContentLLM", "layout after a data change", e)
        }
    }
}
