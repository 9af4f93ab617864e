/*
 * Covers the checkout path from the confirm-order screen to the pay dialogs, plus the result
 * screen, against the local test server. Tests seed a shopper and sometimes a bound card, open
 * `ShopConfirmOrderActivityNew` through `confirm`, and wait until the totals show. They then
 * follow the pay-way dialog and the pay-code dialog, which are found with the reified
 * `dialog<T>()` helper. The server's order list is inspected at each step to show when an order is
 * created and what status it keeps. The top-level `bindCard` and `dialog` are `internal`, so other
 * tests in the module can share them.
 */
package com.quaronor.rancher

import android.app.Dialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.visibleTexts
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AddAddressActivity
import com.quaronor.rancher.activity.AddressActivity
import com.quaronor.rancher.activity.BindCardActivity
import com.quaronor.rancher.activity.ShopConfirmOrderActivityNew
import com.quaronor.rancher.activity.ShopResultActivity
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.bean.KeyValue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.PayCodeDialog
import unnamed.PayWayDialog

/** Binds a bank card for the logged-in user [phone] (the bank texts its code to the same phone). */
internal fun bindCard(phone: String) {
    // The same card number and phone go to both steps of the bind.
    val card = mapOf("cardNo" to "6222000011112222", "phoneNo" to phone)
    api("user/bindCard", card + mapOf("reqStep" to "1", "trueName" to "张三", "idCard" to "110101199001011234"))
    // Step two must follow step one, because the code it sends is the SMS code the server recorded
    // for this phone during step one.
    api("user/bindCard", card + mapOf("reqStep" to "2", "verifycode" to server.lastSmsCode(phone)))
}

/**
 * Reified, so the cast `as? T` checks the real dialog class. The method waits until the latest
 * dialog is of type T and showing, and fails with T's simple name otherwise.
 */
internal inline fun <reified T : Dialog> dialog(): T {
    check(waitFor { (ShadowDialog.getLatestDialog() as? T)?.isShowing == true }) { "no ${T::class.java.simpleName}" }
    return ShadowDialog.getLatestDialog() as T
}

@RunWith(RobolectricTestRunner::class)
class ConfirmOrderJobsTest {

    @After
    fun tearDown() = closeAll()

    /**
     * Opens the confirm screen the way the cart does, with comma-joined goods ids and counts as
     * strings.
     */
    private fun confirm(goodsIds: String, counts: String) =
        open(ShopConfirmOrderActivityNew::class.java, Intent().putExtra("goodsIds", goodsIds).putExtra("counts", counts))

    @Test
    fun confirmOrderSubmitsThroughThePayDialogAndTheOrderStaysUnpaid() {
        val phone = "13916200001"
        shopper(phone)
        bindCard(phone)
        api("shoppingcart/add", mapOf("goodsId" to "1", "goodsCount" to "2"))
        // The cart holds two of goods 1, and the confirm screen is asked for the same goods and
        // count.
        val page = confirm("1", "2")
        // 2 x 88.00, free shipping from 99, the new user's 10.00 shop packet (from 99)
        check(waitFor { page.text(R.id.tv_totalCount) == "￥166.00" && page.foot.findViewById<TextView>(R.id.tv_peisong).text.isNotEmpty() })
        assertEquals("北川省青河市东城区牧场路1号", page.text(R.id.tv_update_address))
        assertEquals("包邮", page.foot.findViewById<TextView>(R.id.tv_peisong).text.toString())
        assertEquals("精选牛排", (page.findViewById<RecyclerView>(R.id.rv_list).row(0, R.id.tv_goods_name) as TextView).text.toString())

        page.findViewById<View>(R.id.tv_commit_order).performClick()
        val pay = dialog<PayWayDialog>()
        assertEquals("¥166.00", pay.findViewById<TextView>(R.id.tv_need_pay_money).text.toString())
        pay.findViewById<View>(R.id.tv_pay).performClick()
        // The order is created and the cart emptied when the pay way is tapped, before any code is
        // entered, so both are checked while the code dialog is open.
        val code = dialog<PayCodeDialog>()
        // `single()` also proves that only one order was created.
        val order = server.shopOrders(phone).single()
        assertEquals(1, order.status)
        assertTrue(server.user(phone).cart.isEmpty())

        // The code entered is the SMS code the test server last recorded for this phone.
        code.findViewById<EditText>(R.id.et_code).setText(server.lastSmsCode(phone))
        code.findViewById<View>(R.id.tv_ok).performClick()
        // Confirming the code hands payment to a web page. The local server never reports payment,
        // so the order stays at status 1.
        assertEquals(WebviewActivity::class.java.name, startedLast(page))
        assertEquals(1, order.status) // the bank never confirms here
    }

