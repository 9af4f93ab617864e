/*
 * Handles Huawei push callbacks. Opening a notification or tapping its button cancels that
 * notification by id. Any pushMsg text in the event extras goes to the shared push handler.
 * Pass-through messages and tokens are only logged.
 */
package com.quaronor.rancher;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.quaronor.rancher.utils.AppUtils;
import com.huawei.hms.support.api.push.PushReceiver;

public class HuaweiMsgReceiver  extends PushReceiver {
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        if(Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            Log.i("TAG1","收到华为通知栏消息点击事件,notifyId:" + notifyId);
            // An id of 0 means the extras carried no pushNotifyId, so nothing is cancelled.
            if(0 != notifyId) {
                NotificationManager manager = (NotificationManager)context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
        }
        // Read for every event type, not just clicks; null or empty content is not forwarded.
        String content = extras.getString("pushMsg");
        Log.i("TAG1", "收到华为PUSH通知栏消息,消息内容为:" + content);
        if (content != null && !content.isEmpty()){
            AppUtils.Companion.handlePushMessage(context,content);
        }
        super.onEvent(context, event, extras);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle mBundle) {
        try {
            String content = new String(msg, "UTF-8");
            Log.i("TAG1", "收到华为PUSH透传消息,消息内容为:" + content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // False is returned whether or not decoding succeeds, and a decoding error is only
        // printed.
        return false;
    }



    @Override
    public void onToken(Context context, String token, Bundle extras) {
        super.onToken(context, token, extras);
        String belongId = extras.getString("belongId");
        Log.i("TAG1","belongId:" + belongId);
        Log.i("TAG",  "华为 Token:" + token);
    }
}
