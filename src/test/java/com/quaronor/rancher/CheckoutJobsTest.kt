/*
 * Exercises the shop checkout screen's red-packet choice and address choice against the local test
 * server. `checkout` resets the server, signs a user up, saves one or two addresses and starts
 * `ShopConfirmOrderActivityNew` with goods ids and counts in its intent. It returns only once the
 * packet label has text, so every test starts after the first packet load. The red-packet dialog
 * is found by `dialog` and its rows are read through `packets`. Picking a row is then checked
 * against the total label, the activity's `hongbaoId` and the server's packet list.
 */
package com.quaronor.rancher

import android.app.Dialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.quaronor.rancher.BankJobsTest.Companion.post
import com.quaronor.rancher.BankJobsTest.Companion.row
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.signUp
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AddressActivity
import com.quaronor.rancher.activity.ShopConfirmOrderActivityNew
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.RedPacketBean
import com.quaronor.rancher.utils.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Red packets and the delivery address as the shop checkout uses them. */
@RunWith(RobolectricTestRunner::class)
class CheckoutJobsTest {

    /**
     * Goods 1 at count 2 puts the order at or above the shop packet's limit of 99, so the packet
     * is offered and applied straight away.
     */
    @Test
    fun theChosenRedPacketComesBackAndTheAmountToPayDropsByIt() {
        val order = checkout("13914000401", goods = "1", count = "2")
        val total = order.findViewById<TextView>(R.id.tv_totalCount)
        val packet = order.findViewById<TextView>(R.id.tv_red_package)
        // The goods total before any packet. The expected labels are derived from it instead of
        // being fixed, so a price change in the seed data does not break the test.
        val full = order.orderTotalMoney.toDouble()
        assertTrue(full >= 99) // the shop packet's limit
        // the first usable packet is taken at once
        assertTrue(waitFor { packet.text.toString() == "10.00" })
        // The total label is the full amount less the packet's 10.00, formatted to two decimals
        // after "￥".
        assertEquals("￥%.2f".format(full - 10), total.text.toString())
        // the dialog lists "don't use" and the packet; "don't use" drops it
        order.foot.findViewById<View>(R.id.ll_rp).performClick()
        // The dialog holds two rows: position 0 is the "don't use" entry and position 1 is the
        // shop packet.
        val list = packets()
        assertEquals(2, list.size)
        row(dialog().findViewById(R.id.rv_list), 0).performClick()
        assertEquals("不使用", packet.text.toString())
        assertEquals("￥%.2f".format(full), total.text.toString())
        // Dropping the packet clears the id that the order would send, so the full amount is
        // charged.
        assertEquals("", order.hongbaoId)
        // choosing it again takes the 10 off
        order.foot.findViewById<View>(R.id.ll_rp).performClick()
        packets()
        // The dialog reloads its rows each time it opens, so `packets()` is called again before a
        // row is tapped.
        row(dialog().findViewById(R.id.rv_list), 1).performClick()
        assertEquals("￥%.2f".format(full - 10), total.text.toString())
        // The id the order now holds must be the user's shop packet, which is the one packet of
        // type 3 on the server.
        val shopPacket = server.user("13914000401").packets.single { it.type == 3 }
        assertEquals("${shopPacket.id}", order.hongbaoId)
    }

    @Test
    fun aDroppedPacketStaysOffTheTotalWhenTheAddressChanges() {
        // Two addresses are saved so that the picker has a second one to choose.
        val order = checkout("13914000404", goods = "1", count = "2", extraAddress = true)
        val total = order.findViewById<TextView>(R.id.tv_totalCount)
        assertTrue(waitFor { order.findViewById<TextView>(R.id.tv_red_package).text.toString() == "10.00" })
        order.foot.findViewById<View>(R.id.ll_rp).performClick()
        packets()
        row(dialog().findViewById(R.id.rv_list), 0).performClick() // 不使用
        // The total without the packet, kept so the test can tell when a new address's fee has
        // been added.
        val dropped = total.text.toString()
        order.findViewById<View>(R.id.ll_addr).performClick()
        val pick = next(order, AddressActivity::class.java)
        val list = pick.findViewById<RecyclerView>(R.id.rv_list)
        assertTrue(waitFor { (list.adapter as BaseQuickAdapter<*, *>).data.size == 2 })
        row(list, 1).performClick()
        assertTrue(waitFor { order.findViewById<TextView>(R.id.tv_update_address).text.toString() == "南原省牧野市草场区二号院" })
        // Waits for the total to change, up to the given limit, without failing if it never does.
        // The assertion below decides the result.
        waitFor(3) { total.text.toString() != dropped } // the new address's fee
        // After the change of address the total is the goods plus the new express fee, with no
        // packet taken off. The dropped packet is not re-applied by the reload.
        assertEquals("￥%.2f".format(order.orderTotalMoney.toDouble() + order.expressFee.toDouble()), total.text.toString())
    }

