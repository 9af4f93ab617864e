// Stand-in for Umeng push's UmengNotificationClickHandler (not served here): the callbacks UmengClickHandler
// overrides. PushAgent hands a clicked notification to handleMessage, which opens the app.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    /** A click opens the app, as a notification with no other action does. */
    public void handleMessage(Context context, UMessage message) {
        // Always launches the app whatever the message asks; Umeng picks openUrl, openActivity or
        // dealWithCustomAction by the message's after-open action, and those are empty here.
        launchApp(context, message);
    }

    public void launchApp(Context context, UMessage message) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }

    public void openUrl(Context context, UMessage message) {
    }

    public void openActivity(Context context, UMessage message) {
    }

    public void dealWithCustomAction(Context context, UMessage message) {
    }

    public void autoUpdate(Context context, UMessage message) {
    }

    public void dismissNotification(Context context, UMessage message) {
    }
}
