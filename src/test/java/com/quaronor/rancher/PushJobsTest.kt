/*
 * Checks that a push message reaching the app through any of its receivers becomes the same screen
 * starts. Each receiver's path is covered: broadcasts for most, a started service for one, and the
 * notification click handler for `PushAgent`. Helpers build the JSON payload with a "key" route
 * and a "url" page. `started()` drains the application's recorded activity starts in the order
 * they happened, so each later check only sees new starts. Other tests check registration logs,
 * the device-token report stored by the server, and that `MipushTestActivity` starts nothing.
 */
package com.quaronor.rancher

import android.content.Intent
import android.os.Bundle
import com.coloros.mcssdk.PushService
import com.huawei.hms.support.api.push.PushReceiver
import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AboutActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.StartActivity
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.utils.AppPrefs
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import push.MipushTestActivity

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {

    /**
     * A getter rather than a stored value, so every use reads the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.fresh()

    /** The app's push payload: a route with its parameters and a page to open. */
    private fun payload(key: String, url: String) = """{"key":"$key","url":"$url"}"""

    /** The screens started so far, first first. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    /**
     * Builds an explicit broadcast to the app's own package, with extras filled by applying
     * `extras` to a new Bundle, then lets the receivers' work run.
     */
    private fun broadcast(action: String, extras: Bundle.() -> Unit) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtras(Bundle().apply(extras)))
        // The condition is never met, so the call runs until its limit of 1 and only serves to let
        // queued work finish before the test reads the started screens.
        waitFor(1) { false }
    }

    @Test
    fun xiaomiClickRoutesTheKeyAndOpensTheUrlWithTheToken() {
        // The stored user token is what later shows up as `token=t-17` in the opened page's
        // address.
        AppPrefs.getInstance().putString(AppPrefs.keyUserToken, "t-17")
        broadcast(PushMessageReceiver.ACTION) {
            putString(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_NOTIFICATION_CLICKED)
            // The key "bulls#projectType=1" is split at '#': "bulls" picks the home tab and
            // "projectType=1" becomes the map checked below.
            putString(PushMessageReceiver.EXTRA_CONTENT, payload("bulls#projectType=1", server.baseUrl() + "page/news.html"))
        }
        val opened = started()
        // A payload with both fields starts two screens: first the route from "key", then the page
        // from "url".
        assertEquals(listOf(HomeActivity::class.java.name, WebviewActivity::class.java.name), opened.map { it.component!!.className })
        assertEquals("bulls", opened[0].getStringExtra("home_tag"))
        assertEquals(hashMapOf("projectType" to "1"), opened[0].getSerializableExtra("maps_cow"))
        // The page on the test server's own host gets the stored token and the app version
        // appended as a query. Only the prefix is compared, because the version value follows.
        assertTrue(opened[1].getStringExtra(WebviewActivity.urlKey)!!.startsWith(server.baseUrl() + "page/news.html?token=t-17&appVersion="))
    }

    @Test
    fun aPushWithOnlyARouteOrOnlyAPageOpensIt() {
        // Two messages are sent in turn, one with only "key" and one with only "url". Each starts
        // exactly one screen, in that order.
        for (content in listOf("""{"key":"about"}""", """{"url":"${server.baseUrl()}page/news.html"}""")) broadcast(PushMessageReceiver.ACTION) {
            putString(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_NOTIFICATION_CLICKED)
            putString(PushMessageReceiver.EXTRA_CONTENT, content)
        }
        assertEquals(listOf(AboutActivity::class.java.name, WebviewActivity::class.java.name), started().map { it.component!!.className })
    }

    @Test
    fun eachVendorRoutesItsMessageAndEmptyContentOpensNothing() {
        // The url is empty, so every vendor message below can only trigger the "about" route. Five
        // messages must therefore give five `AboutActivity` starts.
        val about = payload("about", "")
        broadcast(PushReceiver.ACTION) {
            putString(PushReceiver.EXTRA_TYPE, PushReceiver.TYPE_EVENT)
            putString(PushReceiver.EXTRA_EVENT, PushReceiver.Event.NOTIFICATION_OPENED.name)
            putString("pushMsg", about)
        }
        broadcast(MzPushMessageReceiver.ACTION) {
            putString(MzPushMessageReceiver.EXTRA_TYPE, MzPushMessageReceiver.TYPE_NOTIFICATION_CLICKED)
            putString(MzPushMessageReceiver.EXTRA_CONTENT, about)
        }
        broadcast(OpenClientPushMessageReceiver.ACTION) {
            putString(OpenClientPushMessageReceiver.EXTRA_TYPE, OpenClientPushMessageReceiver.TYPE_NOTIFICATION_CLICKED)
            // This receiver takes its fields as a nested Bundle rather than a JSON string, yet
            // ends in the same route.
            putBundle(OpenClientPushMessageReceiver.EXTRA_PARAMS, Bundle().apply { putString("key", "about"); putString("url", "") })
        }
        // This path is a Service, so it is driven through create and startCommand instead of a
        // broadcast.
        Robolectric.buildService(OppoMsgReceiver::class.java, Intent(PushService.ACTION)
            .putExtra(PushService.EXTRA_TYPE, PushService.TYPE_APP).putExtra(PushService.EXTRA_CONTENT, about)).create().startCommand(0, 1)
        // A pass-through message, not only a notification click, is routed too.
        broadcast(PushMessageReceiver.ACTION) {
            putString(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_PASS_THROUGH)
            putString(PushMessageReceiver.EXTRA_CONTENT, about)
        }
        // `started()` has drained these five starts, so the null check below only sees what the
        // empty content produced.
        assertEquals(List(5) { AboutActivity::class.java.name }, started().map { it.component!!.className })

        broadcast(PushMessageReceiver.ACTION) {
            putString(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_NOTIFICATION_CLICKED)
            putString(PushMessageReceiver.EXTRA_CONTENT, "")
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * The first result carries no arguments list at all, and the second an empty one. Both must be
     * handled and logged with null values instead of failing.
     */
    @Test
    fun xiaomiCommandResultsWithoutArgumentsAreStillHandled() {
        broadcast(PushMessageReceiver.ACTION) {
            putString(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_COMMAND_RESULT)
            putString(PushMessageReceiver.EXTRA_COMMAND, "register")
            putLong(PushMessageReceiver.EXTRA_RESULT_CODE, 0L)
        }
        broadcast(PushMessageReceiver.ACTION) {
            putString(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_REGISTER_RESULT)
            putString(PushMessageReceiver.EXTRA_COMMAND, "register")
            putStringArrayList(PushMessageReceiver.EXTRA_COMMAND_ARGUMENTS, arrayListOf())
            putLong(PushMessageReceiver.EXTRA_RESULT_CODE, 0L)
        }
        // Log lines are read by their tag, and the whole list is used as the failure message so a
        // mismatch shows what was logged.
        val logs = ShadowLog.getLogsForTag("TAG1").map { it.msg }
        assertTrue(logs.toString(), logs.any { it == "MiMsgReceiver mRegId=null" })
        assertTrue(logs.toString(), logs.any { it == "小米渠道推送注册成功  cmdArg1=null" })
    }

    @Test
    fun umengRegistrationStoresAndReportsTheDeviceToken() {
        // App.onCreate registered with the Umeng stand-in, which answers on the main looper
        assertTrue(waitFor { AppPrefs.getInstance().getString(AppPrefs.keyDeviceToken).isNotEmpty() })
        // Read only after the wait above, so this is the token that registration stored.
        val token = AppPrefs.getInstance().getString(AppPrefs.keyDeviceToken)
        // The server keeps devices by the app's stored uuid. The test waits until that record
        // carries the same token the app saved.
        assertTrue(waitFor { devices()[AppPrefs.getInstance().getString(AppPrefs.keyUuid)]?.get("devicetoken") == token })
        // the app shows the server's message for the saved token
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "设备已登记" })
    }

    /** The backend stand-in's reported devices by uuid (it keeps them without a public reader). */
    @Suppress("UNCHECKED_CAST")
    private fun devices(): Map<String, Map<String, String>> = synchronized(server) {
        // Reads the server's private "devices" field by reflection and copies it into a new
        // HashMap while holding the server's monitor. The caller therefore checks a snapshot, not
        // the live map.
        HashMap(server.javaClass.getDeclaredField("devices").apply { isAccessible = true }.get(server) as Map<String, Map<String, String>>)
    }

    @Test
    fun umengNotificationClickGoesThroughTheClickHandlerToTheRouter() {
        // The click goes through the handler `PushAgent` holds, as a real notification tap would.
        PushAgent.getInstance(app).notificationClickHandler.handleMessage(app, UMessage(payload("user", "")))
        // the click opens the app, then the payload's route
        val opened = started()
        assertEquals(listOf(StartActivity::class.java.name, HomeActivity::class.java.name), opened.map { it.component!!.className })
        assertEquals("user", opened[1].getStringExtra("home_tag"))
        // a page on another host opens without the user's token
        AppPrefs.getInstance().putString(AppPrefs.keyUserToken, "t-17")
        // A page on a host other than the test server's.
        PushAgent.getInstance(app).notificationClickHandler.handleMessage(app, UMessage("""{"url":"https://other.example/n.html"}"""))
        // The token stays empty even though one was stored just above. The version appended here
        // is 1.0.0.
        assertEquals("https://other.example/n.html?token=&appVersion=1.0.0", started().last().getStringExtra(WebviewActivity.urlKey))
    }

    @Test
    fun mipushTestActivityOnlyLogsWhatItIsGiven() {
        // `setup()` runs the activity's full start, so its create-time log line is already written
        // when the check runs.
        val activity = Robolectric.buildActivity(MipushTestActivity::class.java, Intent().putExtra("KEY1", "v")).setup().get()
        assertTrue(ShadowLog.getLogsForTag("TAG1").any { it.msg == "MipushTestActivity onCreate=v" })
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