    @Test
    fun belowThePacketsLimitNothingIsOfferedAndALostLoginOpensTheLoginScreen() {
        // One item of goods 3 costs 39.90, below the packet's 99 limit, so nothing is usable.
        val order = checkout("13914000402", goods = "3", count = "1")
        val packet = order.findViewById<TextView>(R.id.tv_red_package)
        assertTrue(waitFor { packet.text.toString() == "暂无可用红包" })
        order.foot.findViewById<View>(R.id.ll_rp).performClick()
        // Only the "don't use" row is listed, and its id is 0.
        assertEquals(listOf(0), packets().map { it.id })
        dialog().findViewById<View>(R.id.iv_close).performClick()
        // the server no longer knows the token: the dialog's list sends the user to log in
        AppPrefs.getInstance().putString(AppPrefs.keyUserToken, "expired")
        order.foot.findViewById<View>(R.id.ll_rp).performClick()
        // With an unknown token the packet request fails, and the app starts the password login
        // screen instead of showing the list.
        assertTrue(waitFor { shadowOf(order).peekNextStartedActivity()?.component?.className == PwdLoginActivity::class.java.name })
    }

    @Test
    fun addressActivityPicksTheCheckoutsAddress() {
        // The first saved address is the default, so the checkout shows it before anything is
        // picked.
        val order = checkout("13914000403", goods = "1", count = "1", extraAddress = true)
        val address = order.findViewById<TextView>(R.id.tv_update_address)
        assertTrue(waitFor { address.text.toString() == "北川省青河市东城区一号院" })
        order.findViewById<View>(R.id.ll_addr).performClick()
        val pick = next(order, AddressActivity::class.java)
        val list = pick.findViewById<RecyclerView>(R.id.rv_list)
        assertTrue(waitFor { (list.adapter as BaseQuickAdapter<*, *>).data.size == 2 })
        row(list, 1).performClick()
        // Tapping an address finishes the picker at once. The checkout then updates its label and
        // `addressId` to the chosen entry.
        assertTrue(pick.isFinishing)
        assertTrue(waitFor { address.text.toString() == "南原省牧野市草场区二号院" })
        // The address picked is the one the server does not mark as default.
        val second = server.user("13914000403").addresses.single { !it.isDefault }
        assertEquals("${second.id}", order.addressId)
    }

    /** A signed-up user with an address opens the checkout for [count] of goods [goods]. */
    private fun checkout(phone: String, goods: String, count: String, extraAddress: Boolean = false): ShopConfirmOrderActivityNew {
        // Resets the server's state, so phone numbers and packet ids do not carry over from other
        // tests.
        TestHost.fresh()
        signUp(phone)
        newAddress("一号院", 11, 1101, 110101)
        if (extraAddress) newAddress("二号院", 12, 1201, 120101)
        val intent = Intent().putExtra("goodsIds", goods).putExtra("counts", count)
        // `setup()` takes the activity through create, start and resume, so its first requests are
        // already under way.
        val order = Robolectric.buildActivity(ShopConfirmOrderActivityNew::class.java, intent).setup().get()
        // An empty packet label means the first load has not answered yet, so every test starts
        // after it.
        check(waitFor { order.findViewById<TextView>(R.id.tv_red_package).text.isNotEmpty() }) { "no packets loaded" }
        return order
    }

    /**
     * Saves an address through the server API using fixed receiver fields. `id` is empty and
     * `reserve` is "0" for a new address.
     */
    private fun newAddress(detail: String, province: Int, city: Int, area: Int) =
        post("user/newAddress", "name" to "收货人", "phone" to "13800000000", "detail" to detail, "provinceId" to "$province",
            "cityId" to "$city", "areaId" to "$area", "id" to "", "reserve" to "0", "postcode" to "")

    /**
     * The red-packet dialog is the most recent showing dialog that contains `R.id.ll_out`. The
     * check on that view skips any other dialogs shown earlier.
     */
    private fun dialog(): Dialog =
        ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.ll_out) != null }

    /** The red-packet dialog's rows, once its list has loaded. */
    private fun packets(): List<RedPacketBean> {
        // A lambda, so each call reads the list of the dialog shown at that moment.
        val rows = { (dialog().findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<*, *>).data }
        // Waits both for rows and for the refresh spinner to stop, so the rows returned belong to
        // a finished load.
        check(waitFor { rows().isNotEmpty() && !dialog().findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing })
        return rows().map { it as RedPacketBean }
    }
}
