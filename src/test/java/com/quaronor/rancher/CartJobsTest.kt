/*
 * Drives the shopping cart through its screens against the local test server and checks that what
 * the screen shows and the server's cart agree after each tap. Each test first seeds a user's cart
 * through `cartOwner`, then opens either `MyShopCarActivity` or the `ShopCartFragment` tab and
 * waits for two rows before touching anything. A row is reached by position through `row`, and a
 * change is confirmed by polling with `waitFor` until the total or count text updates. The
 * server's per-user cart map is read directly, keyed by goods id. In that map, index 0 of the
 * value is the count and index 1 is the selection flag, as the assertions use them.
 */
package com.quaronor.rancher

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.MyShopCarActivity
import com.quaronor.rancher.activity.ShopConfirmOrderActivityNew
import com.quaronor.rancher.activity.ShopDetailActivity
import com.quaronor.rancher.adapter.MyShopCarAdapter
import com.quaronor.rancher.fragment.ShopCartFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.OnItemButtonListener

/**
 * All four tests run on Robolectric, so clicks, dialogs and started activities are observed
 * through its shadows rather than a device.
 */
@RunWith(RobolectricTestRunner::class)
class CartJobsTest {

    /**
     * Closes whatever the test opened, so the next test does not find leftover activities or
     * dialogs.
     */
    @After
    fun tearDown() = closeAll()

    /** A user whose cart holds 精选牛排 (88.00) and 鲜牛奶 (39.90), one each, both selected. */
    private fun cartOwner(phone: String) {
        // The user has no address, since only the cart matters here.
        shopper(phone, address = false)
        api("shoppingcart/add", mapOf("goodsId" to "1", "goodsCount" to "1"))
        api("shoppingcart/add", mapOf("goodsId" to "3", "goodsCount" to "1"))
    }

    /**
     * Reads the quantity shown on a row. The click only sends a request, so callers poll this
     * until it reaches the expected value.
     */
    private fun count(rv: RecyclerView, position: Int) = (rv.row(position, R.id.tv_car_amount) as TextView).text.toString()

    @Test
    fun cartPageSelectsCountsDeletesAndSettles() {
        // Each test uses its own phone number, so its server cart starts from just these two
        // goods.
        cartOwner("13916100001")
        val detail = open(ShopDetailActivity::class.java, Intent().putExtra("goodsId", 1))
        detail.findViewById<View>(R.id.rl_car).performClick()
        val cart = follow(detail, MyShopCarActivity::class.java)
        val rv = cart.findViewById<RecyclerView>(R.id.rv_list)
        // Rows arrive asynchronously, and tapping before both are bound would hit a missing view.
        check(waitFor { rv.adapter!!.itemCount == 2 })
        // 88.00 + 39.90 = 127.90, because both goods start selected.
        assertEquals("¥127.90", cart.text(R.id.tv_total_amount))
        // `state` is the server's live cart object, so later assertions see each change without
        // fetching it again.
        val state = server.user("13916100001").cart

        rv.row(1, R.id.iv_choose).performClick() // unselect 鲜牛奶
        check(waitFor { cart.text(R.id.tv_total_amount) == "¥88.00" })
        // Index 1 of the entry for goods 3 is the selection flag, which is now 0 on the server as
        // well as on screen.
        assertEquals(0, state[3]!![1])

        // Raising the steak to 2 with the milk unselected gives 2 × 88.00 = 176.00. Index 0 of the
        // entry holds the count.
        rv.row(0, R.id.ll_car_add).performClick()
        check(waitFor { count(rv, 0) == "2" })
        assertEquals("¥176.00", cart.text(R.id.tv_total_amount))
        assertEquals(2, state[1]!![0])
        rv.row(0, R.id.ll_car_reduce).performClick()
        check(waitFor { count(rv, 0) == "1" })
        assertEquals(1, state[1]!![0])

        // Deleting needs a confirmation. Only the dialog's right button, marked 是 below, sends the
        // delete, after which the adapter drops to one row and goods 3 leaves the server cart.
        rv.row(1, R.id.tv_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.right).performClick() // 是
        check(waitFor { rv.adapter!!.itemCount == 1 })
        assertFalse(state.containsKey(3))

        // Settling passes only the remaining selected goods. Ids and counts go as strings in the
        // intent, here "1" and "1".
        cart.findViewById<View>(R.id.tv_commit_order).performClick()
        assertEquals(ShopConfirmOrderActivityNew::class.java.name, startedLast(cart))
        val settle = shadowOf(cart).nextStartedActivity
        assertEquals("1" to "1", settle.getStringExtra("goodsIds") to settle.getStringExtra("counts"))
    }

