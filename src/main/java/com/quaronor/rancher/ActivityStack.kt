/*
 * Tracks activities in a process-wide list in push order, so callers can ask whether the most
 * recently pushed one is a CowConfirmOrderActivity; remove drops only the first matching entry.
 */
package com.quaronor.rancher

import android.app.Activity
import com.quaronor.rancher.activity.CowConfirmOrderActivity

object ActivityStack {

    private val activities = arrayListOf<Activity?>()

    fun push(activity: Activity?){
        activities.add(activity)
    }

    fun isCowConfirmOrderOnTop()=
            if (activities.isEmpty()){
                false
            }else{
                var lastActivity = activities[activities.size - 1]
                lastActivity?.javaClass?.simpleName == CowConfirmOrderActivity::class.java.simpleName
            }

    fun remove(activity: Activity?){
        if (activities.contains(activity)) {
            activities.remove(activity)
        }
    }

}
