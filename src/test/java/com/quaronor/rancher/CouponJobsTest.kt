/*
 * Exercises the coupon screens: taking the cash packet into the balance, the "use now" routing of
 * the investment and shop kinds, and the disabled-coupons list. `MyCouponsActivity` and
 * `MyDisableCouponActivity` page one `MyRedPacketFragment` per packet type through a `ViewPager`.
 * `list` selects a tab, waits for its fragment's view and for its first load to end, and returns
 * that tab's `RecyclerView`. Outcomes are read from the adapter data, the confirmation prompt
 * found by `prompt`, toasts and the server's user record.
 */
package com.quaronor.rancher

import android.app.Activity
import android.app.Dialog
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.quaronor.rancher.BankJobsTest.Companion.post
import com.quaronor.rancher.BankJobsTest.Companion.row
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.signUp
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.MyCouponsActivity
import com.quaronor.rancher.activity.MyDisableCouponActivity
import com.quaronor.rancher.bean.MyRedPacketBean
import com.quaronor.rancher.fragment.MyRedPacketFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test calls `TestHost.fresh()` and signs up a new phone, so every user starts with its own
 * unused packets.
 */
@RunWith(RobolectricTestRunner::class)
class CouponJobsTest {

    @Test
    fun takingTheCashPacketPutsItIntoTheBalance() {
        TestHost.fresh()
        signUp("13914000301")
        val from = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Opens the coupons screen the way a routed link does, from the home activity, instead of
        // building it directly.
        UrlRouter.route(from, "myBouns", "", "")
        val coupons = next(from, MyCouponsActivity::class.java)
        // Type "1" is the cash tab, and a new user holds exactly one 5.00 cash packet.
        val cash = list(coupons, "1")
        assertEquals(listOf("5.00元"), packets(cash).map { it.amountStr })
        row(cash, 0).findViewById<View>(R.id.tv_take).performClick()
        // The take only goes through after the prompt's right button is pressed.
        prompt().findViewById<View>(R.id.right).performClick() // 是
        assertTrue(waitFor { coupons.isFinishing })
        val user = server.user("13914000301")
        // The 5.00 packet has moved into a balance that started at 0, and the packet's status is
        // now 1.
        assertEquals(5.0, user.balance, 0.001)
        assertEquals(1, user.packets.single { it.type == 1 }.status)
        // the coupons screen opens again on its used-state tab
        assertEquals("1", shadowOf(coupons).nextStartedActivity.getStringExtra("status"))
    }

    @Test
    fun useRoutesByTheCouponsKind() {
        TestHost.fresh()
        signUp("13914000302")
        // Built directly, so any activity started by "use now" is the next one on this activity's
        // shadow.
        val coupons = Robolectric.buildActivity(MyCouponsActivity::class.java).setup().get()
        // an investment packet follows its redirect key (bulls#) to the bulls tab
        val invest = list(coupons, "2")
        // Type "2" is the investment tab, and its use is checked by the `home_tag` extra on the
        // started intent.
        row(invest, 0).findViewById<View>(R.id.tv_usenow).performClick()
        assertEquals("bulls", shadowOf(coupons).nextStartedActivity.getStringExtra("home_tag"))
        // a shop packet opens the shop tab
        val shop = list(coupons, "3")
        row(shop, 0).findViewById<View>(R.id.tv_usenow).performClick()
        assertEquals("shop", shadowOf(coupons).nextStartedActivity.getStringExtra("home_tag"))
    }

    @Test
    fun declinedOrAlreadyUsedPacketsLeaveTheBalance() {
        TestHost.fresh()
        signUp("13914000303")
        val coupons = Robolectric.buildActivity(MyCouponsActivity::class.java).setup().get()
        val cash = list(coupons, "1")
        // Declining the prompt must leave the packet where it was, so the same row can be taken
        // again.
        row(cash, 0).findViewById<View>(R.id.tv_take).performClick()
        prompt().findViewById<View>(R.id.left).performClick() // 否
        // used meanwhile (say on another device): the server refuses and its message shows
        server.user("13914000303").packets.single { it.type == 1 }.status = 1
        row(cash, 0).findViewById<View>(R.id.tv_take).performClick()
        prompt().findViewById<View>(R.id.right).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "红包已使用或已过期" })
        assertEquals(0.0, server.user("13914000303").balance, 0.001)
        // A refused take keeps the screen open. A successful one finishes it, as in the first
        // test.
        assertTrue(!coupons.isFinishing)
    }

    @Test
    fun theDisabledCouponsScreenListsTheUsedOnesGreyed() {
        TestHost.fresh()
        signUp("13914000304")
        // The id is kept because the disabled screen must list exactly this packet.
        val cashId = server.user("13914000304").packets.single { it.type == 1 }.id
        // Uses the packet through the API before the screens open, so the cash tab is empty and
        // the packet shows as used.
        post("hongbao/use", "id" to "$cashId")
        val coupons = Robolectric.buildActivity(MyCouponsActivity::class.java).setup().get()
        assertTrue(waitFor { packets(list(coupons, "1")).isEmpty() })
        coupons.findViewById<View>(R.id.tv_right).performClick()
        val disabled = next(coupons, MyDisableCouponActivity::class.java)
        val used = list(disabled, "1")
        assertEquals(listOf(cashId), packets(used).map { it.id })
        val item = row(used, 0)
        // Used rows show the state mark and hide "use now". `INVISIBLE` keeps the row's layout in
        // place.
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.iv_state).visibility)
        assertEquals(View.INVISIBLE, item.findViewById<View>(R.id.tv_usenow).visibility)
        assertTrue(packets(list(disabled, "2")).isEmpty())
        // a load that fails without a message shows an empty toast
        val shown = ShadowToast.shownToastCount()
        // Makes the next `hongbao/list` request fail with code "0" and no message.
        server.failNext("hongbao/list", "0")
        Robolectric.buildActivity(MyDisableCouponActivity::class.java).setup()
        assertTrue(waitFor { ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast() == "" })
    }

    /** The list of the tab whose packet type is [type], once its first page has loaded. */
    private fun list(activity: Activity, type: String): RecyclerView {
        // The fragments are looked up in the support fragment manager, which is why the activity
        // is cast to `FragmentActivity`.
        val fm = (activity as FragmentActivity).supportFragmentManager
        // A lambda, because the pager may create the fragment only after the page is selected.
        val tab = { fm.fragments.filterIsInstance<MyRedPacketFragment>().firstOrNull { it.type == type } }
        // Page index is type minus one, so type "3" is page 2.
        activity.findViewById<ViewPager>(R.id.vp_red).currentItem = type.toInt() - 1 // the tabs come in the server's order
        // The fragment has no view until the pager has built that page.
        check(waitFor { tab()?.view != null }) { "no tab $type" }
        val rv = tab()!!.view!!.findViewById<RecyclerView>(R.id.rv_list)
        // Waits for the refresh spinner to stop, so the rows the caller reads belong to the first
        // finished load.
        check(waitFor { !tab()!!.view!!.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing })
        return rv
    }

    /**
     * Every row in these lists is a `MyRedPacketBean`, so the cast holds for each element.
     */
    private fun packets(rv: RecyclerView) = (rv.adapter as BaseQuickAdapter<*, *>).data.map { it as MyRedPacketBean }

    /**
     * The prompt is the last showing dialog that contains `R.id.content`. Fails if none appears.
     */
    private fun prompt(): Dialog {
        val shown = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.content) != null } }
        check(waitFor { shown() != null }) { "no prompt" }
        return shown()!!
    }
}
