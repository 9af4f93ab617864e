/*
 * Receives Umeng notification callbacks. Some are only logged and others fall through to the SDK
 * defaults, while handleMessage and openUrl pass the message to UmengUtils.handlePush with the
 * context captured at construction rather than the callback's ctx.
 */
package com.quaronor.rancher.utils

import android.content.Context
import android.util.Log
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage

class UmengClickHandler constructor(private val context: Context) : UmengNotificationClickHandler() {

    override fun autoUpdate(ctx: Context?, message: UMessage?) {
        super.autoUpdate(ctx, message)
        // message!! throws NullPointerException if the SDK passes a null message; the two log
        // calls below do the same.
        Log.i("TAG1", "Umeng  autoUpdate：-------->  " + message!!.custom)
    }

    override fun dealWithCustomAction(ctx: Context?, message: UMessage?) {
        super.dealWithCustomAction(ctx, message)
    }

    override fun dismissNotification(ctx: Context?, message: UMessage?) {
        super.dismissNotification(ctx, message)
        Log.i("TAG1", "Umeng dismissNotification：-------->  ${message!!}+")
    }

    override fun handleMessage(ctx: Context?, message: UMessage?) {
        super.handleMessage(ctx, message)
        // The default handling runs first, then the custom payload is routed.
        UmengUtils.handlePush(context, message)
        Log.i("TAG1", "Umeng  handleMessage：-------->  " + message!!.custom)
    }


    override fun launchApp(ctx: Context?, message: UMessage?) {
        super.launchApp(ctx, message)
    }

    override fun openActivity(ctx: Context?, message: UMessage?) {
        super.openActivity(ctx, message)
    }

    override fun openUrl(ctx: Context?, message: UMessage?) {
        // super is not called, so handlePush routing replaces the SDK's default URL opening.
        Log.i("TAG1", "UmengUtils openUrl=" +message)
        UmengUtils.handlePush(context, message)
    }
}
