/*
 * Base for fragments that start a recharge through server endpoints and pass the results to
 * abstract callbacks. submitRecharge posts the order and routes on the returned pay_channel. The
 * three sand_syt_* channels store payResult and open the cashier with the encrypt JSON, sand_syt
 * stores returnUrl and launches SandPayLauncher, and any other channel opens a web view for a
 * non-empty url or otherwise calls onRechargeResult. loadPayChannels and rechargeByFuiou fetch
 * channel data and Fuiou data and hide the loading dialog on every response. The URL stored for
 * sand_syt is opened later, when an alipay PayEvent arrives.
 */
package com.quaronor.rancher.base.baseFragment

import android.text.TextUtils
import android.view.View
import com.quaronor.rancher.bean.Byean
import com.quaronor.rancher.bean.PayBean
import com.quaronor.rancher.bean.PayChannel
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.LogUtils
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.pay.paytypelibrary.PayUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import pay.PayEvent
import unnamed.PayState
import unnamed.PayWayDialog
import unnamed.SandPayLauncher
import java.util.HashMap

abstract class RechargeFragment : BaseFragment() {
    /**
     * Set only through setPayUrl in the sand_syt branch. It starts empty, which TextUtils.isEmpty
     * treats the same as null, so EventCall does nothing until a URL is stored.
     */
    private var payUrl: String? = ""

    /**
     * This cache is separate from BaseFragment's private one, and this class's overrides of
     * findCachedView and clearViewCache use only this one.
     */
    private var viewCache: HashMap<Int, View?>? = null
    lateinit var orderType: String
    lateinit var payWayDialog: PayWayDialog

    abstract fun onRechargeResult(result: Byean)

    abstract fun onFuiouRechargeResult(payBean: PayBean)

    abstract fun onPayChannelLoaded(payChannel: PayChannel)

    /**
     * The caller must show the loading dialog first, because both callbacks dismiss it. The
     * orderType argument is only sent to the server and does not set the orderType property.
     */
    fun submitRecharge(orderNo: String, orderType: String, bankId: String, tag: String) {
        val params = hashMapOf(
            "orderNo" to orderNo,
            "orderType" to orderType,
            "bankCardId" to bankId
        )
        val observer = HttpUtil.postData("assets/toRecharge", params, Byean::class.java)
        observer
            .subscribe(object : SimpleObserver<Byean>() {
                override fun onNext(t: Byean) {
                    dismissLoadingDialog()
                    // Example: with pay_channel "sand_syt_al", payPending becomes true, pendingUrl
                    // and the "payResult" pref get payResult, and the cashier opens. An unknown
                    // value such as "bank" goes to the else branch.
                    when (t.pay_channel) {
                        "sand_syt_ysf" -> {
                            // payResult is kept both in PayState (read by the PayActivity host on
                            // return) and under "payResult" in AppPrefs.
                            PayState.pendingUrl = t.payResult
                            AppPrefs.getInstance().putString("payResult",t.payResult)
                            t.encrypt?.let {
                                // JSONObject throws JSONException if encrypt is not JSON object
                                // text. A null encrypt skips the cashier, while payResult is still
                                // stored.
                                val jsonObj = JSONObject(it)
                                PayUtil.CashierPay(activity, jsonObj.toString())
                            }
                        }
                        "sand_syt_al" -> {
                            // Only this branch sets payPending, while the other two sand_syt_*
                            // branches set only pendingUrl.
                            PayState.payPending = true
                            PayState.pendingUrl = t.payResult
                            AppPrefs.getInstance().putString("payResult",t.payResult)
                            t.encrypt?.let {
                                val jsonObj = JSONObject(it)
                                PayUtil.CashierPay(activity, jsonObj.toString())
                            }
                        }
                        "sand_syt_wx" -> {
                            PayState.pendingUrl = t.payResult
                            AppPrefs.getInstance().putString("payResult",t.payResult)
                            t.encrypt?.let {
                                val jsonObj = JSONObject(it)
                                PayUtil.CashierPay(activity, jsonObj.toString())
                            }
                        }
                        "sand_syt" -> {
                            // returnUrl is not opened here; EventCall opens it once an alipay
                            // PayEvent arrives.
                            setPayUrl(t.returnUrl)
                            SandPayLauncher.launch(activity, t.encrypt)
                        }
                        else -> t.url?.let {
                            if (it.isNotEmpty())
                                AppUtils.openWebviewWithExtras(activity!!, it, orderNo, t.payResult!!, tag,t.nolink!!)
                            else {
                                onRechargeResult(t)
                            }
                        } ?: onRechargeResult(t)
                    }
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    // A null message reaches showError as the text "null" through toString.
                    showError(e.message.toString())
                    ToastUtil.showToast(activity!!, e.message)
                }
            })
    }

    fun loadPayChannels(maps: HashMap<String, String>) {
        showLoadingDialog("")
        // The channel data goes only to onPayChannelLoaded, and a failure only shows a toast.
        HttpUtil.getData("assets/getPaymentChannel", maps, PayChannel::class.java)
            .subscribe(object : SimpleObserver<PayChannel>() {
                override fun onNext(t: PayChannel) {
                    dismissLoadingDialog()
                    onPayChannelLoaded(t)
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(activity!!, e.message)
                }
            })
    }

    abstract fun showError(message: String)

    fun setPayUrl(url: String?) {
        payUrl = url
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            val root = this.view ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    fun rechargeByFuiou(maps: HashMap<String, String>) {
        showLoadingDialog("")
        HttpUtil.postData("assets/recharge/fuiou", maps, PayBean::class.java)
            .subscribe(object : SimpleObserver<PayBean>() {
                override fun onNext(t: PayBean) {
                    dismissLoadingDialog()
                    onFuiouRechargeResult(t)
                    // The AppPrefs entry under keyS is blanked only on success, after the subclass
                    // callback has run.
                    AppPrefs.getInstance().putString(AppPrefs.keyS, "")
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(activity!!, e.message.toString())
                }
            })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun EventCall(event: PayEvent) {
        // Nothing happens unless the event type is exactly "alipay" and a payUrl has been stored.
        // While the fragment is detached, context is null and the page is skipped. tag!! requires
        // the fragment to have a tag.
        if ("alipay" == event.type) {
            if (!TextUtils.isEmpty(payUrl)) {
                LogUtils.show("Jump_For_Alipay_url = $payUrl")
                context?.let { AppUtils.openWebviewDirect(it, payUrl!!, tag!!) }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
