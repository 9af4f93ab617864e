package com.quaronor.rancher

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.evvinia.unifypay.sdk.ui.PayTypeActivity
import com.evvinia.unifypay.sdk.ui.PaymentActivity
import com.google.gson.JsonObject
import com.pay.paytypelibrary.OrderInfo
import com.pay.paytypelibrary.PayUtil
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.visibleTexts
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.CommetWebviewActivity
import com.quaronor.rancher.activity.MyCowActivity
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.bean.SubmitBean
import com.quaronor.rancher.fragment.MyCowNoPayFragment
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.RancherServer
import unnamed.PayCodeDialog
import unnamed.PayWayDialog
import java.net.URLEncoder

/**
 * Each test uses its own phone number, and unpaidOrder derives the card id from that number's last
 * two digits.
 */
@RunWith(RobolectricTestRunner::class)
class PayJobsTest {

    /**
     * Resets TestHost before every test, so orders, users and toasts from one test don't leak into
     * the next.
     */
    @Before
    fun setUp() = TestHost.fresh()

    /** A logged-in, verified user with a bank card and an unpaid cow order; returns the order number. */
    private fun unpaidOrder(phone: String): String {
        TestHost.signUp(phone)
        // The edits are made while holding the server's monitor, which keeps them together for any
        // other code that synchronizes on the same object.
        synchronized(server) {
            val u = server.user(phone)
            u.realName = "张三"
            u.idNumber = "110101199001011234"
            u.cards.add(RancherServer.Card().apply {
                // The card id is 170000 plus the phone's last two digits, e.g. 13917200001 gives
                // 170001. The card number ends in 1234, which the pay-way dialog shows as the bank
                // name followed by (1234).
                id = 170000 + phone.takeLast(2).toInt(); cardNo = "6222020000001234"; this.phone = phone; trueName = "张三"
                idCard = u.idNumber; bank = JsonObject().apply { addProperty("name", "示例银行") }
            })
        }
        var order: SubmitBean? = null
        // The order is submitted through the app's own HttpUtil as the logged-in user; an error is
        // rethrown from the subscriber rather than swallowed.
        HttpUtil.postData("investment/submitOrder", hashMapOf("projectId" to "1"), SubmitBean::class.java).subscribe({ order = it }, { throw it })
        assertTrue(waitFor { order != null })
        // The !! holds only because the wait above passed.
        return order!!.orderNo
    }

    /**
     * single throws unless exactly one of the phone's investment orders carries this number.
     */
    private fun status(phone: String, orderNo: String) = server.investOrders(phone).single { it.orderNo == orderNo }.status

    private fun web(): WebviewActivity {
        // A bare Activity hosts the openWebview call, and next() then takes the WebviewActivity it
        // started.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppUtils.openWebview(host, server.baseUrl() + "page/cow.html", "", "")
        return next(host, WebviewActivity::class.java)
    }

    private fun WebviewActivity.bridge(link: String) =
        shadowOf(findViewById<WebView>(R.id.webView)).webViewClient.shouldOverrideUrlLoading(findViewById(R.id.webView), link)

    /**
     * The parameter is reified so the is T test works. The latest dialog must be both of type T
     * and showing.
     */
    private inline fun <reified T : Dialog> shown(): T {
        assertTrue(waitFor { ShadowDialog.getLatestDialog().let { it is T && it.isShowing } })
        return ShadowDialog.getLatestDialog() as T
    }

