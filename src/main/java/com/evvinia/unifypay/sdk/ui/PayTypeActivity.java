/*
 * Shows the order amount and number from the payment map, asks the server which payment types the
 * merchant accepts, and lists them as radio buttons. Picking a type enables the pay button. The
 * button checks that any required client app (and, for alipay, its SDK) is present, writes the
 * choice as "paytype" and starts PaymentActivity. PaymentActivity's result is handed back to the
 * caller only when it carries finish=true; backing out instead reports code 10003.
 */
package com.evvinia.unifypay.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evvinia.unifypay.sdk.R;
import com.evvinia.unifypay.sdk.AppUtils;

import java.util.HashMap;
import java.util.List;

import unnamed.ResultCallback;
import unnamed.PayApi;
import unnamed.PayTypeInfo;

public class PayTypeActivity extends Activity {

    private LoadingDialog loadingDialog;
    private Context context;
    private Toolbar toolbar;
    private TextView merchantView;
    private TextView amountView;
    private TextView codeView;
    private RadioGroup payTypeGroup;
    private Button payButton;
    /**
     * Kept so onDestroy can cancel the type lookup if the screen closes before the server answers.
     */
    private AsyncTask loadTask;

    /**
     * The map from the launching intent. "paytype" is added to it later and the whole map is
     * forwarded to PaymentActivity.
     */
    private HashMap<String, String> payment;

    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        merchantView = (TextView) findViewById(R.id.tv_merchant);
        amountView = (TextView) findViewById(R.id.tv_amount);
        codeView = (TextView) findViewById(R.id.tv_code);
        payTypeGroup = (RadioGroup) findViewById(R.id.rg_type);
        payButton = (Button) findViewById(R.id.btn_pay);
        toolbar.setNavigationIcon(R.mipmap.ic_cancel);
        toolbar.setTitle("示例支付平台");

