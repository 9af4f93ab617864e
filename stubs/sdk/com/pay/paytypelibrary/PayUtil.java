// Stand-in for the Sand pay type library's PayUtil (not served here; a billing stand-in): CashierPay as
// BasePayActivity and RechargeFragment call it. There is no cashier here and nothing is paid: the activity gets
// onActivityResult(REQUEST_CODE, RESULT_CANCELED, an intent with no "orderInfo") on the main thread, as when the
// user leaves the cashier without choosing. Only a test's own call to setNextOrderInfoForTests may make the next
// result RESULT_OK carrying that OrderInfo (which sends the app on to WeChat or UnionPay, which pay nothing here).
package com.pay.paytypelibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PayUtil {

    public static final int REQUEST_CODE = 100;
    public static final String EXTRA_ORDER_INFO = "orderInfo";

    private static OrderInfo nextOrderInfo;

    /** Tests only: the OrderInfo the next CashierPay hands back (once). */
    public static synchronized void setNextOrderInfoForTests(OrderInfo orderInfo) {
        nextOrderInfo = orderInfo;
    }

    /**
     * json is never read; the Sand library builds the cashier's order from it. The result is
     * posted straight to the activity's onActivityResult, so a null activity gets no result at
     * all.
     */
    public static void CashierPay(final Activity activity, String json) {
        if (activity == null) return;
        OrderInfo orderInfo;
        synchronized (PayUtil.class) {
            orderInfo = nextOrderInfo;
            nextOrderInfo = null;
        }
        final Intent data = new Intent();
        if (orderInfo != null) data.putExtra(EXTRA_ORDER_INFO, orderInfo);
        final int resultCode = orderInfo != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(activity, REQUEST_CODE, resultCode, data);
            }
        });
    }

    /** Calls the activity's (protected) onActivityResult, as the system does when a started page returns. */
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