    @Test
    fun confirmOrderNeedsAnAddressAndTakesTheOneChosen() {
        val phone = "13916200002"
        // No address is saved, so committing must be refused before any order is created.
        shopper(phone, address = false)
        val bare = confirm("3", "1")
        check(waitFor { bare.text(R.id.tv_update_address) == "暂无收货地址" })
        bare.findViewById<View>(R.id.tv_commit_order).performClick()
        assertEquals("还未添加地址！", toast())
        assertTrue(server.shopOrders(phone).isEmpty())
        // 添加收货地址: the empty picker sends the user on to the form, and lists the saved address on return
        bare.findViewById<View>(R.id.tv_add_addr).performClick()
        val empty = follow(bare, AddressActivity::class.java)
        // The empty picker starts the add form on its own, so the test waits for that start before
        // following it.
        check(waitFor { shadowOf(empty).peekNextStartedActivity() != null })
        val form = follow(empty, AddAddressActivity::class.java)
        // The form's region data loads asynchronously, and the location picker needs it before it
        // can finish.
        check(waitFor { form.provinces.isNotEmpty() })
        form.findViewById<EditText>(R.id.et_user_name).setText("张三")
        form.findViewById<EditText>(R.id.et_tel).setText(phone)
        form.findViewById<EditText>(R.id.et_addr).setText("牧场路1号")
        form.findViewById<View>(R.id.et_location).performClick()
        // Finishing the region dialog without scrolling accepts its first entries.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_finish).performClick()
        form.findViewById<View>(R.id.tv_right).performClick()
        check(waitFor { form.isFinishing })
        // Returning from the form, the picker reloads and lists the one address just saved.
        assertTrue(waitFor { (empty.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<*, *>).data.size == 1 })

        // A second address is added through the API. The saved 牧场路1号 address stays the one the
        // checkout shows first.
        addAddress(phone, "河谷路9号")
        val page = confirm("3", "1")
        check(waitFor { page.text(R.id.tv_update_address).endsWith("牧场路1号") })
        // 39.90 is below 99: express fee 10.00, and the shop packet doesn't apply
        check(waitFor { page.text(R.id.tv_totalCount) == "￥49.90" })
        page.findViewById<View>(R.id.ll_addr).performClick()
        val pick = follow(page, AddressActivity::class.java)
        val rows = pick.findViewById<RecyclerView>(R.id.rv_list)
        check(waitFor { rows.adapter!!.itemCount == 2 })
        // Row 1 is the address added second.
        rows.row(1).performClick()
        check(waitFor { page.text(R.id.tv_update_address).endsWith("河谷路9号") })
        // no card yet: the pay dialog's 添加银行卡 row opens the bind screen
        page.findViewById<View>(R.id.tv_commit_order).performClick()
        // The test finds the row that shows 添加银行卡 by its visible text, since its position among
        // the pay ways is not fixed.
        val ways = dialog<PayWayDialog>().findViewById<RecyclerView>(R.id.rv_pay_way)
        (0 until ways.adapter!!.itemCount).map { ways.row(it) }.single { "添加银行卡" in visibleTexts(it) }.performClick()
        assertEquals(BindCardActivity::class.java.name, startedLast(page))
    }

    @Test
    fun aBusyServerIsShownAsBusy() {
        TestHost.fresh()
        // `rival` holds the second user's sign-up result, which is passed to `api` so the rival's
        // requests are sent as that user.
        val rival = TestHost.signUp("13916200004")
        addAddress("13916200004", "牧场路2号")
        shopper("13916200003")
        bindCard("13916200003")
        // Goods 2 here, at a price that gives 76.00 for one item.
        val page = confirm("2", "1")
        check(waitFor { page.text(R.id.tv_totalCount) == "￥76.00" })
        page.findViewById<View>(R.id.tv_commit_order).performClick()
        val pay = dialog<PayWayDialog>()
        // another user orders the last 牛腱子 while the pay dialog is open
        val stock = api("goods/detail", mapOf("goodsId" to "2"))["data"].asJsonObject["stock"].asString
        // The rival needs an address id of its own to submit.
        val theirs = api("goods/submitOrder", mapOf("goodsIds" to "2", "counts" to stock,
            "addressId" to server.user("13916200004").addresses[0].id.toString()), rival)["data"].asJsonObject["orderNo"].asString
        // `try`/`finally` cancels the rival's order even if an assertion fails, so the goods'
        // stock is not left at zero.
        try {
            pay.findViewById<View>(R.id.tv_pay).performClick()
            // Paying with the stock gone is refused with the server's busy message, and no order
            // is created for this user.
            check(waitFor { toast() == "商品过于火爆，请稍后再试" })
            assertTrue(server.shopOrders("13916200003").isEmpty())
        } finally {
            api("goods/cancelOrder", mapOf("orderNo" to theirs), rival) // the stock comes back
        }
    }

    @Test
    fun shopResultShowsWhatItsCallerPasses() {
        TestHost.fresh()
        // The result screen only shows its intent. `state` 1, an order number and a list of
        // `KeyValue` rows give the success texts.
        val ok = open(ShopResultActivity::class.java, Intent().putExtra("state", 1).putExtra("orderNo", "G1")
            .putExtra("data", arrayListOf(KeyValue("订单编号:", "G1", ""))))
        assertTrue(visibleTexts(ok.window.decorView).containsAll(listOf("购买成功", "购买成功！", "您已成功购买", "订单编号:", "G1")))
        // Without `state`, and with an error message, the screen shows the failure texts, the
        // message and a button to order again.
        val failed = open(ShopResultActivity::class.java, Intent().putExtra("orderNo", "").putExtra("errorMsg", "库存不足"))
        assertTrue(visibleTexts(failed.window.decorView).containsAll(listOf("购买失败", "购买失败！", "库存不足", "重新下单")))
    }
}