    private fun PayWayDialog.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.rv_pay_way)
        // Laid out by hand so the RecyclerView creates its child rows. Only attached children are
        // returned, so a row outside the 1920-pixel height would be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Matches a whole visible text, so a name that appears only inside a longer label doesn't
     * count; single fails unless exactly one row matches.
     */
    private fun PayWayDialog.choose(name: String) = rows().single { name in visibleTexts(it) }.performClick()

    /** The web page's pay bridge up to the SMS code dialog. */
    private fun codeDialog(orderNo: String): Pair<WebviewActivity, PayCodeDialog> {
        val page = web()
        page.bridge("http://jump/pay#orderType=investment&orderNo=$orderNo")
        val ways = shown<PayWayDialog>()
        // Both the saved card, labelled with its last four digits, and the cashier option must be
        // offered.
        assertTrue(ways.rows().flatMap { visibleTexts(it) }.containsAll(listOf("示例银行(1234)", "杉德收银台")))
        // Paying with the dialog's default choice leads to the SMS code dialog, which is returned
        // with the page.
        ways.findViewById<View>(R.id.tv_pay).performClick()
        return page to shown()
    }

    @Test
    fun webPayRunsTheSmsPathAndTheOrderStaysUnpaid() {
        val phone = "13917200001"
        val no = unpaidOrder(phone)
        val (page, code) = codeDialog(no)
        assertTrue(visibleTexts(code.window!!.decorView).any { it.startsWith("交易需要短信确认，验证码已发送至") })
        code.findViewById<EditText>(R.id.et_code).setText(server.lastSmsCode(phone))
        code.findViewById<View>(R.id.tv_ok).performClick()

        // Accepting the code opens CommetWebviewActivity on this order's result page, while the
        // server still holds the order at status 0.
        assertTrue(waitFor { shadowOf(page).peekNextStartedActivity() != null })
        val result = next(page, CommetWebviewActivity::class.java)
        assertTrue(shadowOf(result.findViewById<WebView>(R.id.webView1)).lastLoadedUrl.startsWith(server.baseUrl() + "page/payResult.html?orderNo=$no"))
        assertEquals(0, status(phone, no))
    }

    @Test
    fun theSmsCodeIsCheckedAndCanBeSentAgain() {
        val phone = "13917200002"
        val no = unpaidOrder(phone)
        val (page, code) = codeDialog(no)
        code.findViewById<View>(R.id.tv_ok).performClick()
        // An empty code is refused at once, before anything is sent.
        assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast())

        // Always a wrong code: "000000" unless that happens to be the real one, then "111111".
        code.findViewById<EditText>(R.id.et_code).setText("000000".takeIf { it != server.lastSmsCode(phone) } ?: "111111")
        code.findViewById<View>(R.id.tv_ok).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" })

        val sent = server.smsTo(phone).size
        code.findViewById<View>(R.id.tv_send_code5).performClick()
        // The resend button must send exactly one more SMS, and that newest code is then accepted.
        assertTrue(waitFor { server.smsTo(phone).size == sent + 1 })
        code.findViewById<EditText>(R.id.et_code).setText(server.lastSmsCode(phone))
        code.findViewById<View>(R.id.tv_ok).performClick()
        assertTrue(waitFor { shadowOf(page).peekNextStartedActivity()?.component?.className == CommetWebviewActivity::class.java.name })
    }

    @Test
    fun aNewOrderFromThePageTakesTheBalanceFirstAndTheCardPaysTheRest() {
        val phone = "13917200008"
        unpaidOrder(phone)
        server.setBalance(phone, 500.0)
        val page = web()
        // This link carries otherIds instead of an orderNo, so the order is created from the page.
        page.bridge("http://jump/pay#orderType=investment&otherIds=1")
        val ways = shown<PayWayDialog>()
        // The amount due is parsed by stripping the "¥" prefix, e.g. "¥1250.00" gives 1250.0.
        val due = ways.findViewById<TextView>(R.id.tv_need_pay_money).text.toString().removePrefix("¥").toDouble()
        assertEquals("¥500.00", ways.findViewById<TextView>(R.id.tv_balance_money).text.toString())
        // The card covers whatever the 500 balance doesn't, e.g. a due of 1250.00 shows "¥750.00".
        assertEquals("¥%.2f".format(due - 500), ways.findViewById<TextView>(R.id.tv_bank_pay_money).text.toString())
        ways.findViewById<View>(R.id.tv_pay).performClick()

        val code = shown<PayCodeDialog>()
        assertEquals("支付￥%.2f".format(due - 500), code.findViewById<TextView>(R.id.tv_pay_money).text.toString())
        val order = server.investOrders(phone).first()
        // The balance was taken at once: the order records a balancePay of 500 and the user's
        // balance falls to 0, yet the order itself stays unpaid.
        assertEquals(500.0, order.balancePay, 0.001)
        assertEquals(0, order.status)
        assertEquals(0.0, server.user(phone).balance, 0.001)
    }

    @Test
    fun aSettledOrderIsRefusedByTheServer() {
        val phone = "13917200003"
        val no = unpaidOrder(phone)
        // An order marked paid is refused by the server with a toast, and no pay-way dialog opens.
        server.markPaid(no)
        web().bridge("http://jump/pay#orderType=investment&orderNo=$no")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "订单已支付或已关闭" })
        assertTrue(ShadowDialog.getLatestDialog() !is PayWayDialog)
    }

    /** The page's unifypay bridge with the gateway parameters of [orderNo]; returns the page and the pay-type screen. */
    private fun unifyPay(orderNo: String): Pair<WebviewActivity, PayTypeActivity> {
        val page = web()
        // trxamt 1250 is shown as 12.50 on the pay-type screen.
        val params = """{"cusid":"C17","appid":"A17","trxamt":"1250","reqsn":"$orderNo"}"""
        val result = server.baseUrl() + "page/payResult.html?orderNo=$orderNo"
        // The JSON parameters and the result URL are URL-encoded because both sit inside the
        // link's fragment.
        page.bridge("http://jump/tonglianPay#params=${URLEncoder.encode(params, "utf-8")}&payResult=${URLEncoder.encode(result, "utf-8")}")
        val types = next(page, PayTypeActivity::class.java)
        // The pay-type screen is ready once its group holds two radio buttons.
        assertTrue(waitFor { types.findViewById<RadioGroup>(R.id.rg_type).childCount == 2 })
        return page to types
    }

    private fun PayTypeActivity.pay(type: String) {
        val group = findViewById<RadioGroup>(R.id.rg_type)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.single { it.text == type }.isChecked = true
        findViewById<View>(R.id.btn_pay).performClick()
    }

    @Test
    fun unifyPayListsTheGatewaysTypesAndAlipayAnswersUnpaid() {
        val phone = "13917200004"
        val no = unpaidOrder(phone)
        val (page, types) = unifyPay(no)
        assertEquals("示例牧场", types.findViewById<TextView>(R.id.tv_merchant).text.toString())
        assertEquals(no, types.findViewById<TextView>(R.id.tv_code).text.toString())
        assertTrue(types.findViewById<TextView>(R.id.tv_amount).text.contains("12.50"))

        // Alipay needs its app: without it the pay-type screen says so and goes no further
        types.pay("支付宝")
        assertEquals("请安装支付宝后支付", ShadowToast.getTextOfLatestToast())
        // Without the Alipay app nothing is started.
        assertNull(shadowOf(types).peekNextStartedActivity())

        // Registering a package under Alipay's package name with the shadow package manager lets
        // the second attempt go on to PaymentActivity.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        types.pay("支付宝")
        // PaymentActivity is built from the very intent the pay-type screen started it with, so it
        // gets the same extras.
        val toPayment = shadowOf(types).nextStartedActivityForResult
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, toPayment.intent).setup().get()
        val content = payment.findViewById<TextView>(R.id.tv_content)
        assertTrue(waitFor { payment.findViewById<View>(R.id.rl_dialog).visibility == View.VISIBLE && content.text.isNotEmpty() })
        assertEquals("支付未完成", content.text.toString())
        payment.findViewById<View>(R.id.tv_positive).performClick()

        // the answer travels back: payment → pay types → the page, which shows it and opens the result page
        shadowOf(types).receiveResult(toPayment.intent, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
        // Receiving the payment's result makes the pay-type screen finish, passing its own result
        // on.
        assertTrue(types.isFinishing)
        val toTypes = shadowOf(page).nextStartedActivityForResult
        shadowOf(page).receiveResult(toTypes.intent, shadowOf(types).resultCode, shadowOf(types).resultIntent)
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast())
        val result = shadowOf(page).nextStartedActivity
        // The result page opened is the payResult URL that was passed in the link.
        assertTrue(result.getStringExtra(WebviewActivity.urlKey)!!.startsWith(server.baseUrl() + "page/payResult.html?orderNo=$no"))
        assertEquals(0, status(phone, no))
    }

    @Test
    fun paymentAsksTheGatewayForItsTypeFirst() {
        // Builds PaymentActivity directly from a "payment" map; any merchant pairs are spread in
        // after the fixed entries.
        fun payment(vararg merchant: Pair<String, String>): String {
            val data = hashMapOf("appid" to "A17", "paytype" to "alipay", "reqsn" to "T-NONE", "trxamt" to "100", *merchant)
            val payment = Robolectric.buildActivity(PaymentActivity::class.java, Intent().putExtra("payment", data)).setup().get()
            assertTrue(waitFor { payment.findViewById<View>(R.id.rl_dialog).visibility == View.VISIBLE })
            return payment.findViewById<TextView>(R.id.tv_content).text.toString()
        }
        // Alipay needs its app installed
        assertEquals("未安装支付渠道客户端", payment("cusid" to "C17"))
        // no pay types at all: the type is not supported
        assertEquals("不支持的支付方式", payment())
    }

    @Test
    fun theGatewayRefusesAnUnknownOrder() {
        TestHost.signUp("13917200005")
        // "T-NONE" is an order number the server doesn't know.
        val (_, types) = unifyPay("T-NONE")
        types.pay("银联在线")
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(types).nextStartedActivityForResult.intent).setup().get()
        val content = payment.findViewById<TextView>(R.id.tv_content)
        // the layout's own text stands until the gateway answers
        waitFor { content.text.toString() == "订单不存在" }
        // The waitFor result is ignored, so a timeout shows up as a failing assertEquals that
        // reports the text actually shown.
        assertEquals("订单不存在", content.text.toString())
    }

    @Test
    fun sandCashierFromThePageLeavesTheOrderUnpaid() {
        val phone = "13917200006"
        val no = unpaidOrder(phone)
        val page = web()
        page.bridge("http://jump/pay#orderType=investment&orderNo=$no")
        val ways = shown<PayWayDialog>()
        ways.choose("杉德收银台")
        // SandPayLauncher starts the cashier stand-in; this time it hands back a UnionPay trade, and the
        // UnionPay stand-in answers cancelled: nothing opens
        PayUtil.setNextOrderInfoForTests(OrderInfo().apply { tradeNo = "TN-$no" })
        ways.findViewById<View>(R.id.tv_pay).performClick()
        // waitFor(2) { false } never succeeds. It only lets time pass so any asynchronous work can
        // run before the test checks that nothing started.
        waitFor(2) { false }
        assertNull(shadowOf(page).peekNextStartedActivity())
        assertEquals(0, status(phone, no))
    }

    @Test
    fun myUnpaidCowsPayThroughTheAlipayCashierAndShowTheResultOnReturn() {
        val phone = "13917200007"
        val no = unpaidOrder(phone)
        // Opens the cow list with status "" and type "0".
        val controller = Robolectric.buildActivity(MyCowActivity::class.java, Intent().putExtra("status", "").putExtra("type", "0")).setup()
        val cows = controller.get()
        // Waits for a resumed unpaid-cows fragment whose adapter already holds the order.
        assertTrue(waitFor { cows.supportFragmentManager.fragments.any { it is MyCowNoPayFragment && it.isResumed && it.adapter.data.isNotEmpty() } })
        val unpaid = cows.supportFragmentManager.fragments.filterIsInstance<MyCowNoPayFragment>().first { it.adapter.data.isNotEmpty() }
        val list = unpaid.view!!.findViewById<RecyclerView>(R.id.rv_list)
        // Laid out by hand so the first row exists and its pay button can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).findViewById<View>(R.id.go_pay).performClick()

        val ways = shown<PayWayDialog>()
        ways.choose("支付宝(杉德收银台)")
        ways.findViewById<View>(R.id.tv_pay).performClick()
        waitFor(2) { false }
        // back from the cashier: the result page opens
        controller.pause().resume()
        val result = shadowOf(cows).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, result.component!!.className)
        assertTrue(result.getStringExtra("url")!!.startsWith(server.baseUrl() + "page/payResult.html?orderNo=$no"))
        // The result page is opened with the "bf_pay" tag, and the order is still unpaid on the
        // server.
        assertEquals("bf_pay", result.getStringExtra("tag"))
        assertEquals(0, status(phone, no))
    }
}
