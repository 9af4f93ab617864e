/*
 * Checks the my-livestock screens against TestHost.server: MyCowActivity's order lists by type and
 * state, the unpaid, paid, pin and group detail screens, and paying, cancelling and selling back.
 * Each test logs in a verified user through Herd and places orders with order(), which posts
 * investment/submitOrder through the app's HttpUtil. It then moves them on with server.markPaid or
 * a cancel call. rows() wraps a tab fragment's list in Rows, so rows are found by order number and
 * rebound as the list would; Herd.layout must run before child views are indexed. Results are read
 * from the screens and the server's order status: 0 unpaid, 4 cancelled, 2 sold.
 */
package com.quaronor.rancher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.BackBillActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.MyCowActivity
import com.quaronor.rancher.activity.MyCowNoPayDetailActivity
import com.quaronor.rancher.activity.MyFeedDetailActivity
import com.quaronor.rancher.activity.MyGroupBullsDetailActivity
import com.quaronor.rancher.activity.MyPinBullsDetailActivity
import com.quaronor.rancher.activity.SaleCowActivity
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.bean.KeyValue
import com.quaronor.rancher.bean.MyCowBean
import com.quaronor.rancher.bean.SubmitBean
import com.quaronor.rancher.fragment.MyCowNoPayFragment
import com.quaronor.rancher.fragment.MyGroupCowFragment
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.OrderNavigator
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.BaseEventActivity
import unnamed.PayCodeDialog
import unnamed.PayWayDialog
import unnamed.PromptDialog
import java.time.Duration

/** My livestock: the order lists by project type and state, the order detail screens and their buttons. */
@RunWith(RobolectricTestRunner::class)
class MyCowJobsTest {

    @Test
    fun myPastureFromTheUserTabListsTheUnpaidOrderAndCancelMovesIt() {
        val phone = "13915000101"
        Herd.logIn(phone, verified = true)
        val orderNo = order(1)
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent().putExtra("home_tag", "user")).setup().get()
        // The list may not exist or be filled yet, so a missing view or adapter counts as zero
        // items.
        assertTrue(waitFor { (home.findViewById<RecyclerView?>(R.id.rv_user_data)?.adapter?.itemCount ?: 0) > 0 })
        val icons = home.findViewById<RecyclerView>(R.id.rv_user_data)
        // Laying out the home screen gives the icon list children to search for the one labelled
        // 我的认养.
        Herd.layout(home)
        (0 until icons.childCount).map { icons.getChildAt(it) }.first { "我的认养" in Herd.allTexts(it) }.performClick()

