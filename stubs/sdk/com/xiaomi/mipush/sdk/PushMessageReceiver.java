// Stand-in for Xiaomi push's PushMessageReceiver (not served here): the base MiMsgReceiver extends. A broadcast
// with ACTION carries the payload in extras; EXTRA_TYPE picks the callback, and the extras become the
// MiPushMessage (EXTRA_CONTENT) or MiPushCommandMessage (EXTRA_COMMAND, EXTRA_COMMAND_ARGUMENTS as a string
// ArrayList, EXTRA_RESULT_CODE as a long, EXTRA_REASON, EXTRA_CATEGORY) handed to it.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.xiaomi.mipush.sdk.MESSAGE";

    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_PASS_THROUGH = "pass_through";
    public static final String TYPE_NOTIFICATION_ARRIVED = "notification_arrived";
    public static final String TYPE_NOTIFICATION_CLICKED = "notification_clicked";
    public static final String TYPE_REGISTER_RESULT = "register_result";
    public static final String TYPE_COMMAND_RESULT = "command_result";
    public static final String TYPE_REQUIRE_PERMISSIONS = "require_permissions";

    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_COMMAND_ARGUMENTS = "command_arguments";
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_PERMISSIONS = "permissions";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlike the Xiaomi SDK, which passes the intent to its message-handling service and
        // invokes these callbacks from there, this stub calls them inside onReceive, chosen by the
        // EXTRA_TYPE string; an absent or unknown type reaches no callback.
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (TYPE_PASS_THROUGH.equals(type)) {
            onReceivePassThroughMessage(context, message(intent));
        } else if (TYPE_NOTIFICATION_ARRIVED.equals(type)) {
            onNotificationMessageArrived(context, message(intent));
        } else if (TYPE_NOTIFICATION_CLICKED.equals(type)) {
            onNotificationMessageClicked(context, message(intent));
        } else if (TYPE_REGISTER_RESULT.equals(type)) {
            onReceiveRegisterResult(context, command(intent));
        } else if (TYPE_COMMAND_RESULT.equals(type)) {
            onCommandResult(context, command(intent));
        } else if (TYPE_REQUIRE_PERMISSIONS.equals(type)) {
            onRequirePermissions(context, intent.getStringArrayExtra(EXTRA_PERMISSIONS));
        }
    }

    private static MiPushMessage message(Intent intent) {
        return new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT));
    }

    private static MiPushCommandMessage command(Intent intent) {
        return new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
                intent.getStringArrayListExtra(EXTRA_COMMAND_ARGUMENTS),
                intent.getLongExtra(EXTRA_RESULT_CODE, -1L),
                intent.getStringExtra(EXTRA_REASON),
                intent.getStringExtra(EXTRA_CATEGORY));
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onRequirePermissions(Context context, String[] permissions) {
    }
}
