/*
 * Sets up Umeng push and turns a push message's custom JSON into navigation. initUmeng configures
 * the SDK, registers UmengRegisterCallback and installs UmengClickHandler, and that handler's
 * callbacks call handlePush. handlePush parses the payload into YmBean, routes key through
 * UrlRouter and opens url in WebviewActivity, and a payload that has both fields does both.
 */
package com.quaronor.rancher.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.quaronor.rancher.UrlRouter
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.bean.YmBean
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import service.UmReceive

object UmengUtils {

    fun initUmeng(context: Context) {
        UMConfigure.init(
            context,
            "YOUR_UMENG_APP_KEY",
            "Umeng",
            UMConfigure.DEVICE_TYPE_PHONE,
            "YOUR_UMENG_MESSAGE_SECRET"
        )

        val pushAgent = PushAgent.getInstance(context)
        // Notifications also show while the app is in the foreground, and at most 10 stay
        // displayed.
        pushAgent.setNotificaitonOnForeground(true)
        pushAgent.displayNotificationNumber = 10
        pushAgent.register(UmengRegisterCallback(context))
        pushAgent.notificationClickHandler = UmengClickHandler(context)
        val mIntentReceiver = UmReceive()
        val mIntentFilter = IntentFilter()
        context.registerReceiver(mIntentReceiver, mIntentFilter)
    }

    fun handlePush(context: Context, message: UMessage?) {
        val umBean: YmBean? =
            GsonUtils.fromJson<YmBean>(message!!.custom, YmBean::class.java)
        // A blank or missing key skips routing; the url check below is independent.
        if (umBean?.key != null && umBean.key!!.length > 0) {
            var bridgeUrl = AppUtils.handleUrlWithTag(umBean.key!!, "#")
            // getBridgeUrl()!! throws NullPointerException when no bridge URL is available.
            UrlRouter.route(context, AppUtils.getBridgeUrl()!!, bridgeUrl,"")
        }
        if (umBean?.url != null && umBean.url!!.length > 0) { //原生跳转html界面
            var webUrl: String = umBean.url!!
            val token = AppUtils.tokenFor(webUrl) // only the app's own pages get the user's token
            val tokenParam =
                if (webUrl.contains("?")) "&token=" else "?token="
            webUrl += "$tokenParam$token" + "&appVersion=" + AppInfo.getVersionName()
            val intent = Intent(context, WebviewActivity::class.java)
            intent.putExtra(WebviewActivity.urlKey, webUrl) // the page to load (param1 would be a pending URL, loaded only on back)
            // Starting an activity from a non-Activity context requires NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

}
