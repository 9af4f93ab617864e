/*
 * Sets up a view for HomeFragment when run. The tv_task view is hidden, and a click on it either
 * opens the task dialog or applies the task text. Any other view is shown, and a click on it hides
 * the tab views.
 */
package com.quaronor.rancher.fragment

import android.view.View
import android.widget.TextView
import com.quaronor.rancher.R

internal class TaskViewSetup(private val view: View, private val fragment: HomeFragment) :
    Runnable {
    override fun run() {
        view.visibility = View.VISIBLE
        // Matches by id, so the fragment's view must exist when run executes.
        if (view.id == fragment.requireView().findViewById<TextView>(R.id.tv_task).id) {
            view.visibility = View.GONE
            view.setOnClickListener {
                if (fragment.taskDataValue != null) {
                    if (fragment.taskDataValue!!.enableGet!!) {
                        // A zero userMissionId makes the click do nothing, and pageName must then
                        // be non-null.
                        if (fragment.taskDataValue!!.userMissionId != 0) {
                            val pageName = fragment.pageName
                            fragment.showTaskDialog(pageName!!)
                        }
                    } else {
                        fragment.applyText(fragment.taskText)
                    }
                }
            }
        } else {
            view.visibility = View.VISIBLE
            view.setOnClickListener {
                fragment.hideTabViews()
            }
        }
    }
}
