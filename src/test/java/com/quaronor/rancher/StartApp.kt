package com.quaronor.rancher

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.SplashActivity
import com.quaronor.rancher.activity.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.RancherServer
import java.time.Duration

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
        val server: RancherServer by lazy {
            RancherServer().also {
                it.start(0)
                System.setProperty("rancher.baseUrl", it.baseUrl())
                System.setProperty("rancher.captchaHost", it.baseUrl())
            }
        }

        /** Runs the main looper (and its delayed messages) until [done] holds or the time is up. */
        fun waitFor(seconds: Long = 10, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                if (done()) return true
                Thread.sleep(20)
            }
            return done()
        }

        fun visibleTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** Starts the activity that [from] started last, as the system would. */
        fun <T : Activity> next(from: Activity, type: Class<T>): T {
            val intent = shadowOf(from).nextStartedActivity
            check(intent != null && intent.component?.className == type.name) { "expected ${type.simpleName}, got $intent" }
            return Robolectric.buildActivity(type, intent).setup().get()
        }

        fun walkToHome(show: (String, List<String>) -> Unit): HomeActivity {
            server
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            show("StartActivity", visibleTexts(start.window.decorView))
            check(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }) { "no privacy dialog" }
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            show("Privacy dialog", visibleTexts(dialog.window!!.decorView))
            dialog.findViewById<View>(R.id.tv_user_agree).performClick()
            val splash = next(start, SplashActivity::class.java)
            show("SplashActivity", visibleTexts(splash.window.decorView))
            splash.findViewById<android.support.v4.view.ViewPager>(R.id.guide_vp).currentItem = 2
            waitFor(1) { false }
            val pager = splash.findViewById<android.support.v4.view.ViewPager>(R.id.guide_vp)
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
