/*
 * Shared helpers for the Robolectric tests and the start command. They provide one lazily started
 * RancherServer, a reset of process-wide statics, a loop that drives the main looper until a
 * condition holds, a reader of on-screen text, and a sign-up that goes through the app's own
 * HttpUtil. Tests call fresh() first; it also touches server, so the base-URL properties are set
 * before any screen reads them.
 */
package com.quaronor.rancher

import android.app.Activity
import android.os.Looper
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quaronor.rancher.bean.LoginBean
import com.quaronor.rancher.bean.Register2Bean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.RancherServer
import java.time.Duration

/** What the tests and the start command share: the backend stand-in and the host's waiting and reading. */
object TestHost {

    /** One backend stand-in per test JVM, with the app's base-URL and captcha-host settings pointed at it. */
    val server: RancherServer by lazy {
        RancherServer().also {
            // Port 0 lets the system choose a free port, and baseUrl() then reports the real one.
            it.start(0)
            System.setProperty("rancher.baseUrl", it.baseUrl())
            System.setProperty("rancher.captchaHost", it.baseUrl())
        }
    }

    /**
     * Call first in each test: AppPrefs keeps its SharedPreferences, and FileProvider its roots, in
     * statics that outlive the test's application and storage folders, and the default EventBus keeps
     * the earlier tests' screens subscribed, so all three start again here.
     */
    fun fresh() {
        // Setting the private statics to null by reflection makes the next getDefault() and
        // getInstance() calls build new objects.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        AppPrefs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Reading server starts it on first use and does nothing afterwards.
        server
    }

    /** Runs the main looper (and its delayed messages) until [done] holds or the time is up. */
    fun waitFor(seconds: Long = 10, done: () -> Boolean): Boolean {
        // Each round runs 100 ms of looper time and then sleeps 20 ms of real time so server
        // threads can answer. The deadline is wall-clock time, so 10 s allows about 83 rounds, and
        // the condition is checked once more after the deadline.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /**
     * Collects non-blank TextView texts depth-first in child order. Any view whose isShown is
     * false, because it or an ancestor is hidden, is skipped with its subtree; views that are
     * neither TextViews nor ViewGroups add nothing.
     */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Starts the activity that [from] started last, as the system would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        // Fails with the intent in the message when nothing, or another activity, was started.
        check(intent != null && intent.component?.className == type.name) { "expected ${type.simpleName}, got $intent" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Registers [phone] through the app's own HTTP calls, logs in with the password the server texted, stores the token. */
    fun signUp(phone: String, password: String? = null): String {
        if (server.user(phone) == null) { // a test run again finds its user registered already
            call { HttpUtil.postData("user/regist1", hashMapOf("phone" to phone), Register2Bean::class.java) }
            // The verify code is taken from the server's record of the last SMS sent to this
            // phone.
            call { HttpUtil.postData("user/regist2", hashMapOf("phone" to phone, "verifyCode" to server.lastSmsCode(phone)), Register2Bean::class.java) }
        }
        val login = call {
            // When password is null, the password the server stores for the user is used.
            HttpUtil.postData("user/login", hashMapOf("account" to phone, "password" to (password ?: server.user(phone).password),
                "deviceToken" to "", "equipment" to ""), LoginBean::class.java)
        }
        AppPrefs.getInstance().putString(AppPrefs.keyUserToken, login.token)
        return login.token
    }

    private fun <T : Any> call(request: () -> io.reactivex.Observable<T>): T {
        var result: Any? = null
        // Both the value and the error land in result, so the wait ends on either one.
        request().subscribe({ result = it }, { result = it })
        check(waitFor { result != null }) { "no answer" }
        // An error is rethrown so the test fails with the HTTP cause; ten seconds without an
        // answer fail with "no answer" instead.
        if (result is Throwable) throw result as Throwable
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
