/*
 * Base screen for starting payments, which subclasses extend by implementing four result
 * callbacks. requestRecharge submits an order and then either hands the returned data to a Sand
 * cashier, opens a web page, or calls onRechargeResponse. Other flows fetch payment channels or
 * confirm a Fuiou payment with a verification code. State in the companion object is shared by
 * every instance, and onResume reads it to open a result page once the user comes back from an
 * external payment app. onActivityResult sends results from launched screens on to the WeChat mini
 * program or UnionPay.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.Byean
import com.quaronor.rancher.bean.PayBean
import com.quaronor.rancher.bean.PayChannel
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.LogUtils
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.ActivityStack
import com.pay.paytypelibrary.OrderInfo
import com.pay.paytypelibrary.PayUtil
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.unionpay.UPPayAssistEx
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import pay.PayEvent
import java.util.HashMap

abstract class BasePayActivity : BaseEventActivity() {

    /**
     * Holds a copy of the map last given to loadPaymentChannels, minus four order keys; only this
     * class can assign it.
     */
    var params: HashMap<String, String>? = null
        private set

    /**
     * Set only through setReturnUrl, for example by the sand_syt branch. It is read by the alipay
     * event handler and by a successful 2001 activity result.
     */
    private var returnUrl: String? = ""
    var extraInfo: String? = ""

    /**
     * Both are lateinit: reading one before it is assigned throws
     * UninitializedPropertyAccessException. showVerifyCode assigns sendCodeDialog but only reads
     * payWayDialog.
     */
    lateinit var sendCodeDialog: PayCodeDialog
    lateinit var payWayDialog: PayWayDialog

    /**
     * These are static, so a pending result URL set on one pay screen is seen by whichever
     * BasePayActivity resumes next.
     */
    companion object {
        var pendingUrl: String? = ""
        var payReturnCount = 0
        var payPending = false
    }

    /**
     * Runs on the main thread. It reacts only to events of type "alipay", and only when a return
     * URL has been set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun EventCall(event: PayEvent) {
        if ("alipay" == event.type) {
            if (!TextUtils.isEmpty(returnUrl)) AppUtils.openUrlOrFallback(
                this,
                returnUrl!!,
                extraInfo!!
            )
        }
    }

    //提交订单的回调
    abstract fun onRechargeResponse(byean: Byean);

    /**
     * Called by requestFuiouRecharge with the order number it was given.
     */
    abstract fun onPayBeanResult(payBean: PayBean, id: String);

    /**
     * Called only from requestRecharge's error path, before the toast is shown.
     */
    abstract fun onPayError(message: String);

    /**
     * Receives the successful result of loadPaymentChannels.
     */
    abstract fun onPayChannelResult(payChannel: PayChannel);

    fun requestRecharge(
        orderNo: String,
        orderType: String,
        bankId: String,
        tag: String,
        id: String
    ) {
        val map = HashMap<String, String>()
        map["orderNo"] = orderNo
        map["orderType"] = orderType
        map["bankCardId"] = bankId
        HttpUtil.postData("assets/toRecharge", map, Byean::class.java)
            .subscribe(object : SimpleObserver<Byean>() {
                override fun onNext(byean: Byean) {
                    dismissLoadingDialog()
                    // Each Sand channel returns early, so the url and callback handling below runs
                    // only for other channel values.
                    when (byean.pay_channel) {
                        "sand_syt" -> {
                            setReturnUrl(byean.returnUrl)
                            SandPayLauncher.launch(this@BasePayActivity, byean.encrypt)
                            return
                        }

                        "sand_syt_wx" -> {
                            // The wx and ysf branches do not set payPending, so onResume opens
                            // their result page only on the second resume.
                            pendingUrl = byean.payResult
                            AppPrefs.getInstance().putString("payResult", byean.payResult)
                            byean.encrypt?.let { PayUtil.CashierPay(this@BasePayActivity, JSONObject(it).toString()) }
                            return
                        }

                        "sand_syt_al" -> {
                            // Setting payPending makes the next onResume open the result page at
                            // once, without using the counter.
                            payPending = true
                            pendingUrl = byean.payResult
                            AppPrefs.getInstance().putString("payResult", byean.payResult)
                            byean.encrypt?.let { PayUtil.CashierPay(this@BasePayActivity, JSONObject(it).toString()) }
                            return
                        }

                        "sand_syt_ysf" -> {
                            pendingUrl = byean.payResult
                            AppPrefs.getInstance().putString("payResult", byean.payResult)
                            byean.encrypt?.let { PayUtil.CashierPay(this@BasePayActivity, JSONObject(it).toString()) }
                            return
                        }
                    }
                    // A non-empty url opens a web view. Here payResult and nolink must be
                    // non-null, because !! throws otherwise. With no url, the subclass handles the
                    // response.
                    if (byean.url != null && byean.url!!.length > 0) {
                        AppUtils.openWebviewWithExtras(
                            this@BasePayActivity,
                            byean.url!!,
                            id,
                            byean.payResult!!,
                            tag,
                            byean.nolink!!
                        )
                    } else {
                        onRechargeResponse(byean)
                    }
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    onPayError(e.message.toString())
                    ToastUtil.showToast(this@BasePayActivity, e.message)
                }
            })
    }

    fun requestFuiouRecharge(maps: HashMap<String, String>, orderNo: String) {
        HttpUtil.postData(
            "assets/recharge/fuiou", maps, PayBean::class.java
        ).subscribe(object : SimpleObserver<PayBean>() {
            override fun onFinish() {
                super.onFinish()
                dismissLoadingDialog()
                startActivity(Intent(this@BasePayActivity, PwdLoginActivity::class.java))
            }

            override fun onNext(payBean: PayBean) {
                dismissLoadingDialog()
                onPayBeanResult(payBean, orderNo)
                // Clears the keyS preference only after the subclass has handled a successful
                // result.
                AppPrefs.getInstance().putString(AppPrefs.keyS, "")
            }

            override fun onError(e: Throwable) {
                dismissLoadingDialog()
                ToastUtil.showToast(this@BasePayActivity, e.message.toString())
            }
        })
    }

    /**
     * Needs payWayDialog to be initialised first, because the code dialog copies its bitmap,
     * selected name and amount to pay.
     */
    fun showVerifyCode(tel: String, order: String) {
        runOnUiThread(Runnable {
            sendCodeDialog = PayCodeDialog(
                this,
                payWayDialog.bitmap,
                payWayDialog.selectedName,
                payWayDialog.payMoney,
                tel
            )
            // On confirm, the entered code and the order number are sent with the stored user
            // token and app version to requestFuiouRecharge.
            sendCodeDialog.setConfirmListener(object : OnPairResultListener {
                override fun onPair(str: String, code: String) {
                    val params = HashMap<String, String>()
                    params["token"] = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                    params["client"] = "Android"
                    params["appVersion"] = AppInfo.getVersionName()
                    params["verifyCode"] = code
                    params["payOrderNo"] = order
                    requestFuiouRecharge(params, order)
                }
            })
            // Cancelling closes the payment method dialog as well, not just this code dialog.
            sendCodeDialog.setCancelListener(object : OnPairCallback {
                override fun onPair(str: String, code: String) {
                    payWayDialog.dismiss()
                }
            })
            sendCodeDialog.show()
        })
    }

    //拉起支付的动作
    open fun startWxMiniProgram(mContext: Context?, orderInfo: OrderInfo) {
        val api = WXAPIFactory.createWXAPI(mContext, "WX_APP_ID_PLACEHOLDER")
        api.registerApp("WX_APP_ID_PLACEHOLDER")
        val req = WXLaunchMiniProgram.Req()
        req.userName = orderInfo.ghOriId //拉起的小程序的username
        //拼接参数
        req.path = orderInfo.pathUrl + "?token_id=" + orderInfo.tokenId
        // toInt throws NumberFormatException if the mini program type is not a numeric string.
        req.miniprogramType = orderInfo.getMiniProgramType().toInt()
        api.sendReq(req)
    }

    open fun startUnionPay(mContext: Context?, data: String?) {
        UPPayAssistEx.startPay(mContext, null, null, data, "00");
    }

    fun loadPaymentChannels(maps: HashMap<String, String>) {
        showLoadingDialog("")
        this@BasePayActivity.params = maps
        // The request below sends the full maps, and only the stored copy has otherIds, nums,
        // addressId and orderType removed.
        this@BasePayActivity.params = maps.clone() as HashMap<String, String>
        this@BasePayActivity.params!!.remove("otherIds")
        this@BasePayActivity.params!!.remove("nums")
        this@BasePayActivity.params!!.remove("addressId")
        this@BasePayActivity.params!!.remove("orderType")
        HttpUtil.getData("assets/getPaymentChannel", maps, PayChannel::class.java)
            .subscribe(object : SimpleObserver<PayChannel>() {
                override fun onFinish() {
                    super.onFinish()
                    dismissLoadingDialog()
                    startActivity(Intent(this@BasePayActivity, PwdLoginActivity::class.java))
                }

                override fun onNext(payChannel: PayChannel) {
                    dismissLoadingDialog()
                    onPayChannelResult(payChannel)
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@BasePayActivity, e.message)
                }
            })
    }

    fun setReturnUrl(url: String?) {
        returnUrl = url
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.show("Pay_Result_On_onActivityResult: requestCode = $requestCode, resultCode = $resultCode, data = $data")
        // For 2001, any "message" extra is shown first. The return URL is opened only when the
        // result is RESULT_OK.
        if (requestCode == 2001) {
            if (data != null && data.hasExtra("message")) {
                ToastUtil.showToast(this, data.getStringExtra("message"))
            }
            if (resultCode == RESULT_OK) {
                AppUtils.openUrlOrFallback(this, returnUrl!!, extraInfo!!)
            }
        } else if (requestCode == 100) {
            data?.let {
                val orderInfo = data.getSerializableExtra("orderInfo") as? OrderInfo
                orderInfo?.let {
                    // The checks run in order, so a tokenId wins over a tradeNo. sandTn and
                    // tradeUrl lead to no action.
                    if (!TextUtils.isEmpty(orderInfo.tokenId)) {
                        //微信
                        startWxMiniProgram(this@BasePayActivity, orderInfo)
                    } else if (!TextUtils.isEmpty(orderInfo.tradeNo)) {
                        //银联
                        startUnionPay(this@BasePayActivity, orderInfo.tradeNo)
                    } else if (!TextUtils.isEmpty(orderInfo.sandTn)) {
                        //杉德
                    } else if (!TextUtils.isEmpty(orderInfo.tradeUrl)) {
                    }
                }
            }
        }
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val uri = intent?.data
        uri?.getQueryParameter("payCode")
    }

    override fun onPause() {
        super.onPause()
        // Keeps a loading dialog from staying on screen while another app or screen is in front.
        dismissLoadingDialog()
    }

    override fun onResume() {
        super.onResume()
        val tag = "bf_cow"

        // 1) 刚发起第三方支付（拉起支付页），返回时打开结果页
        if (payPending) {
            payPending = false
            if (!pendingUrl.isNullOrEmpty()) {
                val nextTag = if (!ActivityStack.isCowConfirmOrderOnTop()) "bf_pay" else tag
                Intent(this, WebviewActivity::class.java).apply {
                    putExtra("url", pendingUrl)
                    putExtra("tag", nextTag)
                    startActivity(this)
                }
                pendingUrl = null
            }
            payReturnCount = 0
            return
        }

        // 2) 按 payReturnCount 计数，第二次返回时打开结果页
        when {
            // If the count is already 2 when the screen resumes, this resume only clears it and
            // opens nothing.
            payReturnCount == 2 -> {
                payReturnCount = 0
                return
            }

            // The count rises only while a result URL is pending. With pendingUrl set and the
            // count at 0, the first resume makes it 1 and the second makes it 2.
            payReturnCount < 2 && !pendingUrl.isNullOrEmpty() -> {
                payReturnCount++
            }
        }

        // On reaching 2, the result page opens with tag bf_pay, or bf_cow when ActivityStack
        // reports the cow confirm order screen on top, and the URL is cleared so it opens once.
        if (!pendingUrl.isNullOrEmpty() && payReturnCount == 2) {
            val nextTag = if (!ActivityStack.isCowConfirmOrderOnTop()) "bf_pay" else tag
            Intent(this, WebviewActivity::class.java).apply {
                putExtra("url", pendingUrl)
                putExtra("tag", nextTag)
                startActivity(this)
            }
            pendingUrl = null
        }

        // Resets after the page opens so the next pending payment counts from zero.
        if (payReturnCount == 2) {
            payReturnCount = 0
        }
    }


}
