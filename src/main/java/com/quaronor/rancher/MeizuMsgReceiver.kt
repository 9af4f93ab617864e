/*
 * Handles Meizu push callbacks: registration, subscription and status callbacks do nothing,
 * arrival only defers to the base class, and a click opens the message content through
 * AppUtils.openBeanUrl.
 */
package com.quaronor.rancher

import android.content.Context
import com.quaronor.rancher.utils.AppUtils
import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus

class MeizuMsgReceiver : MzPushMessageReceiver() {
    override fun onRegister(context: Context, pushid: String) {}

    override fun onUnRegister(context: Context, success: Boolean) {}

    override fun onPushStatus(context: Context, pushSwitchStatus: PushSwitchStatus) {}
    override fun onRegisterStatus(context: Context, registerStatus: RegisterStatus) {}
    override fun onUnRegisterStatus(context: Context, unRegisterStatus: UnRegisterStatus) {}
    override fun onSubTagsStatus(context: Context, subTagsStatus: SubTagsStatus) {}
    override fun onSubAliasStatus(context: Context, subAliasStatus: SubAliasStatus) {}
    override fun onNotificationArrived(context: Context?, mzPushMessage: MzPushMessage?) {
        super.onNotificationArrived(context, mzPushMessage)
    }

    override fun onNotificationClicked(context: Context?, mzPushMessage: MzPushMessage?) {
        super.onNotificationClicked(context, mzPushMessage)
        // Both the message and the context are forced non-null, so a null from the SDK throws
        // here; empty content is skipped and nothing is opened. The base class handler runs before
        // this check.
        if (mzPushMessage!!.content.isNotEmpty()) AppUtils.openBeanUrl(context!!, mzPushMessage.content)
    }
}
