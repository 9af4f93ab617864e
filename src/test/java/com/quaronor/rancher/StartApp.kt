/*
 * Drives the app from a fresh launch to its home screen under Robolectric and prints what each
 * screen shows. The single test only passes a printer; walkToHome does the work and returns the
 * HomeActivity so other code can continue from there. Each step runs the main looper through
 * TestHost.waitFor and builds the next screen from the intent the previous one queued. The screens
 * must appear in this order, or next() and check() fail with a message.
 */
package com.quaronor.rancher

import android.app.Dialog
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.SplashActivity
import com.quaronor.rancher.activity.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.visibleTexts
import com.quaronor.rancher.TestHost.waitFor

/**
 * README's start command: the host's part. It starts the backend stand-in, points the app's base-URL
 * and captcha-host settings at it, launches the launcher activity and follows the user's path:
 * start screen, privacy dialog (agree), guide pages (tap the last), home screen; each screen's
 * visible texts are printed. Run it with `mvn -B -ntp -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        walkToHome { title, texts -> println("== $title\n" + texts.joinToString("\n") { "  $it" }) }
    }

    companion object {
        /**
         * show receives each screen's title and its visible texts. fresh() runs first so that
         * leftover prefs and EventBus subscribers from earlier tests do not change the path.
         */
        fun walkToHome(show: (String, List<String>) -> Unit): HomeActivity {
            TestHost.fresh()
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            show("StartActivity", visibleTexts(start.window.decorView))
            check(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }) { "no privacy dialog" }
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            show("Privacy dialog", visibleTexts(dialog.window!!.decorView))
            dialog.findViewById<View>(R.id.tv_user_agree).performClick()
            val splash = next(start, SplashActivity::class.java)
            show("SplashActivity", visibleTexts(splash.window.decorView))
            val pager = splash.findViewById<ViewPager>(R.id.guide_vp)
            // Moving straight to page 2 and then running a waitFor whose condition is always false
            // gives the pager one full second of looper time to create the last page.
            pager.currentItem = 2
            waitFor(1) { false }
            // The pager's children need not match page positions, so the last page is found as the
            // one whose item_des has a click listener.
            val last = (0 until pager.childCount).map { pager.getChildAt(it) }
                .first { it.findViewById<View>(R.id.item_des).hasOnClickListeners() }
            last.findViewById<View>(R.id.item_des).performClick()
            val home = next(splash, HomeActivity::class.java)
            check(waitFor { home.findViewById<ViewGroup>(R.id.tab).childCount > 0 }) { "no home tabs" }
            show("HomeActivity", visibleTexts(home.window.decorView))
            return home
        }
    }
}
