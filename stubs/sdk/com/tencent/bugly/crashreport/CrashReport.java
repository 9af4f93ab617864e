// Stand-in for Bugly's CrashReport: initCrashReport as App calls it. The served crashreport 4.1.9.3 does run
// under Robolectric, but its init at once uploads to Bugly's server (android.bugly.qq.com), which must not
// happen here. This one only logs an uncaught exception on this machine and hands it on to the previous handler.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, final boolean isDebug) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Native crashes and ANRs, which Bugly also reports, are not caught here.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e("CrashReport", "crash in " + thread.getName(), error);
                if (previous != null) previous.uncaughtException(thread, error);
            }
        });
        if (isDebug) Log.i("CrashReport", "initCrashReport appId=" + appId);
    }
}
