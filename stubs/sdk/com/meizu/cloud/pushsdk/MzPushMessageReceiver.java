// Stand-in for Meizu push's MzPushMessageReceiver (not served here): the base MeizuMsgReceiver extends. A broadcast
// with ACTION carries the payload in extras; EXTRA_TYPE picks the callback: register (EXTRA_PUSH_ID), unregister
// (EXTRA_SUCCESS), the five status callbacks, and notification arrived/clicked (EXTRA_CONTENT as the MzPushMessage).
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.meizu.cloud.pushsdk.MESSAGE";

    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_REGISTER = "register";
    public static final String TYPE_UNREGISTER = "unregister";
    public static final String TYPE_PUSH_STATUS = "push_status";
    public static final String TYPE_REGISTER_STATUS = "register_status";
    public static final String TYPE_UNREGISTER_STATUS = "unregister_status";
    public static final String TYPE_SUB_TAGS_STATUS = "sub_tags_status";
    public static final String TYPE_SUB_ALIAS_STATUS = "sub_alias_status";
    public static final String TYPE_NOTIFICATION_ARRIVED = "notification_arrived";
    public static final String TYPE_NOTIFICATION_CLICKED = "notification_clicked";

    public static final String EXTRA_PUSH_ID = "push_id";
    public static final String EXTRA_SUCCESS = "success";
    public static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (TYPE_REGISTER.equals(type)) {
            onRegister(context, intent.getStringExtra(EXTRA_PUSH_ID));
        } else if (TYPE_UNREGISTER.equals(type)) {
            onUnRegister(context, intent.getBooleanExtra(EXTRA_SUCCESS, false));
        } else if (TYPE_PUSH_STATUS.equals(type)) {
            // Each status callback gets an empty object built here, not one read from the intent;
            // in the Meizu SDK the statuses carry a code, a message and the registered values.
            onPushStatus(context, new PushSwitchStatus());
        } else if (TYPE_REGISTER_STATUS.equals(type)) {
            onRegisterStatus(context, new RegisterStatus());
        } else if (TYPE_UNREGISTER_STATUS.equals(type)) {
            onUnRegisterStatus(context, new UnRegisterStatus());
        } else if (TYPE_SUB_TAGS_STATUS.equals(type)) {
            onSubTagsStatus(context, new SubTagsStatus());
        } else if (TYPE_SUB_ALIAS_STATUS.equals(type)) {
            onSubAliasStatus(context, new SubAliasStatus());
        } else if (TYPE_NOTIFICATION_ARRIVED.equals(type)) {
            // Only the content extra is passed on; the Meizu SDK also fills in the title and the
            // self-defined content.
            onNotificationArrived(context, new MzPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        } else if (TYPE_NOTIFICATION_CLICKED.equals(type)) {
            onNotificationClicked(context, new MzPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        }
    }

    public abstract void onRegister(Context context, String pushId);

    public abstract void onUnRegister(Context context, boolean success);

    public abstract void onPushStatus(Context context, PushSwitchStatus status);

    public abstract void onRegisterStatus(Context context, RegisterStatus status);

    public abstract void onUnRegisterStatus(Context context, UnRegisterStatus status);

    public abstract void onSubTagsStatus(Context context, SubTagsStatus status);

    public abstract void onSubAliasStatus(Context context, SubAliasStatus status);

    public void onNotificationArrived(Context context, MzPushMessage message) {
    }

    public void onNotificationClicked(Context context, MzPushMessage message) {
    }
}
