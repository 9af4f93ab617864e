/*
 * Static helpers for the payment SDK. They ask the package manager about handling activities and
 * installed packages, probe the classpath for a payment class, and turn gateway amounts into
 * two-decimal strings. They share no state, so call order does not matter.
 */
package com.evvinia.unifypay.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.math.BigDecimal;

/**
 * The unifypay SDK's helpers: which apps and intents this device can handle, and amounts.
 */
public class AppUtils {

    /** The broadcast action a payment result is announced under. */
    public static final String PAY_RESULT_ACTION = "com.evvinia.unifypay.sdk.PAY_RESULT";

    /** True when some activity answers intent as a default (e.g. a browsable link). */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // Only activities that declare the default category count. An empty match list means no
        // app can take the intent as given.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** True when intent resolves to an activity that can be started. */
    public static boolean canOpenIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 requests no extra package data. An unknown package throws
            // NameNotFoundException, and that exception is the only not-installed signal.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when the Alipay SDK (PayTask) is in the app. */
    public static boolean hasAlipaySdk() {
        try {
            // The class is looked up by name, so the SDK compiles without the payment jar and
            // returns false at run time when it is absent.
            Class.forName("com.alipay.sdk.app.PayTask");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The gateway's trxamt is in fen: "1250" becomes "12.50". */
    public static String formatAmount(String amount) {
        // Half-up rounding matters only for fractional fen: "1250.6" moves to 12.506 and becomes
        // "12.51". A non-numeric string throws NumberFormatException.
        return new BigDecimal(amount).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
