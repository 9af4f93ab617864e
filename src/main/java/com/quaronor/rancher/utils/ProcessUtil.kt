/*
 * Returns true only when the running process list has an entry with this process's pid under the
 * application's main process name; a secondary process of the app, which runs under a different
 * name, gets false.
 */
package com.quaronor.rancher.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

class ProcessUtil {
    companion object {
        fun isMainProcess(context: Context): Boolean {

            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processInfos = am.runningAppProcesses
            val mainProcessName = context.applicationInfo.processName

            val myPid = Process.myPid()
            for (info in processInfos) {
                if (info.pid == myPid && mainProcessName == info.processName) {
                    return true
                }
            }
            return false
        }
    }

}
