/*
 * Covers livestock projects against the test server. The bulls tab of HomeActivity lists project
 * cards, and ClaimDetailActivity shows one project with its pictures. CowConfirmOrderActivity,
 * PayWayDialog and PayCodeDialog together turn a purchase into an invest order on the server.
 * Herd, at the end, prepares each case: logIn resets the host and sets real name and card directly
 * on the server's user record. openProject builds a detail page by id, layout gives views a fixed
 * size so their rows exist, and dialog returns the latest showing dialog of a type. Each test
 * resets state through TestHost.fresh(), directly or via logIn.
 */
package com.quaronor.rancher

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.visibleTexts
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AccountCentralActivity
import com.quaronor.rancher.activity.ClaimDetailActivity
import com.quaronor.rancher.activity.CommetWebviewActivity
import com.quaronor.rancher.activity.CowConfirmOrderActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.LargePicActivity
import com.quaronor.rancher.activity.RealNameAuthenActivity
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.fragment.HomeFeedFragment
import com.quaronor.rancher.utils.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.RancherServer
import unnamed.PayCodeDialog
import unnamed.PayWayDialog

/** Livestock projects: the bulls tab, a project's detail page and buying one. */
@RunWith(RobolectricTestRunner::class)
class ProjectJobsTest {

    @Test
    fun bullsTabListsProjectsAndACardOpensItsDetailWithPictures() {
        Herd.logIn("13915000001")
        // Opens home straight on the bulls tab through the home_tag extra.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent().putExtra("home_tag", "bulls")).setup().get()
        // A lambda rather than a value, because the fragment is looked up by tag on each call and
        // may not exist yet when the wait starts.
        val feed = { home.supportFragmentManager.findFragmentByTag("HomeFeedFragment") as HomeFeedFragment? }
        // Non-empty adapter data means the project list has arrived from the server.
        assertTrue(waitFor { feed()?.cowAdapter?.data?.isNotEmpty() == true })
        // RecyclerView creates rows only after a layout pass, so the window is measured and laid
        // out before the cards are read.
        Herd.layout(home)
        // the first tab holds the plain and the group project (seed.json)
        val cards = feed()!!.view!!.findViewById<RecyclerView>(R.id.rv_feed_list).getChildAt(0).findViewById<RecyclerView>(R.id.rv_list_type)
        // Reads each card's product type label in list order.
        assertEquals(listOf("单头认养", "牛群认养"), (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.producttypestr).text.toString() })
        // The first card's button opens that project's detail page.
        cards.getChildAt(0).findViewById<View>(R.id.bt_bbqrzqr).performClick()

        val detail = next(home, ClaimDetailActivity::class.java)
        // The title arrives with the detail data, so seeing it means the page has been filled.
        assertTrue(waitFor { detail.findViewById<TextView>(R.id.tv_title_c).text == "西门塔尔牛认养A期" })
        Herd.layout(detail)
        // visibleTexts gathers the texts shown on screen; the list doubles as the failure message
        // below.
        val texts = visibleTexts(detail.window.decorView)
        // the interest label's <%nhxx%> is filled from the detail's own field
        assertTrue(texts.toString(), texts.containsAll(listOf("180天", "394.52", "预期收益(180天)", "耳标号：EA1001", "查看保单", "立即认养")))
        // A plain project keeps the share editor hidden; pin projects show it.
        assertTrue(detail.findViewById<View>(R.id.ll_pin_cow_edit).visibility != View.VISIBLE)
        // the inner detail page
        assertTrue(waitFor { shadowOf(detail.findViewById<WebView>(R.id.webView1)).lastLoadedUrl?.endsWith("page/project.html?projectId=1") == true })
        // safety picture of the bull: its policy page
        Herd.clickable(detail.findViewById(R.id.vp_cow)).first().performClick()
        // Read without waiting, because the click records the start within performClick itself.
        assertTrue(shadowOf(detail).nextStartedActivity.getStringExtra(WebviewActivity.urlKey).contains("page/policy.html?ear=EA1001"))
        // a tap on a picture opens it large
        Herd.clickable(detail.findViewById(R.id.banner_detail_cow)).first().performClick()
        val large = next(detail, LargePicActivity::class.java)
        // The detail's single picture arrives as a single banner in the viewer.
        assertEquals(1, large.banners.size)

