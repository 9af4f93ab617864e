/*
 * Exercises the message centre list and the message detail screen against TestHost.server. A new
 * user comes with two messages, and the tests read the server's message status after each action.
 * It is 0 until opened, 1 once the detail has been shown, and 2 after a confirmed delete. The list
 * is laid out by hand through row() so its view holders exist to click. The server is made to
 * fail, or the token is replaced, to reach the error paths.
 */
package com.quaronor.rancher

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.signUp
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.MessageDetailActivity
import com.quaronor.rancher.activity.MessegeCentralActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.MsgBean
import com.quaronor.rancher.utils.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.RancherServer

/** The message centre (MessegeCentralActivity) and a message's detail (MessageDetailActivity). */
@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {

    @Before
    fun setUp() = TestHost.fresh()

    /**
     * Waits for the first page to arrive, so callers can index into adapter.data straight away.
     */
    private fun openMessages(): MessegeCentralActivity {
        val a = Robolectric.buildActivity(MessegeCentralActivity::class.java).setup().get()
        check(waitFor { a.adapter.data.isNotEmpty() })
        return a
    }

    /**
     * Measures and lays out the list at 1080 by up to 1920 pixels so holders exist for the rows
     * that fit; findViewHolderForAdapterPosition gives null for a row that isn't laid out, and the
     * !! then throws.
     */
    private fun row(a: MessegeCentralActivity, position: Int): View {
        val rv = a.findViewById<RecyclerView>(R.id.rv_list)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun titles(a: MessegeCentralActivity) = a.adapter.data.map { (it as MsgBean).title }

    @Test
    fun messagesAreListedAndOpeningOneMarksItRead() {
        val phone = "13913000301"
        signUp(phone)
        val list = openMessages()
        assertEquals(listOf("欢迎加入", "实名提醒"), titles(list))
        assertEquals("欢迎加入", row(list, 0).findViewById<TextView>(R.id.tv_messege_name).text.toString())
        row(list, 0).findViewById<View>(R.id.layout_content).performClick()
        val detail = next(list, MessageDetailActivity::class.java)
        assertEquals("欢迎注册成为牧场用户，新人红包已发放到账户。", detail.findViewById<TextView>(R.id.tv_content).text.toString())
        val message = server.user(phone).messages[0]
        // Opening the detail marks the first message read on the server; the wait covers the
        // asynchronous update.
        assertTrue(waitFor { message.status == 1 })
        // The unopened message keeps status 0.
        assertEquals(0, server.user(phone).messages[1].status)
    }

    @Test
    fun deletingAMessageAsksFirstThenRemovesIt() {
        val phone = "13913000302"
        signUp(phone)
        val list = openMessages()
        row(list, 1).findViewById<View>(R.id.tv_delete).performClick()
        // The dialog's left button backs out, leaving both rows.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.left).performClick()
        assertEquals(2, list.adapter.data.size)
        row(list, 1).findViewById<View>(R.id.tv_delete).performClick()
        // The right button confirms; the row goes once the server call returns, and the server
        // keeps the message with status 2.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.right).performClick()
        assertTrue(waitFor { list.adapter.data.size == 1 })
        assertEquals(listOf("欢迎加入"), titles(list))
        assertEquals(2, server.user(phone).messages[1].status)
    }

    @Test
    fun comingBackAfterPageTwoListsEachMessageOnce() {
        val phone = "13913000304"
        signUp(phone)
        val user = server.user(phone)
        // Adds ten messages only when the user still has just the two seeded ones, making twelve:
        // a full first page of ten and a second page of two.
        if (user.messages.size == 2) (1..10).forEach { n -> user.messages.add(RancherServer.Msg().apply { id = 90000 + n; title = "通知$n"; content = "内容$n" }) }
        val controller = Robolectric.buildActivity(MessegeCentralActivity::class.java).setup()
        val list = controller.get()
        check(waitFor { list.adapter.data.size == 10 })
        // the last row, once bound, asks for page 2
        val rv = list.findViewById<RecyclerView>(R.id.rv_list)
        // The exact 20000-pixel height leaves room for all ten rows, so the last of them gets
        // bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        // Twelve rows once page 2 has arrived.
        assertTrue(waitFor { list.adapter.data.size == user.messages.size })
        // back from a message's detail
        controller.pause().stop().restart().start().resume()
        // The list is checked only after the swipe-refresh indicator stops, so any reload the
        // return triggered has finished.
        assertTrue(waitFor { !list.findViewById<SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing })
        // Any title listed twice would make distinct() shorter than the list.
        assertEquals(titles(list).distinct(), titles(list))
    }

    @Test
    fun failuresWithoutAMessageShowAnEmptyToast() {
        signUp("13913000305")
        server.failNext("message/list", "0")
        Robolectric.buildActivity(MessegeCentralActivity::class.java).setup()
        // Opening the list makes the failing message/list call; the toast must exist and be empty.
        assertTrue(waitFor { ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() == "" })

        // Clearing toasts keeps the first empty toast from satisfying the second wait.
        ShadowToast.reset()
        server.failNext("message/update", "0")
        // Opening a detail makes the message/update call without any tap, so its failure alone
        // produces the toast.
        Robolectric.buildActivity(MessageDetailActivity::class.java, Intent().putExtra("data", MsgBean("", "", "", "t", "c", 0, 1))).setup()
        assertTrue(waitFor { ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() == "" })
    }

    @Test
    fun anExpiredLoginOpensTheLoginScreen() {
        signUp("13913000303")
        // The saved token is replaced with "expired"; the list's first call is then refused and
        // the activity starts another screen, which next must find to be the login screen.
        AppPrefs.getInstance().putString(AppPrefs.keyUserToken, "expired")
        val list = Robolectric.buildActivity(MessegeCentralActivity::class.java).setup().get()
        assertTrue(waitFor { shadowOf(list).peekNextStartedActivity() != null })
        next(list, PwdLoginActivity::class.java)
    }
}
