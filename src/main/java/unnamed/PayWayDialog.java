/*
 * The constructor binds the adapter to the list and calls bindChannel. bindChannel fills the
 * labels, sets the balance and credit boxes, resets the pay-way selection and calls
 * computeAmounts. Checking a box reruns computeAmounts. Tapping a row either routes away or calls
 * select. The pay button passes getSelectedCode and getSelectedName on to the callback.
 * reloadPaymentChannels swaps payChannel for the server's fresh copy and binds it again.
 * selectedPosition, balancePay, creditPay and payMoney are the shared state that the getters read.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.quaronor.rancher.R;
import com.quaronor.rancher.UrlRouter;
import com.quaronor.rancher.adapter.PayWayadapter;
import com.quaronor.rancher.bean.PayChannel;
import com.quaronor.rancher.bean.PayWay;
import com.quaronor.rancher.http.api.HttpUtil;
import com.quaronor.rancher.utils.AppUtils;
import com.quaronor.rancher.utils.SimpleObserver;
import com.quaronor.rancher.utils.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The pay-way picker: lists the channel's pay ways, lets the user take balance (and credit, when the
 * channel offers any) off the amount, and hands the chosen way to the PayCallback. The dialog stays
 * open after onPay; callers dismiss it. Amount texts are plain numbers ("12.50"), the way the
 * server sends balanceAmount/creditAmount back; the checked states are "true"/"false".
 */
public class PayWayDialog extends BaseDialog {

    /**
     * bankCardId receives the selected way's code and bankCardName its name; both are empty when
     * nothing is selected.
     */
    public interface PayCallback {
        void onPay(String bankCardId, String bankCardName);
    }

    /**
     * Fired only from the cancel listener, so a plain dismiss() never calls it.
     */
    public interface CloseListener {
        void onClose();
    }

    /**
     * Not final: reloadPaymentChannels replaces it with the server's fresh channel.
     */
    private PayChannel payChannel;
    private PayCallback payCallback;
    private CloseListener closeListener;
    private final PayWayadapter adapter;
    private final RecyclerView recyclerView;
    /**
     * Index into the adapter's data. -1 means nothing is selected; adapter.getItem then returns
     * null and the getters fall back to empty or null.
     */
    private int selectedPosition = -1;
    /**
     * Starts empty. computeAmounts overwrites it with the card share, and setPayMoney can replace
     * it.
     */
    private String payMoney = "";
    /**
     * The amounts taken from balance and credit, kept so that the amount-text getters report the
     * same numbers the labels show.
     */
    private double balancePay;
    private double creditPay;

    public PayWayDialog(Context context, PayChannel payChannel) {
        super(context);
        this.payChannel = payChannel;
        recyclerView = findViewById(R.id.rv_pay_way);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new PayWayadapter(R.layout.item_pay_way_layout);
        adapter.bindToRecyclerView(recyclerView);
        bindChannel();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_pay_way_layout;
    }

