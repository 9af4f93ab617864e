/*
 * Hosts a web page and turns its special navigation URLs into native actions: closing, going back,
 * sharing, dialing, routing to other screens and starting a payment. initView reads the intent
 * extras, configures the WebView and loads the first page with a token appended. It then installs
 * clients whose shouldOverrideUrlLoading sends every navigation through handleUrlOverride. A "pay"
 * bridge URL fills orderType, orderNo and similar fields and asks for pay channels, and
 * onPayChannelResult shows a PayWayDialog. That dialog either submits a new goods or investment
 * order when orderNo is empty, or pays the existing order through requestRecharge.
 */
package com.quaronor.rancher.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.quaronor.rancher.UrlRouter
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.Byean
import com.quaronor.rancher.bean.PayBean
import com.quaronor.rancher.bean.PayChannel
import com.quaronor.rancher.bean.ShareBean
import com.quaronor.rancher.bean.SubmitBean
import com.quaronor.rancher.exception.ApiException
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.LogUtils
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.StrNewUtils
import com.quaronor.rancher.utils.ToastUtil
import java.net.URLDecoder
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_define_webview.*
import org.greenrobot.eventbus.EventBus
import unnamed.BaseActivity
import unnamed.BasePayActivity
import unnamed.PayWayDialog
import unnamed.PromptDialog
import unnamed.ShareDialog
import unnamed.ShareHelper

class WebviewActivity : BasePayActivity() {

    /**
     * The launch URL from the url extra. It is not the page currently shown; the share button
     * checks it for toLink=1.
     */
    private var webUrl: String? = null
    private var paramValue: String = ""
    /**
     * Holds orderType from the page or the goods submit result. The pay callback compares it with
     * investmentTag to pick the flow, and requestRecharge calls assert it is non-null.
     */
    private var payType: String? = ""
    /**
     * Assigned only in onPayChannelResult, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var payChannel: PayChannel
    /**
     * Created only when a payment-scheme URL cannot be opened; its left button dismisses it.
     */
    lateinit var alipayDialog: PromptDialog
    /**
     * Set by the pay dialog callback; the investment flow passes it to requestRecharge as the
     * channel code.
     */
    private var bankCardId: String = ""
    private var bankCardName: String = ""
    private var shareBean: ShareBean? = null
    /**
     * Comes from the param1 extra. exitPage loads it on back until the WebView is showing it; it
     * is then set to "" so the next back falls through to the tag-based exit.
     */
    private var pendingUrl: String? = null
    /**
     * Empty means no order exists yet, so the pay callback submits a new order before any
     * recharge.
     */
    private var orderNo: String = ""
    /**
     * Stores the share info's link when the page URL has toLink=1. The share button then opens
     * this link in a new WebviewActivity instead of the share dialog.
     */
    private var linkParam = ""
    /**
     * When equal to "1", loadUrlWithToken loads the URL unchanged and sends the headers.
     */
    private var param2Value: String? = null
    private val investmentTag: String = "investment"
    private val goodsTag: String = "goods"
    /**
     * Filled from the page's otherIds. It is sent as goodsIds for goods orders and as projectId
     * for investment orders.
     */
    private var goodsIds: String = ""
    /**
     * handlePayParams overwrites it with hongbaoId. Because it defaults to "0", not empty,
     * submitInvestmentOrder sends no bank card unless the page set it to "".
     */
    private var redPacketId: String = "0"//当前所选的红包id
    private var addressId: String = ""
    private var goodsCount: String = ""
    /**
     * From the tag extra; exitPage uses it to pick the native screen opened on leaving.
     */
    private var tag: String? = ""


    /**
     * Names of the intent extras that initView reads; callers put their values under these keys.
     */
    companion object {
        @JvmStatic
        val urlKey = "url"

        @JvmStatic
        val tagKey = "tag"

        @JvmStatic
        val PARAM = "param"

        @JvmStatic
        val param1Key = "param1"

        @JvmStatic
        val param2Key = "param2"
    }

