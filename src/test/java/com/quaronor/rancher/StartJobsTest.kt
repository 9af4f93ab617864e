package com.quaronor.rancher

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.view.ViewPager
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.ShopDetailActivity
import com.quaronor.rancher.activity.SplashActivity
import com.quaronor.rancher.activity.StartActivity
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.fragment.UserFragment
import com.quaronor.rancher.fragment.ShopListFragment
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.widget.TabGroupView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.LinkClickSpan
import java.time.Duration

/** Start (privacy dialog, guide, later runs) and the `android://yy_h5/` deep links. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {

    /** The intent of the last activity of [type] that was started (others started meanwhile are skipped). */
    private fun started(type: Class<*>): Intent? {
        // The loop pops every queued intent and keeps the first one that matches. The queue is
        // therefore empty afterwards, so a later call sees only activities started after this one;
        // it returns null when nothing matched.
        var found: Intent? = null
        while (true) {
            val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return found
            if (found == null && i.component?.className == type.name) found = i
        }
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due in that span; unlike
     * waitFor it checks no condition.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The home screen counts as ready once its bottom tab bar has children.
     */
    private fun home(intent: Intent): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        check(waitFor { home.findViewById<ViewGroup>(R.id.tab).childCount > 0 })
        return home
    }

    /**
     * A deep link makes StartActivity finish at once; the !! fails the test if no HomeActivity
     * intent was queued.
     */
    private fun link(uri: String): Intent {
        val start = Robolectric.buildActivity(StartActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get()
        assertTrue(start.isFinishing)
        return started(HomeActivity::class.java)!!
    }

    @Test
    fun firstRunShowsPrivacyDialogThenTheGuideThenHome() {
        TestHost.fresh()
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // At 3.9 s the dialog must not exist yet; the next 200 ms crosses the four-second mark.
        idle(3900)
        assertNull("the start image stays for 4 s", ShadowDialog.getLatestDialog())
        assertEquals(View.VISIBLE, start.findViewById<View>(R.id.iv_start).visibility)
        idle(200)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(View.GONE, start.findViewById<View>(R.id.iv_start).visibility)
        // the interstitial list that the start fetched is cached for the pages
        assertTrue(waitFor { AppPrefs.getInstance().getString(AppPrefs.keyInterstitialBean).contains("img/ad_index.png") })

        // Agreeing closes the dialog and stores "yes" under keyUserPrivate, the same value that
        // laterRunsSkipTheDialogAndTheGuide presets to skip the dialog.
        dialog.findViewById<View>(R.id.tv_user_agree).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("yes", AppPrefs.getInstance().getString(AppPrefs.keyUserPrivate))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, started(SplashActivity::class.java)).setup().get()
        val pager = splash.findViewById<ViewPager>(R.id.guide_vp)
        assertEquals(3, pager.adapter!!.count)
        // the first page can't be left: only the last one has a tap
        pager.getChildAt(0).findViewById<View>(R.id.item_des).performClick()
        assertNull(started(HomeActivity::class.java))
        // firstTime stays empty until the guide is finished; it becomes "1" only after the tap on
        // the last page.
        assertEquals("", AppPrefs.getInstance().getString("firstTime"))

        // After moving to page 2 and idling, single() requires exactly one created page to carry a
        // click listener.
        pager.currentItem = 2
        idle(500)
        (0 until pager.childCount).map { pager.getChildAt(it).findViewById<View>(R.id.item_des) }
            .single { it.hasOnClickListeners() }.performClick()
        assertEquals("1", AppPrefs.getInstance().getString("firstTime"))
        assertTrue(splash.isFinishing)
        assertTrue(started(HomeActivity::class.java) != null)
    }

    @Test
    fun privacyDialogLinksOpenTheRegisterAndPrivacyPages() {
        TestHost.fresh()
        Robolectric.buildActivity(StartActivity::class.java).setup()
        // 4.1 s is past the start image's wait, so the dialog is showing.
        idle(4100)
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.findViewById<TextView>(R.id.tv_tencent_agree).text as Spanned
        // The spans are sorted by start offset, so index 0 is the first link in the text whatever
        // order getSpans returns.
        val links = text.getSpans(0, text.length, LinkClickSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《用户注册服务协议》", "《隐私政策》"), links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        links[0].onClick(dialog.findViewById<View>(R.id.tv_tencent_agree))
        assertEquals(UrlConfig.INSTANCE.registerUrl, started(WebviewActivity::class.java)!!.getStringExtra("url"))
        links[1].onClick(dialog.findViewById<View>(R.id.tv_tencent_agree))
        assertEquals(UrlConfig.INSTANCE.privacyUrl, started(WebviewActivity::class.java)!!.getStringExtra("url"))
        assertTrue("the links leave the choice open", dialog.isShowing)
        // keyUserPrivate is still empty, so following either link counts as neither agreeing nor
        // refusing.
        assertEquals("", AppPrefs.getInstance().getString(AppPrefs.keyUserPrivate))
    }

    @Test
    fun laterRunsSkipTheDialogAndTheGuide() {
        TestHost.fresh()
        // Both flags are preset to the values a completed first run leaves behind.
        AppPrefs.getInstance().putString(AppPrefs.keyUserPrivate, "yes")
        AppPrefs.getInstance().putString("firstTime", "1")
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        idle(4100)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(start.isFinishing)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, started(SplashActivity::class.java)).setup().get()
        // An empty pager means no guide pages are created on later runs.
        assertEquals(0, splash.findViewById<ViewPager>(R.id.guide_vp).childCount)
        assertTrue(started(HomeActivity::class.java) != null)
        assertTrue("back from home does not find the splash", splash.isFinishing)
    }

    @Test
    fun backDuringTheWaitGoesNoFurther() {
        TestHost.fresh()
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        idle(1000)
        // Back is pressed at 1 s, well inside the four-second wait.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(controller.get().isFinishing)
        // The screen is destroyed before looper time passes the four-second mark, so the check
        // below shows that the pending step is dropped along with the screen.
        controller.pause().stop().destroy()
        idle(4100)
        assertNull("no privacy dialog on the closed screen", ShadowDialog.getLatestDialog())
        assertNull(started(SplashActivity::class.java))
    }

    @Test
    fun startFailingToReachTheServerToastsTheError() {
        TestHost.fresh()
        val port = TestHost.server.port()
        // Stopping the server makes the start's request fail; the toast is expected to name the
        // host address.
        TestHost.server.stop()
        try {
            Robolectric.buildActivity(StartActivity::class.java).setup()
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.contains("127.0.0.1") == true })
        } finally {
            // Restarting on the same port in finally keeps the base-URL properties set by
            // TestHost.server valid for later tests, even when the assertion fails.
            TestHost.server.start(port)
        }
        // Even after the failed request, the four-second wait still ends with the privacy dialog.
        idle(4100)
        assertTrue("the start goes on", ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun deepLinkToATabOpensHomeOnThatTab() {
        TestHost.fresh()
        val intent = link("android://yy_h5/shop")
        assertEquals("android://yy_h5/shop", intent.data.toString())
        val home = home(Intent(intent)) // each start has its own intent, whose link the home uses up
        // The tab switch happens asynchronously, so currentKey is polled.
        assertTrue(waitFor { home.currentKey == "shop" })
        val shop = home.supportFragmentManager.findFragmentByTag("ShopListFragment")!!
        assertTrue(shop.isVisible)
        assertTrue(waitFor { TestHost.visibleTexts(home.window.decorView).contains("猜你喜欢") })

        // a running home (single task) gets the next link through onNewIntent
        val controller = Robolectric.buildActivity(HomeActivity::class.java, intent)
        controller.setup()
        val running = controller.get()
        // check() rather than an assertion: this part only prepares the running screen.
        check(waitFor { running.currentKey == "shop" })
        // as the system does for a single-task activity that is on top
        controller.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("android://yy_h5/user"))).resume()
        assertTrue(waitFor { running.currentKey == "user" })
        // selectPosition 3 is the value the bar is expected to report for the user tab.
        assertEquals("the bottom bar follows", 3, running.findViewById<TabGroupView>(R.id.tab).selectPosition)
        assertTrue(waitFor { running.supportFragmentManager.findFragmentByTag(UserFragment::class.java.simpleName)?.isVisible == true })
        assertFalse(running.supportFragmentManager.findFragmentByTag(ShopListFragment::class.java.simpleName)!!.isVisible)
    }

    @Test
    fun aTabLinkIsUsedOnce() {
        TestHost.fresh()
        val controller = Robolectric.buildActivity(HomeActivity::class.java, link("android://yy_h5/shop")).setup()
        val home = controller.get()
        assertTrue(waitFor { home.currentKey == "shop" })
        // Child 0 of the bar is expected to select the index tab.
        home.findViewById<ViewGroup>(R.id.tab).getChildAt(0).performClick()
        assertTrue(waitFor { home.currentKey == "index" })
        // leaving and coming back keeps the tab the user chose
        controller.pause().stop().restart().start().resume()
        waitFor(2) { false }
        assertEquals("index", home.currentKey)
    }

    @Test
    fun deepLinkToARouteGoesThroughTheRouterWithItsQuery() {
        TestHost.fresh()
        val home = home(link("android://yy_h5/goodsDetail?goodsId=1"))
        val detail = waitForStart(ShopDetailActivity::class.java)
        // The link's query arrives as a HashMap extra named maps, so goodsId=1 becomes
        // {goodsId=1}.
        assertEquals(hashMapOf("goodsId" to "1"), detail.getSerializableExtra("maps"))
        assertNull("the link is used once", home.intent.data)
        // After handing the route on, the home stays on its default index tab.
        assertEquals("index", home.currentKey)
    }

    @Test
    fun deepLinkWithAnUnknownRouteOrABareSchemeJustOpensHome() {
        TestHost.fresh()
        val unknown = home(link("android://yy_h5/noSuchPage?x=1"))
        // Once the link's data is cleared, a further second passes and no activity may have been
        // queued, so unknown routes start nothing.
        assertTrue(waitFor { unknown.intent.data == null })
        waitFor(1) { false }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals("index", unknown.currentKey)

        val bare = link("android://yy_h5/")
        // An empty path after the scheme reaches HomeActivity with no data at all.
        assertNull(bare.data)
        assertEquals("index", home(bare).currentKey)
    }

    private fun waitForStart(type: Class<*>): Intent {
        var found: Intent? = null
        // started() empties the queue on every poll, so the match is kept in found across polls
        // instead of being looked up again.
        check(waitFor { found = started(type); found != null }) { "${type.simpleName} not started" }
        return found!!
    }
}