    @Override
    public void initViews() {
        Window window = getWindow();
        if (window != null) {
            // Full width and content height, pinned to the bottom edge as a sheet.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls cancel() rather than dismiss(), so the cancel listener below fires and
                // closeListener hears of it.
                cancel();
            }
        });
        // Back, outside taps and the close button all end up here.
        setOnCancelListener(dialog -> {
            if (closeListener != null) closeListener.onClose();
        });
        ((CheckBox) findViewById(R.id.cb_balance)).setOnCheckedChangeListener((buttonView, isChecked) -> computeAmounts());
        ((CheckBox) findViewById(R.id.cb_credit)).setOnCheckedChangeListener((buttonView, isChecked) -> computeAmounts());
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter a, View view, int position) {
                // getItem returns null for a position outside the data.
                PayWay way = adapter.getItem(position);
                if (way == null) return;
                // A way that can't be used here (allow 0, or the "key" row) leads where its jumpKey
                // routes, e.g. to binding a card; reloadPaymentChannels picks the new card up.
                if ("key".equals(way.getCode()) || (way.getAllow() != null && way.getAllow() == 0)) {
                    // A null jumpKey is routed as an empty key.
                    String key = way.getJumpKey() == null ? "" : way.getJumpKey();
                    // The web page opens only when the router did not handle the key and a jump
                    // URL exists. Either way the row is not selected.
                    if (!UrlRouter.Companion.route(getContext(), key, "", "") && !TextUtils.isEmpty(way.getJumpUrl())) {
                        AppUtils.Companion.openWebview(getContext(), way.getJumpUrl(), "", "");
                    }
                    return;
                }
                select(position);
            }
        });
        findViewById(R.id.tv_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current selection even when none is made; the empty code is left for
                // the callback to handle.
                if (payCallback != null) payCallback.onPay(getSelectedCode(), getSelectedName());
            }
        });
    }

    /** Shows the channel: amounts, balance/credit rows and the pay ways, with the way the server chose selected. */
    private void bindChannel() {
        ((TextView) findViewById(R.id.tv_need_pay_label)).setText(payChannel.getNeedPayMoneyLabel());
        ((TextView) findViewById(R.id.tv_need_pay_money)).setText("¥" + payChannel.getNeedPayMoneyString());
        ((TextView) findViewById(R.id.tv_balance_label)).setText(payChannel.getAvailableMoneyLabel());
        CheckBox balance = findViewById(R.id.cb_balance);
        // The server's auto flag counts when it is "true" or "1". Anything else, null included,
        // leaves the box unchecked.
        boolean autoBalance = "true".equals(payChannel.isAutoUseBalance()) || "1".equals(payChannel.isAutoUseBalance());
        // Setting the checked state fires the change listener if it is already attached, which
        // reruns computeAmounts; bindChannel calls computeAmounts at the end anyway.
        balance.setChecked(autoBalance && payChannel.getAvailableMoney() > 0);
        // An existing order (fixed) is paid as it stands: its balance share can't be changed here.
        balance.setEnabled(!payChannel.getFixed() && payChannel.getAvailableMoney() > 0);
        TextView unusable = findViewById(R.id.tv_unusable_balance_tip);
        unusable.setText(payChannel.getUnusableBalanceTip());
        unusable.setVisibility(TextUtils.isEmpty(payChannel.getUnusableBalanceTip()) ? View.GONE : View.VISIBLE);
        // The credit row is hidden entirely when there is no credit, while the balance row always
        // stays visible.
        findViewById(R.id.ll_credit).setVisibility(payChannel.getAvailableCreditMoney() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_credit_label)).setText(payChannel.getAvailableCreditMoneyLabel());
        CheckBox credit = findViewById(R.id.cb_credit);
        boolean autoCredit = "true".equals(payChannel.isAutoUseCredit()) || "1".equals(payChannel.isAutoUseCredit());
        credit.setChecked(autoCredit && payChannel.getAvailableCreditMoney() > 0);
        // Like balance, credit is locked for a fixed order and disabled when none is available.
        credit.setEnabled(!payChannel.getFixed() && payChannel.getAvailableCreditMoney() > 0);
        ((TextView) findViewById(R.id.tv_bank_pay_label)).setText(payChannel.getBankPayMoneLabel());

        // The adapter's own list is edited in place, so the notifyDataSetChanged call below is
        // what redraws it.
        List<PayWay> ways = adapter.getData();
        ways.clear();
        if (payChannel.getChannel() != null) ways.addAll(payChannel.getChannel());
        // Reset before the scan, so a rebind after a reload never keeps an index into the old
        // list.
        selectedPosition = -1;
        for (int i = 0; i < ways.size(); i++) {
            PayWay way = ways.get(i);
            // The first allowed row marked chosen wins; every later row that isn't coded "key" is
            // cleared to "0". For example, two rows with choose 1 and allow 1 select index 0 and
            // clear the second. A chosen row with allow 0 is cleared too.
            if ("1".equals(way.getChoose()) && (way.getAllow() == null || way.getAllow() != 0) && selectedPosition < 0) {
                selectedPosition = i;
            } else if (!"key".equals(way.getCode())) {
                way.setChoose("0");
            }
        }
        adapter.notifyDataSetChanged();
        // The amounts are computed last, once both boxes have their final state.
        computeAmounts();
    }

    private void select(int position) {
        List<PayWay> ways = adapter.getData();
        for (int i = 0; i < ways.size(); i++) {
            // Rows coded "key" are never marked, so their flag is left as it is. The click handler
            // routes such rows away before it ever calls here.
            if (!"key".equals(ways.get(i).getCode())) ways.get(i).setChoose(i == position ? "1" : "0");
        }
        selectedPosition = position;
        adapter.notifyDataSetChanged();
    }

    /** Balance first, then credit, each up to what is still due; the card pays the rest. */
    private void computeAmounts() {
        // Worked example: need 100, balance 30, credit 50, both checked. balancePay is 30,
        // creditPay is min(50, 70) = 50, and the card pays 20. With a balance of 150, balancePay
        // is 100, creditPay is min(50, 0) = 0, and the card pays 0.
        double need = payChannel.getNeedPayMoney();
        balancePay = ((CheckBox) findViewById(R.id.cb_balance)).isChecked() ? Math.min(payChannel.getAvailableMoney(), need) : 0;
        creditPay = ((CheckBox) findViewById(R.id.cb_credit)).isChecked() ? Math.min(payChannel.getAvailableCreditMoney(), need - balancePay) : 0;
        // Clamped at zero, so the card share never shows below zero.
        double bankPay = Math.max(0, need - balancePay - creditPay);
        ((TextView) findViewById(R.id.tv_balance_money)).setText("¥" + money(balancePay));
        ((TextView) findViewById(R.id.tv_credit_money)).setText("¥" + money(creditPay));
        ((TextView) findViewById(R.id.tv_bank_pay_money)).setText("¥" + money(bankPay));
        // payMoney follows the card share every time a box changes, overwriting any value set
        // through setPayMoney.
        payMoney = money(bankPay);
    }

    private static String money(double value) {
        // Locale.US keeps a dot as the decimal point and two decimals whatever the device locale;
        // for example, 12.5 becomes "12.50".
        return String.format(Locale.US, "%.2f", value);
    }

    /** Asks the server again for this order's channel (e.g. after a card was bound) and shows it. */
    public void reloadPaymentChannels() {
        // Captured so that the request fields and the fields copied back come from the channel
        // shown at call time.
        final PayChannel old = payChannel;
        HashMap<String, String> map = new HashMap<>();
        put(map, "orderType", old.getPayType());
        // An existing order is looked up by its number alone; otherwise the cart's parameters
        // describe it.
        if (!TextUtils.isEmpty(old.getOrderNo())) {
            put(map, "orderNo", old.getOrderNo());
        } else {
            put(map, "hongbaoId", old.getHongbaoId());
            put(map, "couponId", old.getJuanId());
            put(map, "otherIds", old.getGoosId());
            put(map, "nums", old.getNum());
            put(map, "addressId", old.getAddressId());
            put(map, "point", old.getPoint());
            put(map, "pinAmount", old.getPinAmount());
        }
        // On success the fresh channel replaces payChannel, and bindChannel resets the selection
        // and both boxes from it, so choices the user made before the reload are not carried over.
        HttpUtil.getData("assets/getPaymentChannel", map, PayChannel.class).subscribe(new SimpleObserver<PayChannel>() {
            @Override
            public void onNext(PayChannel fresh) {
                // The order fields the caller copied onto the channel are kept.
                fresh.setPayType(old.getPayType());
                fresh.setHongbaoId(old.getHongbaoId());
                fresh.setJuanId(old.getJuanId());
                fresh.setGoosId(old.getGoosId());
                fresh.setOrderNo(old.getOrderNo());
                fresh.setNum(old.getNum());
                // cowType is copied back even though it is not sent in the request.
                fresh.setCowType(old.getCowType());
                fresh.setPoint(old.getPoint());
                fresh.setPinAmount(old.getPinAmount());
                fresh.setAddressId(old.getAddressId());
                payChannel = fresh;
                bindChannel();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the dialog keeps showing the channel it already has.
                ToastUtil.showToast(getContext(), e.getMessage());
            }
        });
    }

    private static void put(HashMap<String, String> map, String key, String value) {
        // Empty or null values are left out of the request rather than sent blank.
        if (!TextUtils.isEmpty(value)) map.put(key, value);
    }

    public PayCallback getPayCallback() {
        return payCallback;
    }

    public void setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
    }

    public CloseListener getCloseListener() {
        return closeListener;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /** The selected way's code ("" when none is selected); onPay passes it as bankCardId. */
    public String getSelectedCode() {
        // With selectedPosition at -1, getItem returns null, which maps to the empty string.
        PayWay way = adapter.getItem(selectedPosition);
        return way == null || way.getCode() == null ? "" : way.getCode();
    }

    public String getSelectedName() {
        PayWay way = adapter.getItem(selectedPosition);
        return way == null || way.getName() == null ? "" : way.getName();
    }

    /** The selected way's icon as shown in its row, or null when nothing is selected or drawn yet. */
    public Bitmap getBitmap() {
        // Reads the icon from the bound row view. If that row has no view holder, because it is
        // off screen or not yet laid out, no view is found and null is returned.
        View view = adapter.getViewByPosition(selectedPosition, R.id.iv_pay_icon);
        if (!(view instanceof ImageView)) return null;
        Drawable drawable = ((ImageView) view).getDrawable();
        if (drawable == null) return null;
        // A BitmapDrawable's own bitmap is returned as is; it is the same bitmap the view draws.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // Drawables with no intrinsic size report -1. Clamping to 1 keeps createBitmap from
        // getting a zero or negative size.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The amount the code dialog shows: what the card pays, as computed here, until a caller sets the
     * order's own amount after submitting it.
     */
    public String getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(String payMoney) {
        this.payMoney = payMoney;
    }

    public String getBalanceChecked() {
        // Read live from the box and returned as "true" or "false" by String.valueOf.
        return String.valueOf(((CheckBox) findViewById(R.id.cb_balance)).isChecked());
    }

    public String getBalanceAmountText() {
        // Formatted the same way as the label; for example, 30.0 gives "30.00".
        return money(balancePay);
    }

    public String getCreditChecked() {
        return String.valueOf(((CheckBox) findViewById(R.id.cb_credit)).isChecked());
    }

    public String getCreditAmountText() {
        return money(creditPay);
    }

    /** Off while an order is being submitted, so a second tap can't submit it twice. */
    public void setPayEnabled(boolean enabled) {
        // Only the pay button is disabled; the rows and boxes still respond.
        findViewById(R.id.tv_pay).setEnabled(enabled);
    }

    public void setTip(boolean show, String tip) {
        // The tip text is set even when the view is hidden.
        TextView view = findViewById(R.id.tv_tip);
        view.setText(tip);
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