    @SuppressLint("HandlerLeak")
    private val exitHandler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (0 == msg!!.what) {
                finish()
            } else {
                startActivity(Intent(this@WebviewActivity, HomeActivity::class.java))
            }
            finish()
        }
    }

    /*** 商品下单*/
    private fun submitGoodsOrder() {
        // Requires payWayDialog, which is created in onPayChannelResult. It posts the dialog
        // amounts and the page's order fields to goods/submitOrder, then stores the returned
        // orderNo and orderType. It recharges when money is still due and otherwise opens the
        // returned payResult page.
        showLoadingDialog("")
        val map: MutableMap<String, String> = HashMap()
        val balanceAmountText = payWayDialog.getBalanceAmountText()
        val creditAmountText = payWayDialog.getCreditAmountText()
        map["balanceAmount"] = balanceAmountText
        map["creditAmount"] = creditAmountText
        map["addressId"] = addressId
        map["goodsIds"] = goodsIds
        map["counts"] = goodsCount
        map["hongbaoId"] = redPacketId
        // params must be non-null. Its entries are added after the fixed keys, so a key of the
        // same name in params replaces the value set above.
        if (params!!.isNotEmpty()) {
            if (params!!.size > 0) {
                map.putAll(params as HashMap<String, String>)
            }
        }
        // Added after params, so these two flags always win over same-named entries in params.
        val balanceChecked = payWayDialog.getBalanceChecked()
        map["isAutoUseBalance"] = balanceChecked
        val creditChecked = payWayDialog.getCreditChecked()
        map["isAutoUseCredit"] = creditChecked

        HttpUtil.postData("goods/submitOrder", map,
            SubmitBean::class.java)
            .subscribe(object : SimpleObserver<SubmitBean>() {
                override fun onNext(submitBean: SubmitBean) {
                    // Cleared after a successful submit so a later order does not carry these
                    // extra fields.
                    params!!.clear()
                    orderNo = submitBean.orderNo
                    payType = submitBean.orderType
                    payWayDialog.setPayMoney(submitBean.needPayMoney)
                    // needPayMoney is parsed as a Double: "0.00" gives 0.0 and opens the result
                    // page, while "12.5" leads to a recharge. A non-numeric string throws
                    // NumberFormatException.
                    if (submitBean.needPayMoney.toDouble() > 0) {
                        // "shop_toPay" is the same tag that exitPage maps to HomeActivity with
                        // home_tag "shop".
                        requestRecharge(orderNo, payType!!, payWayDialog.getSelectedCode(), "shop_toPay", "")
                    } else {
                        AppUtils.openWebviewWithExtras(
                            this@WebviewActivity,
                            submitBean.payResult,
                            submitBean.orderNo,
                            "",
                            "shop_toPay",
                            ""
                        )
                    }
                }

                override fun onError(throwable: Throwable) {
                    dismissLoadingDialog()
                    try {
                        // A throwable that is not an ApiException throws ClassCastException here,
                        // which the catch below swallows, so no toast is shown for it.
                        val apiException = throwable as ApiException
                        if (apiException.code != null && apiException.code == "503") {
                            ToastUtil.showToast(this@WebviewActivity, "商品过于火爆，请稍后再试")
                        } else {
                            ToastUtil.showToast(this@WebviewActivity, throwable.message)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissLoadingDialog()
                    startActivity(Intent(this@WebviewActivity, PwdLoginActivity::class.java))
                }
            })
    }

    /** 投资下单 */
    private fun submitInvestmentOrder(cardId: String?) {
        // Sends hongbaoId when redPacketId is non-empty and the bank card otherwise; cardId must
        // be non-null in that case. The pay button stays disabled for the request and is
        // re-enabled only in onError.
        showLoadingDialog("")
        val map: MutableMap<String, String> = HashMap()
        val balanceAmountText = payWayDialog.getBalanceAmountText()
        if (redPacketId.isNotEmpty()) {
            map["hongbaoId"] = redPacketId
        } else {
            if (cardId!!.isNotEmpty()) {
                map["bankCardId"] = cardId
            }
        }
        map["projectId"] = goodsIds
        map["balanceAmount"] = balanceAmountText
        payWayDialog.setPayEnabled(false)
        if (params!!.isNotEmpty()) {
            if (params!!.size > 0) {
                map.putAll(params as HashMap<String, String>)
            }
        }
        val balanceChecked = payWayDialog.getBalanceChecked()
        map["isAutoUseBalance"] = balanceChecked

        HttpUtil.postData("investment/submitOrder", map,
            SubmitBean::class.java)
            .subscribe(object : SimpleObserver<SubmitBean>() {
                override fun onNext(submitBean: SubmitBean) {
                    params!!.clear()
                    orderNo = submitBean.orderNo
                    if (submitBean.needPayMoney.toDouble() > 0) {
                        // Pays with the bankCardId field, not the cardId argument, under the tag
                        // "cow_toPay".
                        requestRecharge(orderNo, payType!!, bankCardId, "cow_toPay", "")
                    } else {
                        dismissLoadingDialog()
                        // Unregisters from EventBus here and in onError, as onPayError also does,
                        // whenever no recharge follows.
                        EventBus.getDefault().unregister(this@WebviewActivity)
                        AppUtils.openCommetWebview(
                            this@WebviewActivity,
                            submitBean.payResult,
                            "home"
                        )
                    }
                }

                override fun onError(throwable: Throwable) {
                    dismissLoadingDialog()
                    EventBus.getDefault().unregister(this@WebviewActivity)
                    ToastUtil.showToast(this@WebviewActivity, throwable.message.toString())
                    payWayDialog.setPayEnabled(true)
                }

                override fun onFinish() {
                    super.onFinish()
                    dismissLoadingDialog()
                    startActivity(Intent(this@WebviewActivity, PwdLoginActivity::class.java))
                }
            })
    }

    /**
     * Loads the url, appending the user token (empty for a page not of the app's own server)
     * unless param2 is "1" or the url already carries one
     */
    private fun loadUrlWithToken(url: String, headers: HashMap<String, String>) {
        var loadUrl = url
        if (!param2Value.equals("1") && !loadUrl.contains("token=")) {
            loadUrl = if (loadUrl.contains("?")) {
                loadUrl + "&token=" + AppUtils.tokenFor(loadUrl)
            } else {
                loadUrl + "?token=" + AppUtils.tokenFor(loadUrl)
            }
            webView.loadUrl(loadUrl)
            return
        }
        webView.loadUrl(loadUrl, headers)
    }

    /** Takes the order parameters passed by the page and asks for the pay channel */
    private fun handlePayParams(map: HashMap<String, String>) {
        // An empty map changes nothing and requests no channels. Keys that are absent keep the
        // values left by an earlier order.
        if (map.isNotEmpty()) {
            if (map.containsKey("orderType")) {
                payType = map.getValue("orderType")
            }
            if (map.containsKey("orderNo")) {
                orderNo = map.getValue("orderNo")
            }
            if (map.containsKey("hongbaoId")) {
                redPacketId = map.getValue("hongbaoId")
            }
            if (map.containsKey("nums")) {
                goodsCount = map.getValue("nums")
            }
            if (map.containsKey("addressId")) {
                addressId = map.getValue("addressId")
            }
            if (map.containsKey("otherIds")) {
                goodsIds = map.getValue("otherIds")
            }
            // Passes the whole map on, including keys not copied into the fields above.
            loadPaymentChannels(map)
        }
    }

    private fun updateTitleBar(url: String?) {
        // Example: "…?showNav=0" or a URL containing "jump/nativeBack1" hides the bar, and any
        // other URL shows it. A null URL throws because of the !!.
        if (!url!!.contains("showNav=0") && !url.contains("jump/nativeBack1")) {
            rl_title.visibility = View.VISIBLE
        } else {
            rl_title.visibility = View.GONE
        }
    }

    private fun fetchShareInfo(url: String?) {
        // Only URLs containing "shareId" trigger a request. Jump-prefix URLs are split at "#" and
        // others at "?" before being passed to handleUrlWithTag.
        if (url != null && url != "" && url.contains("shareId")) {
            val separator = if (url.startsWith(AppUtils.jumpPrefix)) "#" else "?"
            val shareUrl = AppUtils.handleUrlWithTag(url, separator)
            ShareHelper.handleShareUrl(this, shareUrl, object : ShareHelper.ShareCallback {
                override fun onShare(t: ShareBean) {
                    super.onShare(t)
                    setShareBean(t)
                    tv_right_web.text = t.clickWord
                    tv_right_web.visibility = View.VISIBLE
                    // With toLink=1 and a non-empty link, the link is stored for the share button.
                    // A null link throws because of the !!.
                    if (url.contains("toLink=1")) {
                        if (t.link!!.isNotEmpty()) {
                            setLinkParam(t.link!!)
                            return
                        }
                    }
                    setShareBean(t)
                }
            })
        }
    }

    override fun onRechargeResponse(events: Byean) {
        //重新查询
        val mobile = events.mobile!!
        val orderNo = events.orderNo!!
        showVerifyCode(mobile, orderNo)
    }

    override fun onPayBeanResult(payBean: PayBean, orderNo: String) {
        AppUtils.openCommetWebview(this, payBean.payResult, "web")
    }

    override fun onPayChannelResult(payChannel: PayChannel) {
        this.payChannel = payChannel
        this@WebviewActivity.payChannel.payType = payType!!
        this@WebviewActivity.payChannel.num = goodsCount
        this@WebviewActivity.payChannel.hongbaoId = redPacketId
        // Example: goodsIds "15.0" becomes "15" for the channel.
        this@WebviewActivity.payChannel.goosId = goodsIds.replace(".0","")
        // A new dialog is built for every channel result. Its callback reads the fields current at
        // click time.
        payWayDialog = PayWayDialog(this, payChannel)
        payWayDialog.setPayCallback(object : PayWayDialog.PayCallback {
            override fun onPay(bankCardId: String, bankCardName: String) {
                setBankCardId(bankCardId)
                setBankCardName(bankCardName)
                // An existing order is paid directly. Investment orders pay with the bank card id
                // under "mycowList", and goods orders pay with the dialog's selected code under
                // "myshopList".
                if (getPayType() == getInvestmentTag()) {
                    if (orderNo.isEmpty()) {
                        submitInvestmentOrder(bankCardId)
                        return
                    }
                    requestRecharge(orderNo, payType!!, getBankCardId(), "mycowList", "")
                } else {
                    if (orderNo.isEmpty()) {
                        submitGoodsOrder()
                        return
                    }
                    requestRecharge(
                        orderNo, payType!!, payWayDialog.getSelectedCode(),
                        "myshopList", ""
                    )
                }
            }
        })
        payWayDialog.show()
    }


    fun setShareBean(shareBean: ShareBean?) {
        this@WebviewActivity.shareBean = shareBean
    }

    fun setLinkParam(linkParam: String) {
        this@WebviewActivity.linkParam = linkParam
    }

    public override fun onRefresh(refreshTag: String) {
        // The old token parameter goes with its value; the page is then loaded once, with the
        // current token (only a page of the app's own server gets it).
        val url = webView.url!!.replace(Regex("(?<=[?&])token=[^&#]*&?"), "").trimEnd('?', '&')
        val newUrl = if (url.contains("?")) {
            url + "&token=" + AppUtils.tokenFor(url)
        } else {
            url + "?token=" + AppUtils.tokenFor(url)
        }
        webView.loadUrl(newUrl)
        fetchShareInfo(webView.url!!)
    }

    fun setBankCardId(bankCardId: String) {
        this@WebviewActivity.bankCardId = bankCardId
    }

    fun setBankCardName(bankCardName: String) {
        this@WebviewActivity.bankCardName = bankCardName
    }

    override fun exitPage() {
        // Back on the pending page destroys the WebView, which is then not used again.
        val atPendingUrl = webView.url == pendingUrl
        if (atPendingUrl) {
            pendingUrl = ""
            webView.destroy()
        }
        if (pendingUrl != null && !pendingUrl!!.isEmpty()) {
            webView.loadUrl(pendingUrl!!)
        } else if (!atPendingUrl && webView.canGoBack()) {
            webView.goBack()
        } else {
            // "home" opens HomeActivity without finishing this one. "cow_toPay" is matched as a
            // substring, so any tag containing it opens the bulls tab. Unmatched tags just finish.
            when {
                "home" == tag -> {
                    startActivity(Intent(this, HomeActivity::class.java))
                }
                "cowList1" == tag -> {
                    val intent = Intent(this, HomeActivity::class.java)
                    intent.putExtra("home_tag", "bulls")
                    startActivity(intent)
                    finish()
                }
                "mycowList1" == tag -> {
                    val intent = Intent(this, HomeActivity::class.java)
                    intent.putExtra("home_tag", "bulls")
                    startActivity(intent)
                    finish()
                }
                "mycowList0" == tag || tag!!.contains("cow_toPay") -> {
                    val intent = Intent(this, HomeActivity::class.java)
                    intent.putExtra("home_tag", "bulls")
                    startActivity(intent)
                    finish()
                }
                "shop_toPay" == tag -> {
                    val intent = Intent(this, HomeActivity::class.java)
                    intent.putExtra("home_tag", "shop")
                    startActivity(intent)
                    finish()
                }
                "bf_pay" == tag -> {
                    val intent = Intent(this, MyShopActivity::class.java)
                    intent.putExtra("title", "商城订单")
                    startActivity(intent)
                    finish()
                }
                "bf_cow" == tag -> {
                    val intent = Intent(this, MyCowActivity::class.java)
                    intent.putExtra("status", "")
                    intent.putExtra("type", "0")
                    startActivity(intent)
                    finish()
                }
                else -> finish()
            }
        }
    }

    fun setPayType(payType: String?) {
        this@WebviewActivity.payType = payType
    }

    fun setOrderNo(orderNo: String) {
        this@WebviewActivity.orderNo = orderNo
    }

    fun handleUrlOverride(url: String): Boolean {
        // Returns true when the URL is handled natively, so the WebView must not load it; false
        // lets the WebView load it. Share info and the title bar are updated for every URL first.
        fetchShareInfo(url)
        if (webView != null) {
            updateTitleBar(url)
        }
        if (url.contains(AppUtils.jumpPrefix)) {
            // The two native-back URLs are compared exactly, not by prefix. nativeBack1 always
            // finishes, and nativeBack2 goes back in history when it can.
            if (url == AppUtils.nativeBack1) {
                finish()
                return true
            }
            if (url == AppUtils.nativeBack2) {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
                return true
            }
            // The part of the URL after "#", used as the argument for the bridge action chosen by
            // getBridgeUrl.
            var value = AppUtils.handleUrlWithTag(url, "#")
            if ("pay" == AppUtils.getBridgeUrl()) {
                handlePayParams(AppUtils.parseQueryParams(value, "&"))
            } else if ("tonglianPay" == AppUtils.getBridgeUrl()) {
                val tonglianMaps = AppUtils.parseQueryParams(value, "&")
                var signMsgStr = ""
                // The params value is URL-decoded and its backslashes are removed, e.g. {\"a\":1}
                // becomes {"a":1}. Without a params key, startPay receives an empty string.
                if (tonglianMaps.containsKey("params")) {
                    signMsgStr = StrNewUtils.toURLDecoder(tonglianMaps!!["params"])
                    signMsgStr = signMsgStr.replace("\\", "")
                }
                if (tonglianMaps.containsKey("payResult")) {
                    // payResult is URL-decoded as UTF-8 before it is stored with setReturnUrl.
                    setReturnUrl(URLDecoder.decode(tonglianMaps["payResult"], "utf-8"))
                }
                com.evvinia.unifypay.sdk.UnifyPayLauncher.startPay(this, signMsgStr)
            } else if ("shareToWeChatSession" == AppUtils.getBridgeUrl() || "shareToWeChatTimeLine" == AppUtils.getBridgeUrl() || "shareToCopyText" == AppUtils.getBridgeUrl()) {
                // Sharing needs share info fetched earlier. Without it the URL is still consumed,
                // but nothing happens.
                if (shareBean != null) {
                    ShareDialog.share(this, AppUtils.getBridgeUrl()!!, shareBean)
                }
            } else if ("tel" == AppUtils.getBridgeUrl()) {
                // value is shown as the number to call once the permission is granted. A denial
                // does nothing more.
                requestPermissions(1, arrayOf(Manifest.permission.CALL_PHONE),
                    object : BaseActivity.PermissionCallback {
                        override fun onGranted() {
                            super.onGranted()
                            AppUtils.showCallDialog(this@WebviewActivity, "", "确认拨打？", value)
                        }

                        override fun onDenied() {
                            super.onDenied()
                        }
                    })
            } else {
                if (UrlRouter.route(this, AppUtils.getBridgeUrl()!!, value, "")) {
                    // Only a successful route closes this activity, one second later.
                    exitHandler.sendEmptyMessageDelayed(0, 1000)
                }
            }
            // Every jump-prefix URL is consumed, even when its bridge action does nothing.
            return true
        } else if (url.startsWith("alipays://") || url.startsWith("alipay://")) {
            // If no app can handle the scheme, startActivity throws and the prompt below offers an
            // install page instead.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                alipayDialog = PromptDialog(this)
                    .setContent("未检测到支付宝客户端，请安装后重试。")
                    .setLeftButton("否", object : PromptDialog.ClickListener {
                        override fun onClick() {
                            if (alipayDialog.isShowing) {
                                alipayDialog.dismiss()
                            }
                        }
                    })
                    .setRightButton("立即安装", object : PromptDialog.ClickListener {
                        override fun onClick() {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://d.alipay.com")
                                )
                            )
                        }
                    })
                alipayDialog.show()
            }
            return true
        }
        return false
    }

    override fun onPayError(msg: String) {
        ToastUtil.showToast(this@WebviewActivity, msg)
        // Unregisters from EventBus after a failed payment, as the submit error paths also do.
        EventBus.getDefault().unregister(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_define_webview
    }

    override fun initView() {
        super.initView()
        back_web.setOnClickListener { exitPage() }
        // The share button needs a stored user token and otherwise opens login. With share info, a
        // toLink=1 launch URL and a link, it opens the link. Otherwise it shows the share dialog,
        // and it does nothing without share info.
        tv_right_web.setOnClickListener {
            val token: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
            if (token.isNotEmpty()) {
                if (shareBean != null) {
                    if (getWebUrl()!!.contains("toLink=1") && linkParam.isNotEmpty()) {
                        val intent = Intent(this, WebviewActivity::class.java)
                        intent.putExtra(urlKey, linkParam)
                        startActivity(intent)
                    } else {
                        if (shareBean != null) {
                            ShareDialog(this, shareBean).show()
                        }
                    }
                }
            } else {
                startActivity(Intent(this, PwdLoginActivity::class.java))
            }
        }
        // The url extra is required: webUrl!! below throws when it is missing.
        webUrl = intent.getStringExtra(urlKey)
        LogUtils.show("web_url_for_load = $webUrl")
        if (webView != null && webUrl != null) {
            updateTitleBar(webUrl!!)
        }
        if (webView != null) {
            webUrl?.let { updateTitleBar(it) };
        }
        if (intent.hasExtra(tagKey)) {
            tag = intent.getStringExtra(tagKey)
        }
        if (intent.hasExtra(PARAM)) {
            // Throws if the param extra exists but is not a String.
            paramValue = intent.getStringExtra(PARAM)!!
        }
        if (intent.hasExtra(param1Key)) {
            pendingUrl = intent.getStringExtra(param1Key)
        }
        if (intent.hasExtra(param2Key)) {
            param2Value = intent.getStringExtra(param2Key)
        }
        // Set after the updateTitleBar calls above, so the bar starts visible until onPageStarted
        // or onResume applies the URL rules.
        rl_title.visibility = View.VISIBLE
        fetchShareInfo(webUrl!!)
        val ws = webView.settings
        ws.javaScriptEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        ws.setSupportZoom(true)
        //自适应屏幕
        ws.useWideViewPort = true
        //让webview读取页面和图片以自适应
        ws.loadWithOverviewMode = true
        ws.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        ws.builtInZoomControls
        // Pages are always fetched from the network, never from the WebView cache.
        ws.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        ws.loadsImagesAutomatically = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) true else false
        webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        iv_img.visibility = View.GONE
        // On these two releases the page is opened by a script redirect, which bypasses
        // loadUrlWithToken, so no token is appended.
        if ("4.4.3" == Build.VERSION.RELEASE || "4.4.4" == Build.VERSION.RELEASE) {
            webView.loadDataWithBaseURL(
                "wap.site.example",
                "<script>window.location.href=\"" + webUrl + "\";</script>",
                "text/html",
                "utf-8",
                null
            )
        } else {
            val headers: HashMap<String, String> = HashMap()
            headers["Referer"] = "wap.site.example"
            loadUrlWithToken(webUrl!!, headers)
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // The title is shown only when it lacks "jump" and the page URL does not contain
                // it. Pages whose title is their own URL keep the old text. A null title throws.
                if (!title!!.contains("jump")) {
                    if (!view!!.url.toString().contains(title)) {
                        tv_title_web.text = view.title
                    }
                }
            }

            // The full-screen video view is shown in fl_video in landscape with the full-screen
            // flag. Hiding reverses this, and a hide with no view shown does nothing.
            private var customView: View? = null

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                customView = view
                fl_video.visibility = View.VISIBLE
                fl_video.addView(customView)
                fl_video.bringToFront()
                requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE //设置华横屏 
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }

            override fun onHideCustomView() {
                super.onHideCustomView()
                if (customView == null) {
                    return
                }
                fl_video.removeView(customView)
                fl_video.visibility = View.GONE
                requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT //设置竖屏 
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        webView.webViewClient = object : WebViewClient() {
            // Both overloads feed the same handler; the String form serves older WebView versions.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                LogUtils.show("Web_OverrideUrl = $url")
                return handleUrlOverride(url!!)
            }

            //重写shouldOverrideUrlLoading 方法，使点击事件有我们自己处理，而不是打开系统的浏览器来响应我们的点击事件
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                webResourceRequest: WebResourceRequest?
            ): Boolean {
                LogUtils.show("Web_OverrideUrl = " + webResourceRequest!!.url.toString())
                return handleUrlOverride(webResourceRequest.url.toString())
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtils.show("Web_PageFinishedUrl = $url")
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                LogUtils.show("Web_PageStartedUrl = $url")
                // The title bar follows every page start, including loads the app starts itself.
                updateTitleBar(url!!)
            }


            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                LogUtils.show("Web_ReceivedError")
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                LogUtils.show("Web_ReceivedError")
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                LogUtils.show("Web_ReceivedHttpError")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                LogUtils.show("Web_ReceivedSslError")
                // Pages with an invalid certificate are not loaded
                handler!!.cancel()
            }
        }


    }

    fun getShareBean(): ShareBean? {
        return shareBean
    }

    override fun onNewIntent(intent: Intent?) {
        // getIntent is not replaced, so onResume keeps reading the launch intent's url extra.
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // A launch without a url extra hides the title bar; otherwise the URL rules apply.
        var url = intent.getStringExtra(urlKey)
        if (url == null) {
            rl_title.visibility = View.GONE
        } else {
            updateTitleBar(url)
        }
        if (webView.url != null) {
            val currentWebUrl = webView.url ?: ""
            // Only pages under this fixed https prefix are reloaded on every resume.
            if (currentWebUrl.startsWith("https://app.site.example/")) {
                webView.reload()
            }
        }
    }

    fun getWebUrl(): String? {
        return webUrl
    }

    fun getLinkParam(): String {
        return linkParam
    }

    fun getBankCardId(): String {
        return bankCardId
    }

    fun getPayType(): String? {
        return payType
    }

    fun getOrderNo(): String {
        return orderNo
    }

    /**
     * The value compared with payType to choose the investment flow in the pay callback.
     */
    fun getInvestmentTag(): String {
        return investmentTag
    }
}