        // the pin tab lists the pin project with its shares left
        feed()!!.view!!.findViewById<RecyclerView>(R.id.rv_home_feed_layout).getChildAt(1).findViewById<View>(R.id.rl_feed_tab).performClick()
        Herd.layout(home)
        val pins = feed()!!.view!!.findViewById<RecyclerView>(R.id.rv_feed_list).getChildAt(0).findViewById<RecyclerView>(R.id.rv_list_type)
        assertEquals("拼牛", pins.getChildAt(0).findViewById<TextView>(R.id.producttypestr).text.toString())
        // Only the prefix is checked, leaving the share count itself free.
        assertTrue(pins.getChildAt(0).findViewById<TextView>(R.id.pin_counts).text.startsWith("可拼"))
    }

    @Test
    fun pinProjectCountsSharesAndGroupProjectShowsItsHerd() {
        val phone = "13915000002"
        // A verified user with a card, so the purchase can run through to the payment dialogs.
        Herd.logIn(phone, verified = true, card = true)
        val pin = Herd.openProject(2)
        // 1份 is the starting share count and appears once the detail has loaded.
        assertTrue(waitFor { pin.findViewById<TextView>(R.id.tv_fenshu).text == "1份" })
        assertEquals(View.VISIBLE, pin.findViewById<View>(R.id.ll_pin_cow_edit).visibility)
        // extraDescription's <%projectIVO.residuePointStr%> filled
        assertTrue(pin.findViewById<TextView>(R.id.tv_lable_deal).text.matches(Regex("本期拼购剩余\\d+份")))
        pin.findViewById<View>(R.id.iv_add).performClick()
        // One tap on plus raises the count from 1 to 2.
        assertTrue(waitFor { pin.findViewById<TextView>(R.id.tv_cow_amount).text == "2" })
        // The income figure is recomputed for two shares.
        assertEquals("预期收益49.32元", pin.findViewById<TextView>(R.id.nhsy).text.toString())
        pin.findViewById<View>(R.id.bt_money).performClick()
        // two shares are ordered and charged
        next(pin, CowConfirmOrderActivity::class.java)
        assertTrue(waitFor { Herd.dialog<PayWayDialog>() != null })
        // The dialog charges 2000.00 for the two shares. It uses the halfwidth yen sign, while the
        // order page's total uses the fullwidth one.
        assertEquals("¥2000.00", Herd.dialog<PayWayDialog>()!!.findViewById<TextView>(R.id.tv_need_pay_money).text.toString())
        Herd.dialog<PayWayDialog>()!!.findViewById<View>(R.id.tv_pay).performClick()
        assertTrue(waitFor { Herd.dialog<PayCodeDialog>() != null })
        // The pay tap creates exactly one order; point holds the share count and amount holds the
        // total.
        val order = server.investOrders(phone).single()
        assertEquals(2, order.point)
        assertEquals(2000.0, order.amount, 0.001)

        val group = Herd.openProject(4)
        // Project 4 is the group project, and its herd size reads 3头.
        assertTrue(waitFor { group.findViewById<TextView>(R.id.tv_qun_count_value).text == "3头" })
        assertEquals("母", group.findViewById<TextView>(R.id.tv_value).text.toString()) // sex 1, as GenderUtil reads it
        val ears = group.findViewById<LinearLayout>(R.id.ll_ear)
        // allTexts walks the ear-tag row and returns its texts in order, one per animal.
        assertEquals(listOf("EG4001", "EG4002", "EG4003"), Herd.allTexts(ears))
        group.findViewById<View>(R.id.ll_bd).performClick()
        // The policy row opens the policy page for the first ear tag.
        assertTrue(shadowOf(group).nextStartedActivity.getStringExtra(WebviewActivity.urlKey).contains("page/policy.html?ear=EG4001"))
    }

    @Test
    fun buyingNeedsLoginAndPinBuyingNeedsRealName() {
        TestHost.fresh()
        // Without a login, the buy button on project 1 leads to the password login page.
        val anonymous = Herd.openProject(1)
        // The button is enabled only once the detail has loaded, so tapping earlier would prove
        // nothing.
        assertTrue(waitFor { anonymous.findViewById<View>(R.id.bt_money).isEnabled })
        anonymous.findViewById<View>(R.id.bt_money).performClick()
        next(anonymous, PwdLoginActivity::class.java)

        // logIn resets the host, so the unverified user starts from clean state.
        Herd.logIn("13915000003", verified = false)
        val pin = Herd.openProject(2)
        assertTrue(waitFor { pin.findViewById<TextView>(R.id.tv_fenshu).text == "1份" })
        pin.findViewById<View>(R.id.bt_money).performClick()
        // The real-name prompt is a dialog, and no activity starts while it shows.
        val prompt = ShadowDialog.getLatestDialog()
        assertEquals("拼牛前请先完成实名认证", prompt.findViewById<TextView>(R.id.content).text.toString())
        assertEquals(null, shadowOf(pin).nextStartedActivity)
        // 前去处理 leads to the account centre, whose 实名认证 row completes it
        prompt.findViewById<View>(R.id.right).performClick()
        // The prompt's right button leads to the account centre.
        assertEquals(AccountCentralActivity::class.java.name, shadowOf(pin).nextStartedActivity.component!!.className)

        // an unknown project: the server's error is shown
        Herd.openProject(99)
        // Project 99 is unknown to the server, and the server's error text comes back as a toast.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "项目不存在" })
    }

    @Test
    fun buyingACowChargesTheCardOnlyAfterTheSmsCodeAndTheOrderStaysUnpaid() {
        val phone = "13915000004"
        // Verified and with a card, so only the SMS step can hold up the charge.
        Herd.logIn(phone, verified = true, card = true)
        val detail = Herd.openProject(1)
        assertTrue(waitFor { detail.findViewById<View>(R.id.bt_money).isEnabled })
        detail.findViewById<View>(R.id.bt_money).performClick()
        val confirm = next(detail, CowConfirmOrderActivity::class.java)
        // the new user's red packet is taken off the price; the pay ways open by themselves
        assertTrue(waitFor { Herd.dialog<PayWayDialog>() != null })
        // The new user's 20.00 red packet is taken off the 10000 price, giving 9980.00.
        assertEquals("￥9980.00", confirm.findViewById<TextView>(R.id.totalAmount).text.toString())
        assertEquals("20.00", confirm.findViewById<TextView>(R.id.tv_red_package).text.toString())
        // The pay dialog opens by itself and is cancelled so the agreement tick can be tested.
        Herd.dialog<PayWayDialog>()!!.cancel()

        // the agreement comes ticked; without the tick there's no order
        assertTrue(confirm.findViewById<View>(R.id.tv_commit_order).isEnabled)
        confirm.findViewById<CheckBox>(R.id.cb_agree).isChecked = false
        // With the tick cleared, the commit tap shows a toast instead of placing an order.
        confirm.findViewById<View>(R.id.tv_commit_order).performClick()
        assertEquals("请先确认协议！", ShadowToast.getTextOfLatestToast())
        confirm.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        confirm.findViewById<View>(R.id.tv_commit_order).performClick()
        assertTrue(waitFor { Herd.dialog<PayWayDialog>() != null })
        val payWay = Herd.dialog<PayWayDialog>()!!
        // With the tick back, the pay dialog reopens charging the same 9980.00.
        assertEquals("¥9980.00", payWay.findViewById<TextView>(R.id.tv_need_pay_money).text.toString())
        payWay.findViewById<View>(R.id.tv_pay).performClick()

        assertTrue(waitFor { Herd.dialog<PayCodeDialog>() != null })
        val order = server.investOrders(phone).single()
        // Tapping pay has already created the order, unpaid with status 0 and need 9980, before
        // any SMS code is entered.
        assertEquals(0, order.status)
        assertEquals(9980.0, order.need, 0.001)
        val code = Herd.dialog<PayCodeDialog>()!!
        // A leading x makes the code wrong on purpose, so the error toast must appear and the same
        // dialog takes the right code next.
        code.findViewById<EditText>(R.id.et_code).setText("x" + server.lastSmsCode(phone))
        code.findViewById<View>(R.id.tv_ok).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" })
        code.findViewById<EditText>(R.id.et_code).setText(server.lastSmsCode(phone))
        code.findViewById<View>(R.id.tv_ok).performClick()
        // peekNextStartedActivity looks without consuming, so the wait can poll and the next line
        // still takes the intent.
        assertTrue(waitFor { shadowOf(confirm).peekNextStartedActivity()?.component?.className == CommetWebviewActivity::class.java.name })
        // The result page's URL carries the order number from the server's own record.
        assertTrue(shadowOf(confirm).nextStartedActivity.getStringExtra(WebviewActivity.urlKey).contains("payResult.html?orderNo=" + order.orderNo))
        // the billing stand-in never confirms: the order waits for its payment
        assertEquals(0, server.investOrders(phone).single().status)
    }

    @Test
    fun confirmingWithoutRealNameLeadsToRealNameAuthentication() {
        Herd.logIn("13915000005", verified = false)
        // Built directly with the extras the detail page would pass: project 1 as a String, no
        // picture, type 0 and sale allowed.
        val confirm = Robolectric.buildActivity(CowConfirmOrderActivity::class.java, Intent()
            .putExtra("projectId", "1").putExtra("cowPicture", "").putExtra("type", 0).putExtra("allowSale", true)).setup().get()
        // Polls until any activity starts; next then requires it to be the real-name page.
        assertTrue(waitFor { shadowOf(confirm).peekNextStartedActivity() != null })
        next(confirm, RealNameAuthenActivity::class.java)
    }

    @Test
    fun theConfirmedPriceTakesOffTheRedPacketAndTheRateCouponWhicheverIsChosenLast() {
        val user = Herd.logIn("13915000006", verified = true)
        val now = System.currentTimeMillis()
        user.packets.add(RancherServer.Packet().apply {
            // A type 6 packet worth 30.00, valid from now for 86400000 ms, which is one day, added
            // on the server as a rate coupon.
            id = 990006; type = 6; amount = 30.0; useLimit = ""; descript = "加息券"; sent = now; expires = now + 86400000L
        })
        val confirm = Robolectric.buildActivity(CowConfirmOrderActivity::class.java, Intent()
            .putExtra("projectId", "1").putExtra("cowPicture", "").putExtra("type", 0).putExtra("allowSale", true)).setup().get()
        val total = { confirm.findViewById<TextView>(R.id.totalAmount).text.toString() }
        // both come chosen: 10000 less the 20.00 red packet and the 30.00 coupon
        assertTrue(waitFor { Herd.dialog<PayWayDialog>() != null })
        assertEquals("￥9950.00", total())
        // For each picker row, choosing its second entry must leave the total at 9950.00.
        for (row in listOf(R.id.ll_red_p, R.id.ll_cow_juan)) {
            // The pay dialog reopens after every change, so it is cancelled before each row tap.
            Herd.dialog<PayWayDialog>()!!.cancel()
            confirm.findViewById<View>(row).performClick()
            val pick = ShadowDialog.getLatestDialog()
            val rows = pick.findViewById<RecyclerView>(R.id.rv_list)
            // Layout runs inside the polled condition, because the picker's rows exist only after
            // its data arrives and a layout pass; two rows are expected.
            assertTrue(waitFor { Herd.layout(pick.window!!.decorView); rows.childCount == 2 })
            rows.getChildAt(1).performClick()
            assertTrue(waitFor { Herd.dialog<PayWayDialog>() != null })
            assertEquals("￥9950.00", total())
        }
    }

    @Test
    fun aPinProjectBuysNothingBeforeItsPriceArrives() {
        Herd.logIn("13915000007", verified = true)
        // the stand-in answers one call at a time: holding it keeps the price from answering
        val pin = synchronized(server) { Herd.openProject(2) }
        val button = pin.findViewById<View>(R.id.bt_money)
        var tapped = false
        // Polls at most ten seconds, every 50 ms.
        val end = System.currentTimeMillis() + 10000
        while (!tapped && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            synchronized(server) {
                // Idling the main looper while holding the lock runs the detail's callbacks. The
                // price request they send cannot be answered before the tap below.
                shadowOf(Looper.getMainLooper()).idle()
                // the detail's answer enables the button and asks for the price, which waits
                if (button.isEnabled) { button.performClick(); tapped = true }
            }
        }
        assertTrue(tapped)
        // Nothing starts, because a tap before the price arrives buys nothing.
        assertEquals(null, shadowOf(pin).nextStartedActivity)
    }
}

