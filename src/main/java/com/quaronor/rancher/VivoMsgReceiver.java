/*
 * Passes a tapped vivo notification's custom parameters, turned into a JSON object string, to the
 * shared push handler. Notifications without parameters are ignored, and registration ids are
 * received but not used.
 */
package com.quaronor.rancher;

import android.content.Context;

import com.quaronor.rancher.utils.AppUtils;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import org.json.JSONObject;

public class VivoMsgReceiver extends OpenClientPushMessageReceiver {
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage upsNotificationMessage) {
        if (!upsNotificationMessage.getParams().isEmpty()){
            AppUtils.Companion.handlePushMessage(context,new JSONObject(upsNotificationMessage.getParams()).toString());
        }
    }

    @Override
    public void onReceiveRegId(Context context, String s) {
        
    }
}