        val mine = next(home, MyCowActivity::class.java)
        // MyCowActivity builds its five tab fragments after loading, so the test waits for all of
        // them.
        assertTrue(waitFor { mine.fragments.size == 5 })
        assertEquals(listOf("全部", "待支付", "认养中", "已出售", "已取消"), Herd.allTexts(mine.findViewById(R.id.st_layout)))
        val all = rows(mine, 0)
        // This wait's result isn't asserted; the equality check below does the real test.
        waitFor { all.adapter.data.isNotEmpty() }
        waitFor(2) { false } // the tabs' own loads settle before the cancel
        assertEquals(listOf(orderNo), all.adapter.data.map { (it as MyCowBean).orderNo })
        Herd.layout(mine)
        // The only row, the unpaid order, carries a cancel button; the prompt's right button
        // confirms.
        all.rv.getChildAt(0).findViewById<View>(R.id.cancel_order).performClick()
        (ShadowDialog.getLatestDialog() as PromptDialog).findViewById<View>(R.id.right).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "取消订单成功" })
        // The cancelled order has left the list by the time the toast shows.
        assertEquals(0, all.adapter.data.size)
        // single() also requires the user to have exactly one order.
        assertEquals(4, server.investOrders(phone).single().status)
    }

    @Test
    fun payingFromTheListAsksForTheSmsCodeAndTheOrderStaysUnpaid() {
        val phone = "13915000102"
        Herd.logIn(phone, verified = true, card = true)
        // Two unpaid orders; the list shows the later one first, so index 0 is unpaid and index 1
        // is paidMeanwhile.
        val paidMeanwhile = order(1)
        val unpaid = order(1)
        val mine = myCows("0")
        val list = rows(mine, 0)
        assertTrue(waitFor { list.adapter.data.size == 2 })
        // Paid on the server only after the list loaded, so that row still shows its pay button.
        server.markPaid(paidMeanwhile)
        Herd.layout(mine)
        // the list still offers to pay the order the server has closed meanwhile: the server says no
        list.rv.getChildAt(1).findViewById<View>(R.id.go_pay).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "订单已支付或已关闭" })

        list.rv.getChildAt(0).findViewById<View>(R.id.go_pay).performClick()
        assertTrue(waitFor { Herd.dialog<PayWayDialog>() != null })
        Herd.dialog<PayWayDialog>()!!.findViewById<View>(R.id.tv_pay).performClick()
        assertTrue(waitFor { Herd.dialog<PayCodeDialog>() != null })
        val code = Herd.dialog<PayCodeDialog>()!!
        code.findViewById<View>(R.id.tv_ok).performClick()
        // The empty code is refused straight away, so the toast is checked without waiting.
        assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast())
        // The code the server last texted this phone.
        code.findViewById<EditText>(R.id.et_code).setText(server.lastSmsCode(phone))
        code.findViewById<View>(R.id.tv_ok).performClick()
        assertTrue(waitFor { shadowOf(mine).peekNextStartedActivity() != null })
        // nextStartedActivity also takes the intent off the queue; the payment ends on the web
        // result page for this order.
        assertTrue(shadowOf(mine).nextStartedActivity.getStringExtra(WebviewActivity.urlKey).contains("payResult.html?orderNo=$unpaid"))
        // The order is still unpaid afterwards: sending the code only leads to the result page.
        assertEquals(0, server.investOrders(phone).first { it.orderNo == unpaid }.status)
    }

    @Test
    fun unpaidOrderDetailCountsDownCancelsAndPays() {
        val phone = "13915000103"
        Herd.logIn(phone, verified = true, card = true)
        val orderNo = order(1)
        val mine = myCows("0")
        val list = rows(mine, 0)
        assertTrue(waitFor { list.adapter.data.size == 1 })
        Herd.layout(mine)
        list.rv.getChildAt(0).performClick()
        val detail = next(mine, MyCowNoPayDetailActivity::class.java)
        // The countdown line appears once the detail has loaded, which is why this is the wait.
        assertTrue(waitFor { detail.findViewById<TextView>(R.id.tv_time1).text.endsWith("后自动关闭") })
        assertEquals("订单编号：$orderNo", detail.findViewById<TextView>(R.id.tv_order_no).text.toString())
        assertEquals("10000.00元", detail.findViewById<TextView>(R.id.tv_total).text.toString())
        // The three parts, stripped of 元 and parsed, add up to the 10000.00 total within 0.001.
        assertEquals(10000.0, listOf(R.id.tv_unitPrice, R.id.tv_feed_money, R.id.tv_manager_money)
            .sumOf { detail.findViewById<TextView>(it).text.removeSuffix("元").toString().toDouble() }, 0.001)
        assertEquals(listOf("产品名称：西门塔尔牛认养A期", "性别：母", "耳标号：EA1001"),
            listOf(R.id.tv_project_name, R.id.tv_sex, R.id.tv_ear_number1).map { detail.findViewById<TextView>(it).text.toString() })

        detail.findViewById<View>(R.id.tv_order_pay).performClick()
        assertTrue(waitFor { Herd.dialog<PayWayDialog>() != null })
        Herd.dialog<PayWayDialog>()!!.findViewById<View>(R.id.tv_pay).performClick()
        assertTrue(waitFor { Herd.dialog<PayCodeDialog>() != null })
        // The pay-code SMS names the order number.
        assertTrue(server.smsTo(phone).last().contains(orderNo))
        // Cancelling the code dialog opens a fresh detail screen for the same order, kept as
        // reopened for later.
        Herd.dialog<PayCodeDialog>()!!.findViewById<View>(R.id.tv_cancel).performClick()
        val reopened = next(detail, MyCowNoPayDetailActivity::class.java)
        assertTrue(waitFor { reopened.findViewById<TextView>(R.id.tv_order_no).text == "订单编号：$orderNo" })

        detail.findViewById<View>(R.id.tv_order_cancel).performClick()
        (ShadowDialog.getLatestDialog() as PromptDialog).findViewById<View>(R.id.right).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "取消订单成功" })
        // The cancel reaches the server, which sets status 4; the detail then hands over to
        // MyCowActivity.
        assertEquals(4, server.investOrders(phone).single().status)
        next(detail, MyCowActivity::class.java)
        // cancelling it again from the screen opened before: the server refuses and says why
        reopened.findViewById<View>(R.id.tv_order_cancel).performClick()
        (ShadowDialog.getLatestDialog() as PromptDialog).findViewById<View>(R.id.right).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "订单当前状态不可取消" })
    }

    @Test
    fun paidOrderDetailShowsTheBillAndTheAgreementAndSellsTheCowBack() {
        val phone = "13915000104"
        Herd.logIn(phone, verified = true)
        val orderNo = order(1)
        server.markPaid(orderNo)
        val mine = myCows("0")
        val list = rows(mine, 0)
        assertTrue(waitFor { list.adapter.data.size == 1 })
        Herd.layout(mine)
        list.rv.getChildAt(0).performClick()
        // A paid plain order opens MyFeedDetailActivity instead of the unpaid detail.
        val detail = next(mine, MyFeedDetailActivity::class.java)
        val buttons = detail.findViewById<RecyclerView>(R.id.rv_list_myFeed)
        // The detail's two buttons come from a list that fills after loading; the first opens the
        // bill, the second the sale page.
        assertTrue(waitFor { (buttons.adapter?.itemCount ?: 0) == 2 })
        assertEquals("订单编号：$orderNo", detail.findViewById<TextView>(R.id.tv_pin_order_no).text.toString())
        assertEquals(listOf("产品名称：西门塔尔牛认养A期", "性别：母", "耳标号：EA1001"),
            listOf(R.id.tv_pin_project_name, R.id.tv_pin_sex, R.id.tv_pin_ear_number1).map { detail.findViewById<TextView>(it).text.toString() })
        // Layout gives the buttons list its children to click.
        Herd.layout(detail)
        detail.findViewById<View>(R.id.tv_buyAgreeText).performClick()
        // The agreement link opens a web page whose URL holds page/buyAgree.html.
        assertTrue(shadowOf(detail).nextStartedActivity.getStringExtra(WebviewActivity.urlKey).contains("page/buyAgree.html"))

        buttons.getChildAt(0).performClick()
        val bill = next(detail, BackBillActivity::class.java)
        assertTrue(waitFor { bill.findViewById<TextView>(R.id.tv_order_id).text == "订单编号：$orderNo" })
        assertEquals("394.52元", bill.findViewById<TextView>(R.id.tv_bill_money).text.toString())

        buttons.getChildAt(1).performClick()
        val sale = next(detail, SaleCowActivity::class.java)
        assertTrue(waitFor { sale.findViewById<TextView>(R.id.ear_number).text == "EA1001" })
        assertEquals("10000.00元", sale.findViewById<TextView>(R.id.tv_all_amount).text.toString())
        // Label and price sit in separate views, so they are joined with a space before comparing.
        assertEquals("认养金额 10000.00", sale.findViewById<TextView>(R.id.tv_niuz).text.toString() + " " + sale.findViewById<TextView>(R.id.tv_price).text)
        sale.findViewById<View>(R.id.btn_sale).performClick()
        (ShadowDialog.getLatestDialog() as PromptDialog).findViewById<View>(R.id.right).performClick()
        // The safe casts keep the wait polling while the latest dialog is another kind or missing;
        // it ends when the result prompt reports the payout.
        assertTrue(waitFor { (ShadowDialog.getLatestDialog() as? PromptDialog)?.findViewById<TextView>(R.id.content)?.text.toString() == "回款10000.00元已转入账户余额" })
        // Sold: status 2, and the 10000.00 paid goes to the user's balance.
        assertEquals(2, server.investOrders(phone).single().status)
        assertEquals(10000.0, server.user(phone).balance, 0.001)
        // once sold, the sale page can't be had again
        Robolectric.buildActivity(SaleCowActivity::class.java, sale.intent).setup()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "当前订单不可出售" })
    }

    @Test
    fun pinAndGroupListsOpenTheirOwnDetailScreens() {
        val phone = "13915000105"
        Herd.logIn(phone, verified = true)
        // A pin order of two shares (point = 2) that stays unpaid, while the group order is paid.
        val pinNo = order(2, point = 2)
        val groupNo = order(4)
        server.markPaid(groupNo)

        val pins = myCows("1")
        val pinList = rows(pins, 0)
        assertTrue(waitFor { pinList.adapter.data.size == 1 })
        Herd.layout(pins)
        // The list row writes its progress with an ASCII colon, the detail below with a full-width
        // one.
        assertTrue(pinList.rv.getChildAt(0).findViewById<TextView>(R.id.rate).text.matches(Regex("拼购进度:\\d+%")))
        pinList.rv.getChildAt(0).performClick()
        val pin = next(pins, MyPinBullsDetailActivity::class.java)
        assertTrue(waitFor { pin.findViewById<TextView>(R.id.tv_orderr).text == "订单编号：$pinNo" })
        // The unpaid pin detail shows its timer block.
        assertEquals(View.VISIBLE, pin.findViewById<View>(R.id.ll_timer).visibility)
        assertTrue(pin.findViewById<TextView>(R.id.tv2).text.matches(Regex("拼购进度：\\d+%")))
        pin.findViewById<View>(R.id.tv_cancel_order).performClick()
        (ShadowDialog.getLatestDialog() as PromptDialog).findViewById<View>(R.id.right).performClick()
        // Status 4 on the server marks the pin order cancelled; the screen then starts
        // MyCowActivity.
        assertTrue(waitFor { server.investOrders(phone).first { it.orderNo == pinNo }.status == 4 })
        assertTrue(waitFor { shadowOf(pin).peekNextStartedActivity() != null })
        // the cancelled order's row gives back its shares, and its detail lists the closed order's rows
        val closed = next(pin, MyCowActivity::class.java)
        val closedList = rows(closed, 0)
        assertTrue(waitFor { closedList.adapter.data.size == 1 })
        Herd.layout(closed)
        // The two shares ordered with point = 2 are the ones reported back: 已退回2份.
        assertEquals("已退回2份", closedList.rv.getChildAt(0).findViewById<TextView>(R.id.tv_divide).text.toString())
        closedList.rv.getChildAt(0).performClick()
        val closedPin = next(closed, MyPinBullsDetailActivity::class.java)
        assertTrue(waitFor { closedPin.findViewById<RecyclerView>(R.id.rv_list_infos).adapter != null })
        // The closed order's detail lists four key-value rows, each joined with a space, ending
        // with its cancelled state.
        assertEquals(listOf("认养金额 2000.00元", "预期收益 49.32元", "认养期限 120天", "订单状态 已取消"),
            (closedPin.findViewById<RecyclerView>(R.id.rv_list_infos).adapter as BaseQuickAdapter<*, *>).data.map { (it as KeyValue).key + " " + it.value })

        val groups = myCows("3")
        val groupList = rows(groups, 0)
        assertTrue(waitFor { groupList.adapter.data.size == 1 })
        Herd.layout(groups)
        groupList.rv.getChildAt(0).performClick()
        val group = next(groups, MyGroupBullsDetailActivity::class.java)
        // The paid group detail's two buttons; the second opens the sale page.
        val buttons = group.findViewById<RecyclerView>(R.id.rv_list)
        assertTrue(waitFor { (buttons.adapter?.itemCount ?: 0) == 2 })
        Herd.layout(group)
        buttons.getChildAt(1).performClick()
        val sale = next(group, SaleCowActivity::class.java)
        // For a group order the sale page shows a head count, here 3头.
        assertTrue(waitFor { sale.findViewById<TextView>(R.id.tv_qun_zj_value).text == "3头" })
    }

    @Test
    fun orderNavigatorOpensTheScreenForTheOrdersState() {
        val phone = "13915000106"
        Herd.logIn(phone, verified = true)
        val unpaid = order(1)
        val paid = order(4).also { server.markPaid(it) }
        // A bare Activity serves as host, so only OrderNavigator decides which screen starts.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each call takes the started intent off the queue with nextStartedActivity, so the next
        // call sees only its own.
        fun open(id: String): Intent {
            OrderNavigator.loadOrderDetail(host, hashMapOf("investId" to id))
            assertTrue(waitFor { shadowOf(host).peekNextStartedActivity() != null })
            return shadowOf(host).nextStartedActivity
        }
        assertEquals(MyCowNoPayDetailActivity::class.java.name, open(id(phone, unpaid)).component!!.className)
        // A paid order of project 4 also opens MyFeedDetailActivity.
        assertEquals(MyFeedDetailActivity::class.java.name, open(id(phone, paid)).component!!.className)
        // an order that isn't there: back to the list, with the server's word
        assertEquals(MyCowActivity::class.java.name, open("999999").component!!.className)
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recycledUnpaidRowsDropTheirCountdownAndCountOnFromWhatIsLeft() {
        val phone = "13915000107"
        Herd.logIn(phone, verified = true)
        val paid = order(1).also { server.markPaid(it) }
        val unpaid = order(1)
        // This pin order is cancelled at once, making it the closed order the pin list pairs with
        // its unpaid one.
        val pinClosed = order(2, point = 2).also { api("investment/cancelOrder", mapOf("orderNo" to it)) }
        val pinUnpaid = order(2, point = 2)
        val groupPaid = order(4).also { server.markPaid(it) }
        val groupUnpaid = order(4)

        val plain = rows(myCows("0"), 0)
        // Plain list: the unpaid row's stay_time clock, then the same row bound to the paid order.
        recycle(plain, unpaid, paid, R.id.stay_time) { row ->
            // a paid row shows the interest line, not the sale interest that only a sold pin order shows
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ll_interest).visibility)
            assertTrue(row.findViewById<View>(R.id.sale_interest).visibility != View.VISIBLE)
        }
        val pins = rows(myCows("1"), 0)
        // Pin list: the unpaid row rebound to the closed pin order.
        recycle(pins, pinUnpaid, pinClosed, R.id.stay_time) { row ->
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tv_divide).visibility)
            // the closed order's given-back line is not left on the unpaid order's row
            pins.bind(pins.rv.getChildViewHolder(row), pins.position(pinUnpaid))
            assertTrue(row.findViewById<View>(R.id.tv_divide).visibility != View.VISIBLE)
            // Rebinding to the closed order leaves the holder bound to the other order, as recycle
            // expects for its two-second check.
            pins.bind(pins.rv.getChildViewHolder(row), pins.position(pinClosed))
        }
        // Group list: the clock is tv41 and no extra check is made.
        recycle(rows(myCows("3"), 0), groupUnpaid, groupPaid, R.id.tv41) {}
    }

    /**
     * Binds the unpaid order's row again 5 s on, which must count on from what is left; then binds it
     * to [other] as the list does when it recycles a row and checks it with [check]: the unpaid
     * order's countdown (whose end removes the row's order) no longer runs there.
     */
    private fun recycle(list: Rows, unpaid: String, other: String, clockId: Int, check: (View) -> Unit) {
        // Both orders must be listed before their positions are looked up, since position gives -1
        // for a missing one.
        assertTrue(waitFor { list.has(unpaid) && list.has(other) })
        // Layout creates the holders; findViewHolderForAdapterPosition would give null for a row
        // not laid out and !! would throw.
        Herd.layout(list.rv)
        val holder = list.rv.findViewHolderForAdapterPosition(list.position(unpaid))!!
        val clock = holder.itemView.findViewById<TextView>(clockId)
        // The clock reads as colon-separated numbers once the countdown has started.
        assertTrue(waitFor { clock.text.contains(":") })
        val shown = seconds(clock.text)
        // Advances the main looper's clock by 5 seconds, running the ticks posted meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Rebinding the same order must resume from the time left, not restart the full countdown.
        list.bind(holder, list.position(unpaid))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // At least 5 seconds fewer: a clock that showed 300 must now show 295 or less.
        assertTrue("${clock.text} 5 s after $shown", seconds(clock.text) <= shown - 5)
        list.bind(holder, list.position(other))
        check(holder.itemView)
        // Blanked so that a tick of the unpaid order's countdown still writing to this row would
        // show within the next 2 seconds.
        clock.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("the unpaid order's countdown goes on in the row", "", clock.text.toString())
    }

    /**
     * Folds colon-separated parts into seconds, multiplying the total so far by 60 before adding
     * each part: 01:02:03 gives (1 × 60 + 2) × 60 + 3 = 3723, and 29:59 gives 1799; a part that
     * isn't a number throws.
     */
    private fun seconds(clock: CharSequence) = clock.split(":").fold(0) { sum, part -> sum * 60 + part.trim().toInt() }

    @Test
    fun groupDetailShowsACancelledOrderOpensTheAgreementBelowTheRedPacketAndGoesBackToTheGroups() {
        val phone = "13915000112"
        val user = Herd.logIn(phone, verified = true)
        // The held order uses the id of the user's first type-2 red packet as hongbaoId.
        val held = order(4, packet = user.packets.first { it.type == 2 }.id.toString())
        server.markPaid(held)
        val cancelled = order(4)
        var done: Any? = null
        // done takes either the answer or the error, so the wait ends whichever way the cancel
        // goes.
        HttpUtil.postData("investment/cancelOrder", hashMapOf("orderNo" to cancelled, "orderType" to "investment"), CommonBean::class.java)
            .subscribe({ done = it }, { done = it })
        assertTrue(waitFor { done != null })

        // Opens the group detail by the order's server id, passed as an Int extra.
        fun detail(orderNo: String) = Robolectric.buildActivity(MyGroupBullsDetailActivity::class.java,
            Intent().putExtra("investmentId", id(phone, orderNo).toInt())).setup().get()
        val closed = detail(cancelled)
        // The cancelled order's detail must load its info rows too.
        assertTrue(waitFor { closed.findViewById<RecyclerView>(R.id.rv_list_infos).adapter != null })

        val group = detail(held)
        // Re-reads the adapter on each call, since the info list gets its adapter only after
        // loading.
        val infos = { group.findViewById<RecyclerView>(R.id.rv_list_infos).adapter as BaseQuickAdapter<*, *>? }
        assertTrue(waitFor { infos() != null })
        val rows = infos()!!
        // Row 8 of the held order's info list is the red-packet deduction.
        assertEquals("红包抵扣", (rows.data[8] as KeyValue).key)
        // Calls the info list's child-click listener directly on its last row with a throwaway
        // View, as a tap there would; that row opens the agreement.
        @Suppress("UNCHECKED_CAST")
        (rows as BaseQuickAdapter<Any, *>).onItemChildClickListener!!.onItemChildClick(rows, View(group), rows.data.size - 1)
        assertTrue(shadowOf(group).nextStartedActivity.getStringExtra(WebviewActivity.urlKey).contains("page/buyAgree.html"))

        // Going back from the group detail starts MyCowActivity.
        group.onBackPressed()
        val groups = next(group, MyCowActivity::class.java)
        assertTrue(waitFor { groups.fragments.size == 5 })
        // Both group orders, the held and the cancelled, are listed.
        assertTrue(waitFor { rows(groups, 0).adapter.data.size == 2 })
    }

    @Test
    fun aRefreshBuildsTheTabsOnceMore() {
        Herd.logIn("13915000108", verified = true)
        order(1)
        val mine = myCows("0")
        assertTrue(waitFor { rows(mine, 0).adapter.data.size == 1 })
        // Kept to compare identity: a rebuilt tab is a new fragment object.
        val before = mine.fragments[0]
        // Posting refreshTag on the default EventBus makes MyCowActivity rebuild its tabs, as the
        // checks below require.
        EventBus.getDefault().post(BaseEventActivity.refreshTag)
        assertTrue(waitFor { mine.fragments.isNotEmpty() && mine.fragments[0] !== before })
        assertEquals(5, mine.fragments.size)
        assertEquals(listOf("全部", "待支付", "认养中", "已出售", "已取消"), Herd.allTexts(mine.findViewById(R.id.st_layout)))
        assertTrue(waitFor { rows(mine, 0).adapter.data.size == 1 })
    }

    @Test
    fun paidDetailThatFailedToLoadIgnoresTaps() {
        Herd.logIn("13915000109", verified = true)
        // 999999 matches no order, so the load fails with a toast.
        val detail = Robolectric.buildActivity(MyFeedDetailActivity::class.java, Intent().putExtra("investmentId", 999999)).setup().get()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "订单不存在" })
        detail.findViewById<View>(R.id.my_feed_item_rancher).performClick()
        detail.findViewById<View>(R.id.tv_buyAgreeText).performClick()
        // Neither tap starts a screen when no order has loaded.
        assertEquals(null, shadowOf(detail).nextStartedActivity)
    }

    @Test
    fun groupListShowsItsEmptyViewAndCancellingThePayCodeOpensTheGroupDetail() {
        val phone = "13915000110"
        Herd.logIn(phone, verified = true, card = true)
        val none = myCows("3")
        // With no group orders the list gets its empty view.
        assertTrue(waitFor { rows(none, 0).adapter.emptyView != null })

        val orderNo = order(4)
        // A new MyCowActivity loads the order just placed.
        val groups = myCows("3")
        val list = rows(groups, 0)
        assertTrue(waitFor { list.adapter.data.size == 1 })
        Herd.layout(groups)
        list.rv.getChildAt(0).findViewById<View>(R.id.go_pay).performClick()
        assertTrue(waitFor { Herd.dialog<PayWayDialog>() != null })
        Herd.dialog<PayWayDialog>()!!.findViewById<View>(R.id.tv_pay).performClick()
        assertTrue(waitFor { Herd.dialog<PayCodeDialog>() != null })
        // Cancelling the code dialog on a group row opens the group detail.
        Herd.dialog<PayCodeDialog>()!!.findViewById<View>(R.id.tv_cancel).performClick()
        val detail = next(groups, MyGroupBullsDetailActivity::class.java)
        // The detail is opened with the order's server id.
        assertEquals(id(phone, orderNo).toInt(), detail.intent.getIntExtra("investmentId", 0))
    }

    @Test
    fun showingTheListAgainStartsFromTheTopAndAFailedNextPageIsTheNextPageStill() {
        Herd.logIn("13915000111", verified = true)
        // Runs once for the plain list (type 0, project 1) and once for the group list (type 3,
        // project 4).
        for ((type, project) in listOf("0" to 1, "3" to 4)) {
            // Eleven orders: a first page of 10 and one more on page 2.
            repeat(11) { order(project) }
            val mine = myCows(type)
            val list = rows(mine, 0)
            // The current page number, read from whichever fragment class the tab holds.
            val page = { (mine.fragments[0] as? MyCowNoPayFragment)?.page ?: (mine.fragments[0] as MyGroupCowFragment).page }
            // what the list asks when scrolled to its end
            fun bottom() = (BaseQuickAdapter::class.java.getDeclaredField("mRequestLoadMoreListener").apply { isAccessible = true }
                .get(list.adapter) as BaseQuickAdapter.RequestLoadMoreListener).onLoadMoreRequested()
            // The first page holds 10 of the 11.
            assertTrue(waitFor { list.adapter.data.size == 10 })
            waitFor(2) { false } // the tabs' own loads settle before the list is scrolled
            // bottom() pulls BaseQuickAdapter's private load-more listener by reflection and calls
            // it, so the next page loads without scrolling.
            bottom()
            // Page 2 brings the eleventh.
            assertTrue(waitFor { list.adapter.data.size == 11 })
            // shown again, the list starts over from the first page
            mine.fragments[0].onHiddenChanged(false)
            // Back to page 1 and its 10 rows.
            assertTrue(waitFor { page() == 1 && list.adapter.data.size == 10 })
            // a next page that fails is the next page still
            server.failNext("investment/getOrderList", "0")
            bottom()
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "" })
            // The failed load leaves the page at 1, so the next scroll asks for page 2 again.
            assertEquals(1, page())
            // Cleared so the next round's empty-toast wait can't pass on this toast.
            ShadowToast.reset()
        }
    }

    /**
     * Holds a tab's list and its adapter; position gives the order's index in the adapter's data,
     * or -1 when absent.
     */
    private class Rows(val rv: RecyclerView, val adapter: BaseQuickAdapter<*, *>) {
        fun position(orderNo: String) = adapter.data.indexOfFirst { (it as MyCowBean).orderNo == orderNo }
        fun has(orderNo: String) = position(orderNo) >= 0
        /**
         * bindViewHolder runs the adapter's own binding on a given holder, as the RecyclerView
         * does when it reuses a row; the cast is needed because the adapter is typed with star
         * projections.
         */
        @Suppress("UNCHECKED_CAST")
        fun bind(holder: RecyclerView.ViewHolder, position: Int) =
            (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, position)
    }

    private fun rows(mine: MyCowActivity, tab: Int): Rows {
        // Lays out on every poll until the tab's fragment exists and has a view; the block's last
        // expression is the condition.
        assertTrue(waitFor { Herd.layout(mine); mine.fragments.size > tab && mine.fragments[tab].view != null })
        val rv = mine.fragments[tab].view!!.findViewById<RecyclerView>(R.id.rv_list)
        return Rows(rv, rv.adapter as BaseQuickAdapter<*, *>)
    }

    /** MyCowActivity as the user tab's icons start it: plain (0), pin (1) or group (3) livestock. */
    private fun myCows(type: String): MyCowActivity = Robolectric.buildActivity(MyCowActivity::class.java,
        Intent().putExtra("title", "我的").putExtra("type", type).putExtra("status", "")).setup().get()

    /**
     * The server's id for the order, as a string; first throws if the user has no such order.
     */
    private fun id(phone: String, orderNo: String) = server.investOrders(phone).first { it.orderNo == orderNo }.id.toString()

    /** Places an order through the app's own HTTP call, paying nothing (no card): it stays unpaid. */
    private fun order(projectId: Int, point: Int = 1, packet: String = ""): String {
        // Holds the SubmitBean or the error, whichever the call gives; on an error the cast below
        // fails the test.
        var result: Any? = null
        HttpUtil.postData("investment/submitOrder", hashMapOf("projectId" to "$projectId", "point" to "$point", "hongbaoId" to packet,
            "couponId" to "", "orderType" to "investment", "balanceAmount" to "0.00", "isAutoUseBalance" to "false"), SubmitBean::class.java)
            .subscribe({ result = it }, { result = it })
        assertTrue(waitFor { result != null })
        return (result as SubmitBean).orderNo
    }
}
