// Stand-in for Umeng analytics' MobclickAgent (not served here): the calls App and BaseActivity make.
// Sessions are counted on this machine only; nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private static long sessionContinueMillis = 30000;
    private static long lastPause;
    private static int sessions;
    private static Context resumed;

    public static void setSessionContinueMillis(long millis) {
        sessionContinueMillis = millis;
    }

    /** A resume later than sessionContinueMillis after the last pause starts a new session. */
    public static void onResume(Context context) {
        long now = System.currentTimeMillis();
        if (sessions == 0 || now - lastPause > sessionContinueMillis) sessions++;
        resumed = context;
    }

    public static void onPause(Context context) {
        if (resumed == context) resumed = null;
        lastPause = System.currentTimeMillis();
    }
}