/** What the livestock tests share: a logged-in user with or without real name and card, screens laid out, dialogs. */
internal object Herd {

    /**
     * Resets the host, signs the phone up and stores it as the app's current account. Real name
     * and card are written straight onto the server's user record, so later requests see them
     * without going through the app.
     */
    fun logIn(phone: String, verified: Boolean = false, card: Boolean = false): RancherServer.User {
        TestHost.fresh()
        TestHost.signUp(phone)
        AppPrefs.getInstance().putString(AppPrefs.keyUserAccount, phone)
        val user = server.user(phone)
        if (verified) user.realName = "张三"
        if (card) user.cards.add(RancherServer.Card().apply {
            // The card id is 9000 plus the phone's last three digits, so a phone ending in 002
            // gets card 9002.
            id = 9000 + phone.takeLast(3).toInt(); cardNo = "6222020000001234"; this.phone = phone; trueName = "张三"
            bank = JsonObject().apply { addProperty("name", "示例银行") }
        })
        return user
    }

    /**
     * Passes projectId as an Int, whereas the confirm-page tests pass it as a String.
     */
    fun openProject(id: Int): ClaimDetailActivity =
        Robolectric.buildActivity(ClaimDetailActivity::class.java, Intent().putExtra("projectId", id)).setup().get()

    fun layout(activity: Activity) = layout(activity.window.decorView)

    fun layout(view: View) {
        // Measures exactly at 1080 by 1920 and lays out at the origin, so RecyclerViews get a size
        // and bind their rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /**
     * Depth-first, parent before children, so first() is the outermost view with a click listener.
     */
    fun clickable(view: View): List<View> =
        (if (view.hasOnClickListeners()) listOf(view) else emptyList()) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { clickable(view.getChildAt(it)) } else emptyList()

    /**
     * Any TextView subclass, such as a Button or EditText, counts as text, and the walk stops
     * there.
     */
    fun allTexts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { allTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Counts the latest dialog only if it is a T and still showing, so an older T behind a newer
     * dialog is never returned.
     */
    inline fun <reified T : Dialog> dialog(): T? = (ShadowDialog.getLatestDialog() as? T)?.takeIf { it.isShowing }
}