    @Test
    fun cartRefusesTheseMistakesAndUndoesWhatTheServerRejects() {
        cartOwner("13916100002")
        val cart = open(MyShopCarActivity::class.java)
        val rv = cart.findViewById<RecyclerView>(R.id.rv_list)
        check(waitFor { rv.adapter!!.itemCount == 2 })

        // At count 1 the reduce button is refused with a toast, and the server count stays 1
        // instead of going to 0.
        rv.row(0, R.id.ll_car_reduce).performClick()
        assertEquals("不能再减少啦！", toast())
        assertEquals(1, server.user("13916100002").cart[1]!![0])

        // Deselecting both rows one at a time takes the total from 127.90 to 39.90 and then to
        // 0.00. With nothing selected, committing shows a toast and starts no activity.
        rv.row(0, R.id.iv_choose).performClick()
        check(waitFor { cart.text(R.id.tv_total_amount) == "¥39.90" })
        rv.row(1, R.id.iv_choose).performClick()
        check(waitFor { cart.text(R.id.tv_total_amount) == "¥0.00" })
        cart.findViewById<View>(R.id.tv_commit_order).performClick()
        assertEquals("还未勾选商品", toast())
        assertEquals(null, shadowOf(cart).peekNextStartedActivity())

        // 鲜牛奶 was removed on another device: selecting it here is refused and the row goes back
        api("shoppingcart/delShoppingCartGoods", mapOf("goodsId" to "3"))
        // The server no longer has goods 3, so the select request fails. The adapter's flag ends
        // back at 0, its value before the tap.
        rv.row(1, R.id.iv_choose).performClick()
        check(waitFor { toast() == "购物车中没有该商品" })
        assertEquals(0, ((rv.adapter as MyShopCarAdapter).data[1]).isSelected)
    }

    @Test
    fun aRowTapReachesItsListenerAndASecondSelectTapWaitsForTheFirstAnswer() {
        cartOwner("13916100004")
        val state = server.user("13916100004").cart
        val cart = open(MyShopCarActivity::class.java)
        val rv = cart.findViewById<RecyclerView>(R.id.rv_list)
        check(waitFor { rv.adapter!!.itemCount == 2 })
        // Replaces the adapter's item listener with one that records positions. This shows that a
        // tap on the row's content reaches it when no swipe menu is open.
        val taps = mutableListOf<Int>()
        (rv.adapter as MyShopCarAdapter).setItemClickListener(object : OnItemButtonListener {
            override fun onItemButtonClick(view: View, position: Int) { taps += position }
            override fun onItemButtonLongClick(view: View, position: Int) {}
        })
        rv.row(1, R.id.layout_content).performClick() // no menu is open: the tap is the row's
        assertEquals(listOf(1), taps)

        // The second tap lands while the first request is still pending and must be dropped.
        // Otherwise the two taps would cancel out and the milk would end up selected again.
        rv.row(1, R.id.iv_choose).performClick() // unselect 鲜牛奶
        rv.row(1, R.id.iv_choose).performClick() // before the answer: ignored
        assertEquals(0, (rv.adapter as MyShopCarAdapter).data[1].isSelected)
        check(waitFor { cart.text(R.id.tv_total_amount) == "¥88.00" })
        // The condition never holds, so this only lets the full wait pass. A late second request
        // would have time to change the total before the next assertion.
        waitFor(2) { false }
        assertEquals("¥88.00", cart.text(R.id.tv_total_amount))
        assertEquals(0, state[3]!![1])

        // The same rule is checked in the cart tab. Here the first tap re-selects the milk and the
        // ignored second tap leaves it selected, so the total returns to 88.00 + 39.90 = 127.90.
        val tab = ShopCartFragment()
        homeWith(tab)
        val tabList = tab.view!!.findViewById<RecyclerView>(R.id.rv_list)
        check(waitFor { tabList.adapter!!.itemCount == 2 })
        tabList.row(1, R.id.iv_choose).performClick() // select 鲜牛奶 again
        tabList.row(1, R.id.iv_choose).performClick()
        assertEquals(1, (tabList.adapter as MyShopCarAdapter).data[1].isSelected)
        check(waitFor { tab.view!!.findViewById<TextView>(R.id.tv_total_amount).text.toString() == "¥127.90" })
        waitFor(2) { false }
        assertEquals("¥127.90", tab.view!!.findViewById<TextView>(R.id.tv_total_amount).text.toString())
        assertEquals(1, state[3]!![1])
    }

    @Test
    fun cartTabListsTheCartAndSettlesTheSelection() {
        cartOwner("13916100003")
        val tab = ShopCartFragment()
        val home = homeWith(tab)
        val rv = tab.view!!.findViewById<RecyclerView>(R.id.rv_list)
        check(waitFor { rv.adapter!!.itemCount == 2 })
        assertEquals("¥127.90", tab.view!!.findViewById<TextView>(R.id.tv_total_amount).text.toString())
        // Rows come in the server's cart order: goods 1, then goods 3.
        assertEquals(listOf("精选牛排", "鲜牛奶"), (0..1).map { (rv.row(it, R.id.tv_goods_name) as TextView).text.toString() })

        home.findViewById<View>(R.id.tv_commit_order).performClick()
        assertEquals(ShopConfirmOrderActivityNew::class.java.name, startedLast(home))
        val settle = shadowOf(home).nextStartedActivity
        // With several goods, ids and counts are joined by commas in row order. Two goods at one
        // each give "1,3" and "1,1".
        assertEquals("1,3" to "1,1", settle.getStringExtra("goodsIds") to settle.getStringExtra("counts"))
    }
}
