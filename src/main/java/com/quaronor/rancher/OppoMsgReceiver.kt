/*
 * Receives OPPO push messages through three processMessage overloads, each calling the base class
 * first; app messages with non-empty content are opened through AppUtils.openBeanUrl, and data
 * messages are only logged.
 */
package com.quaronor.rancher

import android.content.Context
import android.util.Log
import com.quaronor.rancher.utils.AppUtils
import com.coloros.mcssdk.PushService
import com.coloros.mcssdk.mode.AppMessage
import com.coloros.mcssdk.mode.CommandMessage
import com.coloros.mcssdk.mode.SptDataMessage

class OppoMsgReceiver: PushService() {

    /**
     * Of the three overloads, only the one taking AppMessage opens a URL; the others only call super or
     * log.
     */
    override fun processMessage(context: Context?, commandMessage: CommandMessage) {
        super.processMessage(context, commandMessage)

    }

    override fun processMessage(context: Context?, message: AppMessage?) {
        super.processMessage(context, message)
        val content = message!!.content
        Log.i("TAG1", "Oppo content2=   $content")
        // message is forced non-null, so a null message throws before the length check; empty
        // content opens nothing.
        if (content.length > 0) {
            content?.also {
                AppUtils.openBeanUrl(context!!, content)
            }
        }
    }

    override fun processMessage(context: Context?, message: SptDataMessage?) {
        // Hands the application context to the base class; a null context throws here.
        super.processMessage(context!!.applicationContext, message)
        val content = message!!.content
        Log.i("TAG1", "Oppo content3=   $content")

    }


}
