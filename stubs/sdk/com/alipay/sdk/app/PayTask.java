// Stand-in for Alipay's PayTask (not served here; a billing stand-in): payV2 as PaymentActivity calls it.
// There is no Alipay here, so nothing is paid: payV2 answers the user-cancelled result (resultStatus "6001").
// Only a test's own call to setNextResultStatusForTests may make the next answer another status.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public static final String STATUS_CANCELLED = "6001";

    private static String nextResultStatus;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Tests only: the resultStatus the next payV2 answers (once). */
    public static synchronized void setNextResultStatusForTests(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    /**
     * Ignores orderInfo, showLoading and the activity and answers at once; Alipay's payV2 blocks
     * until its payment screens close.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status;
        synchronized (PayTask.class) {
            status = nextResultStatus != null ? nextResultStatus : STATUS_CANCELLED;
            nextResultStatus = null;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", STATUS_CANCELLED.equals(status) ? "支付未完成" : "");
        return result;
    }
}
