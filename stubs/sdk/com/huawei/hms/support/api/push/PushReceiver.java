// Stand-in for Huawei push's PushReceiver (not served here): the base HuaweiMsgReceiver extends, with the Event
// type it is handed. A broadcast with ACTION carries the payload in extras; EXTRA_TYPE picks the callback:
// TYPE_EVENT hands over the Event named by EXTRA_EVENT, TYPE_PUSH_MSG the bytes in EXTRA_MSG_DATA, TYPE_TOKEN
// the token in EXTRA_TOKEN. Each callback gets the intent's extras as its Bundle (e.g. "pushMsg", "pushNotifyId",
// "belongId", which HuaweiMsgReceiver reads).
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {

    /**
     * The type-and-extra broadcast format read here belongs to this stub; the HMS SDK dispatches
     * on its own push actions, so its broadcasts would reach no callback here.
     */
    public static final String ACTION = "com.huawei.hms.support.api.push.MESSAGE";

    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_EVENT = "event";
    public static final String TYPE_PUSH_MSG = "push_msg";
    public static final String TYPE_TOKEN = "token";

    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_MSG_DATA = "msg_data";
    public static final String EXTRA_TOKEN = "token";

    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (TYPE_EVENT.equals(type)) {
            onEvent(context, Event.valueOf(intent.getStringExtra(EXTRA_EVENT)), extras);
        } else if (TYPE_PUSH_MSG.equals(type)) {
            onPushMsg(context, intent.getByteArrayExtra(EXTRA_MSG_DATA), extras);
        } else if (TYPE_TOKEN.equals(type)) {
            onToken(context, intent.getStringExtra(EXTRA_TOKEN), extras);
        }
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        return false;
    }

    public void onToken(Context context, String token, Bundle extras) {
    }
}
