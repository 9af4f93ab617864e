// Stand-in for Umeng push's PushAgent (not served here): the calls UmengUtils makes. register() makes this
// install's device token (kept in its own preferences) and hands it to the callback on the main thread.
// A broadcast ACTION_NOTIFICATION_CLICK with EXTRA_CUSTOM (the message's custom text) is a tapped notification:
// it goes to the notificationClickHandler. Nothing leaves the machine.
package com.umeng.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

public class PushAgent {

    public static final String ACTION_NOTIFICATION_CLICK = "com.umeng.message.NOTIFICATION_CLICK";
    public static final String EXTRA_CUSTOM = "custom";

    private static PushAgent instance;

    private final Context context;
    private boolean notificationOnForeground = true;
    private int displayNotificationNumber;
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context;
        BroadcastReceiver clicks = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                notificationClickHandler.handleMessage(ctx, new UMessage(intent.getStringExtra(EXTRA_CUSTOM)));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_NOTIFICATION_CLICK);
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(clicks, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(clicks, filter);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent(context.getApplicationContext());
        return instance;
    }

    /**
     * Only stored: this stub shows no notifications, so neither the foreground setting nor the
     * display count has any effect.
     */
    public void setNotificaitonOnForeground(boolean show) {
        notificationOnForeground = show;
    }

    public int getDisplayNotificationNumber() {
        return displayNotificationNumber;
    }

    public void setDisplayNotificationNumber(int number) {
        displayNotificationNumber = number;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    /**
     * Always succeeds with a token made on this device, and onFailure is never called; Umeng's
     * registration goes to its server and can fail.
     */
    public void register(final IUmengRegisterCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("umeng_push_standin", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime());
            prefs.edit().putString("device_token", token).apply();
        }
        final String deviceToken = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(deviceToken);
            }
        });
    }
}
