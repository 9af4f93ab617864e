package com.quaronor.rancher

import android.content.Context
import android.util.Log
import com.quaronor.rancher.utils.AppUtils
import com.coloros.mcssdk.PushService
import unnamed.lo
import unnamed.lp
import unnamed.lr

class OppoMsgReceiver: PushService() {

    /**
     * Of the three overloads, only the one taking lo opens a URL; the others only call super or
     * log.
     */
    override fun a(context: Context?, commandMessage: lp) {
        super.a(context, commandMessage)

    }

    override fun a(context: Context?, message: lo?) {
        super.a(context, message)
        val content = message!!.a()
        Log.i("TAG1", "Oppo content2=   $content")
        if (content.length > 0) {
            content?.also {
                AppUtils.openBeanUrl(context!!, content)
            }
        }
    }

    override fun a(context: Context?, unntMessage: lr?) {
        // super receives the application context rather than the one passed in; a null context
        // throws here.
        super.a(context!!.applicationContext, unntMessage)
        val content = unntMessage!!.a()
        Log.i("TAG1", "Oppo content3=   $content")

    }


}
