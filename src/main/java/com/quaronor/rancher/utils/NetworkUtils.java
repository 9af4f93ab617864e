/*
 * Answers connectivity questions from ConnectivityManager's active network: whether it is Wi-Fi
 * for a given context, and whether any network is available, using the application instance as the
 * context.
 */
package com.quaronor.rancher.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quaronor.rancher.App;

public class NetworkUtils {

    public static Boolean isWifi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both count as not Wi-Fi, returning boxed
        // false rather than null.
        if (connManager == null) {
            return false;
        }
        NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
        if (mNetworkInfo == null) {
            return false;
        }
        return mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 网络是否可用
     */

    public static boolean isNetworkAvailable(){
        // getActiveNetwork returns null when there is no manager or no active network, and that
        // gives false.
        NetworkInfo info = NetworkUtils.getActiveNetwork(App.Companion.getInstance());
        return info != null && info.isAvailable();
    }
    /**
     * 获取活动网络信息
     *
     * @param context 上下文
     * @return NetworkInfo
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return null;
        }
        return connManager.getActiveNetworkInfo();
    }
}
