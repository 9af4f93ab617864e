/*
 * Walks the shop order screens: the tabbed order list, the order detail, refunds, the
 * refunded-order page, the purchase result page and the comment pages. Orders are created through
 * `api`, then moved between states with server helpers such as `markPaid` and `markShipped`, as if
 * from another device. Each test then checks both what the screens show and the status the server
 * records. `failNext` makes one server call fail, to check that paging and loading recover without
 * repeats.
 */
package com.quaronor.rancher

import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.visibleTexts
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.CommentGoodsActivity
import com.quaronor.rancher.activity.CommetWebviewActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.GoodsCommentsActivity
import com.quaronor.rancher.activity.MyShopActivity
import com.quaronor.rancher.activity.MyShopApplyRefundActivity
import com.quaronor.rancher.activity.MyShopDetailActivity
import com.quaronor.rancher.activity.MyShopRefundOkActivity
import com.quaronor.rancher.activity.ShopResultActivity
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.bean.MyShopOrder
import com.quaronor.rancher.fragment.MyAllShopFragment
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.BaseEventActivity
import unnamed.PayCodeDialog
import unnamed.PayWayDialog

@RunWith(RobolectricTestRunner::class)
class ShopOrderJobsTest {

    @After
    fun tearDown() = closeAll()

    /** Orders one 鲜牛奶 (39.90 + 10.00 express) for the logged-in [phone], to its default address; unpaid. */
    private fun order(phone: String): String = api("goods/submitOrder", mapOf("goodsIds" to "3", "counts" to "1",
        "addressId" to server.user(phone).addresses[0].id.toString()))["data"].asJsonObject["orderNo"].asString

    /**
     * `single` fails unless exactly one of the user's orders has this number, deleted ones
     * included.
     */
    private fun status(phone: String, orderNo: String) = server.shopOrders(phone).single { it.orderNo == orderNo }.status

    /**
     * Returns the first tab's list once it is a `MyAllShopFragment` with a view and at least one
     * row.
     */
    private fun allTab(page: MyShopActivity): RecyclerView {
        check(waitFor { (page.fragments.firstOrNull() as? MyAllShopFragment)?.view != null })
        val rv = page.fragments[0].view!!.findViewById<RecyclerView>(R.id.rv_list)
        check(waitFor { rv.adapter!!.itemCount > 0 })
        return rv
    }

    /**
     * Opens an order's detail screen directly, with the order number as its extra.
     */
    private fun detail(orderNo: String) = open(MyShopDetailActivity::class.java, Intent().putExtra("orderNo", orderNo))

    /** Taps a button the page shows. */
    private fun tap(page: android.app.Activity, id: Int) {
        // `isShown` needs the view and all its parents to be visible. This therefore also checks
        // that the screen offers the button for the order's current state.
        assertTrue(page.findViewById<View>(id).isShown)
        page.findViewById<View>(id).performClick()
    }