        // Must be read before the text updates and loadPayTypes below, which all take values from
        // it. "trxamt" goes through AppUtils.formatAmount for both the amount view and the button
        // label.
        payment = (HashMap<String, String>) getIntent().getSerializableExtra("payment");
        amountView.setText(String.format(getString(R.string.yuan_symbol), AppUtils.formatAmount(payment.get("trxamt"))));
        codeView.setText(payment.get("reqsn"));
        payButton.setText(String.format(getString(R.string.pay_btn), AppUtils.formatAmount(payment.get("trxamt"))));
        loadPayTypes();
    }

    /**
     * 向服务器请求可以使用的支付方式
     */
    private void loadPayTypes() {
        loadingDialog.show();
        // Only cusid and appid are sent for this lookup; the full map is sent to the server later
        // from PaymentActivity.
        HashMap<String, String> data = new HashMap<String, String>(2);
        data.put("cusid", payment.get("cusid"));
        data.put("appid", payment.get("appid"));
        loadTask = PayApi.requestPayTypes(this, data, new ResultCallback<PayTypeInfo>() {
            @Override
            public void onFailure(int code, String message) {
                loadingDialog.dismiss();
                // On failure no radio buttons are added, so nothing can be checked and the pay
                // button is never enabled.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(PayTypeInfo data) {
                loadingDialog.dismiss();
                merchantView.setText(data.getCusName());
                String type;
                List<PayTypeInfo.PayType> payTypes = data.getPayTypes();
                int size = payTypes.size();
                for (int i = 0; i < size; i++) {
                    PayTypeInfo.PayType payType = payTypes.get(i);
                    type = payType.getCode();
                    RadioButton radioButton = new RadioButton(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dividerHeight);
                    radioButton.setLayoutParams(layoutParams);

                    int padding16 = getResources().getDimensionPixelSize(R.dimen.padding16);
                    radioButton.setPadding(padding16, padding16, padding16, padding16);
                    radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    radioButton.setTextColor(ContextCompat.getColor(context, R.color.textDark));
                    radioButton.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    radioButton.setText(payType.getCodeName());
                    radioButton.setButtonDrawable(null);
                    // The list index becomes the view id, so getCheckedRadioButtonId later returns
                    // this index and findViewById on the group finds this button.
                    radioButton.setId(i);

                    // Every code starts with the generic logo, and each if compares against one
                    // literal, so at most one override applies. For example, code "alipay" gets
                    // pay_zhifubao, and an unlisted code keeps pay_normal.
                    int logo = R.mipmap.pay_normal;
                    if ("alipay".equals(type)) {
                        logo = R.mipmap.pay_zhifubao;
                    }
                    if ("0104".equals(type)) {
                        logo = R.mipmap.pay_boc;
                    }
                    if ("0308".equals(type)) {
                        logo = R.mipmap.pay_cmb;
                    }
                    if ("0102".equals(type)) {
                        logo = R.mipmap.pay_icbc;
                    }
                    if ("0105".equals(type)) {
                        logo = R.mipmap.pay_ccb;
                    }

                    Drawable left = ContextCompat.getDrawable(context, logo);
                    // setCompoundDrawables draws with the drawable's bounds, so they are set to
                    // the intrinsic size here; otherwise the icons would not show at their natural
                    // size.
                    left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
                    Drawable right = ContextCompat.getDrawable(context, R.drawable.sel_pay_type);
                    right.setBounds(0, 0, right.getIntrinsicWidth(), right.getMinimumHeight());
                    radioButton.setCompoundDrawables(left, null, right, null);
                    radioButton.setCompoundDrawablePadding(padding16);
                    // The PayType rides along as the tag, so the pay click can read its code,
                    // isCheck and pkgName without a separate list.
                    radioButton.setTag(payType);

                    payTypeGroup.addView(radioButton);
                }
            }
        });
    }

    private void bindListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The pay button is enabled only here. That is why the click handler below can
                // assume a button is checked.
                payButton.setEnabled(true);
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int checkedId = payTypeGroup.getCheckedRadioButtonId();
                // Reads back the PayType stored by loadPayTypes on the checked button.
                PayTypeInfo.PayType payType = (PayTypeInfo.PayType) payTypeGroup.findViewById(checkedId).getTag();
                //判断是否安装了相应的客户端
                if ("1".equals(payType.getIsCheck())
                        && !AppUtils.isAppInstalled(PayTypeActivity.this, payType.getPkgName())) {
                    Toast.makeText(PayTypeActivity.this, "请安装" + payType.getCodeName() + "后支付", Toast.LENGTH_LONG).show();
                    return;
                }
                // The alipay route also needs the Alipay SDK classes in the app, because
                // PaymentActivity pays through PayTask for that type.
                String type = payType.getCode();
                if (type.equals("alipay")) {
                    if (!AppUtils.hasAlipaySdk()) {
                        Toast.makeText(context, "请引入支付宝相关依赖", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Writing into the shared map means a second attempt after returning here
                // overwrites the previous choice.
                payment.put("paytype", type);
                Intent intent = new Intent(PayTypeActivity.this, PaymentActivity.class);
                intent.putExtra("payment", payment);
                // isFromSdk makes PaymentActivity request payment at once, skipping its own type
                // lookup, since the checks above were already done.
                intent.putExtra("isFromSdk", true);
                startActivityForResult(intent, 2001);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with finish=true is passed on to the caller. Results with finish=false,
        // or a PaymentActivity closed by back without a result, leave this screen open so another
        // type can be picked.
        if (requestCode == 2001) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getBooleanExtra("finish", false)) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Backing out, including through the toolbar icon, still reports RESULT_OK, so callers
        // tell outcomes apart only by "code".
        Intent intent = new Intent();
        intent.putExtra("code", 10003);
        intent.putExtra("message", "用户取消操作");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_type);
        // Must be set before initViews starts the lookup, because its callbacks build radio
        // buttons and toasts with this context.
        context = this;
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // cancel(true) also interrupts the task's thread if it is already running.
            loadTask.cancel(true);
        }
    }
}
