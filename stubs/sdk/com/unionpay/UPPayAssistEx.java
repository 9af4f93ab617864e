// Stand-in for UnionPay's UPPayAssistEx (not served here; a billing stand-in): startPay as BasePayActivity and
// PayActivity call it. There is no UnionPay here, so nothing is paid: when the context is an Activity, it gets
// onActivityResult(REQUEST_CODE, RESULT_CANCELED, data) on the main thread with data's EXTRA_PAY_RESULT "cancel".
// Only a test's own call to setNextPayResultForTests may make the next result another value.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UPPayAssistEx {

    public static final int REQUEST_CODE = 10;
    public static final String EXTRA_PAY_RESULT = "pay_result";
    public static final String RESULT_CANCEL = "cancel";

    private static String nextPayResult;

    /** Tests only: the pay_result the next startPay delivers (once); "success" comes with RESULT_OK. */
    public static synchronized void setNextPayResultForTests(String payResult) {
        nextPayResult = payResult;
    }

    public static void startPay(Context context, String spId, String sysProvider, String tradeNo, String mode) {
        if (!(context instanceof Activity)) return;
        final Activity activity = (Activity) context;
        String payResult;
        synchronized (UPPayAssistEx.class) {
            payResult = nextPayResult != null ? nextPayResult : RESULT_CANCEL;
            nextPayResult = null;
        }
        final Intent data = new Intent().putExtra(EXTRA_PAY_RESULT, payResult);
        final int resultCode = "success".equals(payResult) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // Android calls onActivityResult just before onResume when a started activity returns;
        // this stub starts nothing, so the result is posted while the caller stays resumed, with
        // no onPause or onResume around it.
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
