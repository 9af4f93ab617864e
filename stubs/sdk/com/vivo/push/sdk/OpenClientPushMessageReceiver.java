// Stand-in for Vivo push's OpenClientPushMessageReceiver (not served here): the base VivoMsgReceiver extends.
// A broadcast with ACTION carries the payload in extras; EXTRA_TYPE picks the callback: TYPE_NOTIFICATION_CLICKED
// hands over an UPSNotificationMessage whose params are the strings in the Bundle EXTRA_PARAMS (empty when
// absent), TYPE_REG_ID the id in EXTRA_REG_ID.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vivo.push.model.UPSNotificationMessage;

import java.util.HashMap;
import java.util.Map;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.vivo.push.sdk.MESSAGE";

    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_NOTIFICATION_CLICKED = "notification_clicked";
    public static final String TYPE_REG_ID = "reg_id";

    public static final String EXTRA_PARAMS = "params";
    public static final String EXTRA_REG_ID = "reg_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (TYPE_NOTIFICATION_CLICKED.equals(type)) {
            Map<String, String> params = new HashMap<>();
            Bundle bundle = intent.getBundleExtra(EXTRA_PARAMS);
            if (bundle != null) {
                for (String key : bundle.keySet()) params.put(key, bundle.getString(key));
            }
            onNotificationMessageClicked(context, new UPSNotificationMessage(params));
        } else if (TYPE_REG_ID.equals(type)) {
            onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
        }
    }

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage message);

    public abstract void onReceiveRegId(Context context, String regId);
}