    /**
     * Confirms the most recent dialog by clicking its "right" button.
     */
    private fun yes() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.right).performClick()

    @Test
    fun orderListCancelsAndPaysUnpaidOrders() {
        val phone = "13916300001"
        shopper(phone)
        bindCard(phone)
        val a = order(phone)
        // Created after `a`, so it heads the newest-first list.
        val b = order(phone) // listed first
        val page = open(MyShopActivity::class.java, Intent().putExtra("title", "商城订单"))
        val rv = allTab(page)
        assertEquals(listOf("全部", "待付款", "待发货", "待收货", "已完成"), visibleTexts(page.findViewById(R.id.st_layout_shop)))
        assertEquals("订单编号：$b", (rv.row(0, R.id.tv_my_order_id) as TextView).text.toString())

        rv.row(0, R.id.tv_my_order_left).performClick() // 取消订单
        yes()
        check(waitFor { toast() == "取消成功" })
        // After the cancel, the server keeps order `b` with status 5.
        assertEquals(5, status(phone, b))
        waitFor(2) { false } // the list reloads after the cancel

        // paid elsewhere meanwhile: the server refuses the cancel and says why
        server.markPaid(a)
        // The row still offers cancel, because the list was loaded before the order was paid. Row
        // 1 is `a`, since the cancelled `b` stays listed first.
        rv.row(1, R.id.tv_my_order_left).performClick()
        yes()
        check(waitFor { toast() == "订单当前状态不可取消" })

        val c = order(phone)
        // A manual refresh picks up order `c`, so the list now holds c, b, a.
        page.fragments[0].let { (it as MyAllShopFragment).onRefresh() }
        check(waitFor { rv.adapter!!.itemCount == 3 })
        assertEquals("订单编号：$c", (rv.row(0, R.id.tv_my_order_id) as TextView).text.toString())
        // The second tab holds only unpaid orders: `b` is cancelled and `a` paid, which leaves
        // `c`.
        page.findViewById<ViewPager>(R.id.vp_shop).currentItem = 1 // 待付款 now holds c alone
        val unpaidTab = page.fragments[1].view!!.findViewById<RecyclerView>(R.id.rv_list)
        check(waitFor { unpaidTab.adapter!!.itemCount == 1 })
        assertEquals("订单编号：$c", (unpaidTab.row(0, R.id.tv_my_order_id) as TextView).text.toString())

        // The code dialog takes the SMS code the server last sent to this phone. Confirming it
        // opens a web page.
        rv.row(0, R.id.tv_my_order_right).performClick() // 付款
        dialog<PayWayDialog>().findViewById<View>(R.id.tv_pay).performClick()
        val code = dialog<PayCodeDialog>()
        code.findViewById<EditText>(R.id.et_code).setText(server.lastSmsCode(phone))
        code.findViewById<View>(R.id.tv_ok).performClick()
        assertEquals(WebviewActivity::class.java.name, startedLast(page))
        assertEquals(1, status(phone, c)) // the billing stand-in leaves it unpaid
    }

    @Test
    fun orderDetailCancelsDeletesConfirmsAndOpensLogisticsAndComments() {
        val phone = "13916300002"
        shopper(phone)
        val unpaid = order(phone)
        val list = open(MyShopActivity::class.java)
        allTab(list).row(0).performClick()
        val page = follow(list, MyShopDetailActivity::class.java)
        // The detail shows the unpaid state before its cancel button is used.
        check(waitFor { page.text(R.id.tv_order_sstate_des) == "待付款" })
        tap(page, R.id.tv_cancel_order)
        yes()
        check(waitFor { status(phone, unpaid) == 5 })
        // A successful cancel on the detail screen leads back to the order list.
        assertEquals(MyShopActivity::class.java.name, startedLast(page))

        val cancelled = detail(unpaid)
        check(waitFor { cancelled.text(R.id.tv_order_sstate_des) == "已取消" })
        tap(cancelled, R.id.tv_del_order)
        yes()
        check(waitFor { toast() == "删除成功" })
        // The server marks the order deleted but keeps it, which is why `single()` still finds it.
        assertTrue(server.shopOrders(phone).single().deleted)

        val sent = order(phone)
        server.markPaid(sent)
        server.markShipped(sent)
        val shipped = detail(sent)
        // Paid and then shipped on the server, the order shows as awaiting receipt.
        check(waitFor { shipped.text(R.id.tv_order_sstate_des) == "待收货" })
        val packages = shipped.findViewById<RecyclerView>(R.id.rv_list_goods)
        packages.row(0, R.id.tv_logistics).performClick()
        assertEquals(CommetWebviewActivity::class.java.name, startedLast(shipped))
        // `startedLast` only peeked, so this reads the same intent and checks that its page
        // address carries the order number.
        assertTrue(shadowOf(shipped).nextStartedActivity.getStringExtra("url")!!.contains("express.html?orderNo=$sent"))

        tap(shipped, R.id.tv_conform_order)
        yes()
        check(waitFor { shipped.text(R.id.tv_order_sstate_des) == "已完成" })
        // Confirming receipt moves the server status to 7 and updates the open screen without
        // reopening it.
        assertEquals(7, status(phone, sent))
        (packages.row(0, R.id.rv_order_list_goods) as RecyclerView).row(0, R.id.lable_comment).performClick()
        assertEquals(CommetWebviewActivity::class.java.name, startedLast(shipped))
        // The comment label in the nested goods list opens the evaluation page for this order.
        assertTrue(shadowOf(shipped).nextStartedActivity.getStringExtra("url")!!.contains("evaluate.html?orderNo=$sent"))
    }

    @Test
    fun refundNeedsAReasonAndARefundableOrder() {
        val phone = "13916300003"
        shopper(phone)
        val late = order(phone)
        val paid = order(phone)
        server.markPaid(late)
        server.markPaid(paid)

        // `late` is paid and not yet shipped, so its detail offers the refund button.
        val shipping = detail(late)
        check(waitFor { shipping.text(R.id.tv_order_sstate_des) == "待发货" })
        tap(shipping, R.id.tv_reback_order)
        val form = follow(shipping, MyShopApplyRefundActivity::class.java)
        // The form was opened while a refund was still allowed. The server decides when the
        // request arrives.
        server.markShipped(late) // shipped while the form is open
        form.findViewById<EditText>(R.id.et_text).setText("不想要了")
        form.findViewById<View>(R.id.bt_commit).performClick()
        yes()
        check(waitFor { toast() == "订单当前状态不可退款" })
        // The refused refund leaves the status that `markShipped` set.
        assertEquals(4, status(phone, late))

        val page = detail(paid)
        check(waitFor { page.text(R.id.tv_order_sstate_des) == "待发货" })
        tap(page, R.id.tv_reback_order)
        val refund = follow(page, MyShopApplyRefundActivity::class.java)
        assertEquals("订单编号：$paid", refund.text(R.id.tv_order_refund))
        refund.findViewById<View>(R.id.bt_commit).performClick()
        // An empty reason is stopped with a toast before any confirm dialog appears.
        assertEquals("请输入退款原因", toast())
        refund.findViewById<EditText>(R.id.et_text).setText("买错了")
        refund.findViewById<View>(R.id.bt_commit).performClick()
        yes()
        check(waitFor { toast() == "申请已提交" })
        assertEquals(8, status(phone, paid))
        // The balance of 49.9 matches the 39.90 goods plus 10.00 express of the order.
        assertEquals(49.9, server.user(phone).balance, 0.001)
    }

    @Test
    fun refundedOrderOpensItsOwnPage() {
        val phone = "13916300004"
        shopper(phone)
        val no = order(phone)
        server.markPaid(no)
        // The refund is applied on the server before the list opens, so the row leads to the
        // refunded-order page instead of the detail.
        api("refund/apply", mapOf("orderNo" to no, "reason" to "买错了"))
        val list = open(MyShopActivity::class.java)
        allTab(list).row(0).performClick()
        val page = follow(list, MyShopRefundOkActivity::class.java)
        check(waitFor { page.text(R.id.tv_order1) == no })
        assertEquals("退款已完成", page.text(R.id.tv_statusDesc))
    }

    @Test
    fun orderListPagesWithoutRepeatsOrGapsAndRecycledRowsOfferTheirButtons() {
        val phone = "13916300005"
        shopper(phone)
        // This order is created first and completed, so it ends up last in the newest-first list.
        val done = order(phone).also { server.markPaid(it); server.markShipped(it); api("goods/confirmReceipt", mapOf("orderNo" to it)) }
        // Twelve orders: a first page of ten and a second page of two.
        val orders = listOf(done) + (1..11).map { order(phone) } // two pages of ten
        val page = open(MyShopActivity::class.java)
        val rv = allTab(page)
        val tab = page.fragments[0] as MyAllShopFragment
        // Reads the adapter's data again on each call.
        val listed = { tab.adapter.data.map { (it as MyShopOrder).orderNo } }
        // The second tab also fills its first ten, from its eleven unpaid orders.
        check(waitFor { listed().size == 10 && (page.fragments[1] as? MyAllShopFragment)?.adapter?.data?.size == 10 })
        // the second page fails once: it is asked for again when the last row shows again, not skipped
        server.failNext("goods/orderList", "0")
        // Showing row 9, the last of the first page, asks for the next page. The server fails that
        // request once.
        rv.row(9)
        check(waitFor { toast() == "" })
        // Binding row 9 again asks for the next page a second time, and this time it loads.
        rv.adapter!!.notifyItemChanged(9)
        rv.row(9)
        check(waitFor { listed().size == 12 })
        assertEquals(orders.reversed(), listed())

        // a cancel from the second page reloads the list without repeating a page
        rv.row(10, R.id.tv_my_order_left).performClick() // 取消订单
        // Row 10 opened the cancel dialog: it is the first order of the second page.
        yes()
        check(waitFor { toast() == "取消成功" })
        // Waits to see whether the reload after the cancel adds rows, which would only be repeats.
        waitFor(3) { listed().size > 12 }
        assertEquals(listed().distinct(), listed())
        // Showing the last loaded row asks for the rest, bringing the list back to twelve in the
        // same order.
        rv.row(listed().size - 1) // the last row asks for the rest
        check(waitFor { listed().size == 12 })
        assertEquals(orders.reversed(), listed())

        // the completed order's row, bound again to an unpaid order, offers 付款 again
        val holder = rv.getChildViewHolder(rv.row(11)) as BaseViewHolder
        // Row 11 is the completed order, which offers no pay button.
        assertTrue(holder.itemView.findViewById<View>(R.id.tv_my_order_right).visibility != View.VISIBLE)
        // Binding that holder to position 0, an unpaid order, must make the pay button visible
        // again.
        tab.adapter.bindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.tv_my_order_right).visibility)

        // a reload after a login keeps one tab per page and each tab's own list
        page.onRefresh(BaseEventActivity.loginSuccessTag)
        // After the reload the pager keeps five pages, and the second tab reloads its own first
        // ten.
        val pager = page.findViewById<ViewPager>(R.id.vp_shop)
        waitFor(3) { false }
        assertEquals(5, pager.adapter!!.count)
        pager.currentItem = 1
        check(waitFor { (page.fragments[1] as MyAllShopFragment).adapter.data.size == 10 })
    }

    @Test
    fun refundedOrderPageKeepsItsRowsOnARefreshAndGoesBackBeforeItLoads() {
        val phone = "13916300006"
        shopper(phone)
        val no = order(phone)
        server.markPaid(no)
        api("refund/apply", mapOf("orderNo" to no, "reason" to "买错了"))
        // The next detail request fails, so the refunded-order page gets no data and shows an
        // empty toast.
        server.failNext("goods/getGoodsOrderDtail", "0")
        val failed = open(MyShopRefundOkActivity::class.java, Intent().putExtra("orderNo", no))
        check(waitFor { toast() == "" })
        failed.findViewById<View>(R.id.back).performClick()
        // Back still works before any data has loaded and goes to the order list.
        assertEquals(MyShopActivity::class.java.name, startedLast(failed))

        val page = open(MyShopRefundOkActivity::class.java, Intent().putExtra("orderNo", no))
        val goods = page.findViewById<RecyclerView>(R.id.rv_list)
        check(waitFor { goods.adapter!!.itemCount == 1 })
        EventBus.getDefault().post(BaseEventActivity.refreshTag)
        // A refresh event must not add the goods rows a second time.
        waitFor(3) { goods.adapter!!.itemCount > 1 }
        assertEquals(1, goods.adapter!!.itemCount)
    }

    @Test
    fun purchaseResultButtonLeavesThePage() {
        TestHost.fresh()
        // State 1 shows the "view" button, which goes to the order list.
        val bought = open(ShopResultActivity::class.java, Intent().putExtra("state", 1).putExtra("orderNo", "G1"))
        assertEquals("前往查看", bought.text(R.id.bt))
        bought.findViewById<View>(R.id.bt).performClick()
        assertEquals(MyShopActivity::class.java.name, startedLast(bought))
        // State 2, with an error message, sends the same button to the home screen.
        val failed = open(ShopResultActivity::class.java, Intent().putExtra("state", 2).putExtra("orderNo", "G2").putExtra("errorMsg", "库存不足"))
        failed.findViewById<View>(R.id.bt).performClick()
        assertEquals(HomeActivity::class.java.name, startedLast(failed))
    }

    @Test
    fun commentPagesOpen() {
        TestHost.fresh()
        // Both comment screens open without extras and show their titles.
        assertEquals("商品评价", open(GoodsCommentsActivity::class.java).text(R.id.tv_title))
        val write = open(CommentGoodsActivity::class.java)
        assertEquals(listOf("发表评价", "发布"), listOf(write.text(R.id.tv_title), write.text(R.id.tv_right)))
    }
}
