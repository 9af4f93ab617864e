/*
 * Carries out one payment for the map it receives and returns a code and message to the activity
 * that started it. With isFromSdk it asks the server for payment at once; otherwise it first
 * checks that "paytype" is supported and its client installed. The server's payInfo then goes to
 * the Alipay SDK on a worker thread, to WebViewActivity, or to an external app by URI. Outcomes
 * return either through showResult's OK button or, after a web or external payment, through a
 * dialog where the user confirms success or failure.
 */
package com.evvinia.unifypay.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.evvinia.unifypay.sdk.R;
import com.evvinia.unifypay.sdk.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ResultCallback;
import unnamed.PayApi;
import unnamed.PayResult;
import unnamed.PayTypeInfo;

public class PaymentActivity extends Activity {

    private RelativeLayout loadingLayout;
    private RelativeLayout dialogLayout;
    private TextView titleView;
    private TextView contentView;
    private TextView negativeButton;
    private TextView positiveButton;

    private HashMap<String, String> payment;
    private AsyncTask loadTask;

    /**
     * Only results for this request code reopen the confirmation dialog in onActivityResult.
     */
    private final int WEB_VIEW_REQUEST_CODE = 2010;
    /**
     * Set right after an external app is started, so the next onResume knows to show the
     * confirmation dialog.
     */
    private boolean launchedExternal = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    String resultStatus = result.get("resultStatus");
                    String memo = result.get("memo");
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 支付宝支付成功
                        finishWithResult(10000, memo, true);
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        // 用户取消支付操作
                        showResult(10003, memo, true);
                    } else {
                        // Any other status is reported as 10005 with Alipay's memo. All three
                        // outcomes carry finish=true, so PayTypeActivity closes as well; success
                        // returns immediately, while the other two wait for OK.
                        showResult(10005, memo, true);
                    }
                    break;
                }
            }
        }
    };

    private void startPayRequest() {
        // Unlike PayTypeActivity, this sends the entire payment map, including the chosen paytype.
        loadTask = PayApi.requestPayTypes(PaymentActivity.this, payment, new ResultCallback<PayTypeInfo>() {

            @Override
            public void onFailure(int code, String message) {
                showResult(code, message, false);
            }

            @Override
            public void onSuccess(PayTypeInfo data) {
                boolean support = false;
                List<PayTypeInfo.PayType> payTypes = data.getPayTypes();
                // A match sets support and either returns or breaks, so the flag is true after the
                // loop only when the code was found. For example, with types [A, B] and paytype B,
                // A leaves it false, then B sets it true and starts the payment.
                for (PayTypeInfo.PayType payType : payTypes) {
                    if (payType.getCode().equals(payment.get("paytype"))) {
                        support = true;
                        if ("1".equals(payType.getIsCheck())
                                && !AppUtils.isAppInstalled(PaymentActivity.this, payType.getPkgName())) {
                            // finish=false, so after OK the user is back on PayTypeActivity to
                            // choose again.
                            showResult(10002, "未安装支付渠道客户端", false);
                            return;
                        }
                        startPayment();
                        break;
                    }
                    support = false;
                }
                if (!support) {
                    showResult(10007, "不支持的支付方式", false);
                }
            }
        });
    }

    /**
     * Shows the dialog with only an OK button whose listener replaces the one from bindButtons, so
     * OK returns this code instead of success. The finish flag decides whether PayTypeActivity
     * closes too.
     */
    private void showResult(int code, String message, boolean finish) {
        final Intent intent = new Intent();
        intent.putExtra("code", code);
        intent.putExtra("message", message);
        intent.putExtra("finish", finish);

        dialogLayout.setVisibility(View.VISIBLE);
        contentView.setText(message);
        negativeButton.setVisibility(View.GONE);
        positiveButton.setText("确定");
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PaymentActivity.this.setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    private void startPayment() {
        // Both callbacks hide the loading layout, which also lets the back button work again.
        loadTask = PayApi.requestPay(payment, new ResultCallback<PayResult>() {

            @Override
            public void onFailure(int code, String message) {
                loadingLayout.setVisibility(View.GONE);
                showResult(code, message, false);
            }

            @Override
            public void onSuccess(PayResult data) {
                loadingLayout.setVisibility(View.GONE);
                // Only code "0000" counts as success; anything else shows the server's message
                // under 10005 with finish=false.
                if (!"0000".equals(data.getCode())) {
                    loadingLayout.setVisibility(View.GONE);
                    showResult(10005, data.getMessage(), false);
                } else {
                    String currentPayType = payment.get("paytype");
                    final String payInfo = data.getPayInfo();
                    if ("alipay".equals(currentPayType)) {
                        // payV2 returns only once the Alipay flow ends, so it runs on a new thread
                        // and hands its result map to handler as what=1.
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PaymentActivity.this);
                                Map<String, String> result = alipay.payV2(payInfo, true);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                handler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else {
                        if (payInfo.startsWith("http") || payInfo.trim().contains("<html")) {
                            Intent intent = new Intent(PaymentActivity.this, WebViewActivity.class);
                            intent.putExtra("WEB_VIEW_TITLE", "");
                            intent.putExtra("WEB_VIEW_URL", payInfo);
                            intent.putExtra("PAY_TYPE", currentPayType);
                            startActivityForResult(intent, WEB_VIEW_REQUEST_CODE);
                        } else {
                            Uri uri = Uri.parse(payInfo);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // If no installed app can handle the URI, the error is reported with
                            // finish=true, so PayTypeActivity closes as well.
                            if (AppUtils.canOpenIntent(PaymentActivity.this, intent)) {
                                startActivity(intent);
                                launchedExternal = true;
                            } else {
                                showResult(10002, "未安装支付渠道客户端", true);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the result at once without showing the dialog.
     */
    private void finishWithResult(int code, String message, boolean finish) {
        Intent intent = new Intent();
        intent.putExtra("code", code);
        intent.putExtra("message", message);
        intent.putExtra("finish", finish);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * These listeners serve the confirmation dialog shown after a web or external payment:
     * negative reports 10005, positive reports 10001. showResult later replaces the positive
     * listener and hides the negative button.
     */
    private void bindButtons() {

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(10005, "支付失败", true);
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(10001, "支付成功", true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WEB_VIEW_REQUEST_CODE) {
            // Any result from WebViewActivity, whatever its resultCode, shows the dialog so the
            // user confirms the outcome.
            dialogLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading layout is visible. Otherwise the activity finishes
        // without setResult, so PayTypeActivity receives RESULT_CANCELED and stays open.
        if (loadingLayout.getVisibility() == View.GONE) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        dialogLayout = (RelativeLayout) findViewById(R.id.rl_dialog);
        titleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.tv_content);
        negativeButton = (TextView) findViewById(R.id.tv_negative);
        positiveButton = (TextView) findViewById(R.id.tv_positive);
        bindButtons();
        // Must be read before startPayment or startPayRequest, since both read it.
        payment = (HashMap<String, String>) getIntent().getSerializableExtra("payment");
        loadingLayout.setVisibility(View.VISIBLE);
        boolean isFromSdk = getIntent().getBooleanExtra("isFromSdk", false);
        if (isFromSdk) {
            startPayment();
        } else {
            startPayRequest();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppUtils.PAY_RESULT_ACTION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate and on return from Alipay. The flag limits the
        // dialog to a return from the external app, and resetting it shows the dialog only once.
        if (launchedExternal) {
            launchedExternal = false;
            dialogLayout.setVisibility(View.VISIBLE);
        }
    }
}
