/*
 * Drives `UrlRouter.route` from a bare Activity and checks the intents it records on that host.
 * The checks cover the route-name table, the login guard, empty and unknown routes, and routes
 * that must ask the test server first: real-name status, order state and share content. The
 * `route` helper calls the router, can wait for that server work, and then drains every started
 * intent. Share checks go on to the dialog the route shows and the clipboard it fills.
 */
package com.quaronor.rancher

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AboutActivity
import com.quaronor.rancher.activity.AccountCentralActivity
import com.quaronor.rancher.activity.AddressManageActivity
import com.quaronor.rancher.activity.BindCardActivity
import com.quaronor.rancher.activity.ClaimDetailActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.MessegeCentralActivity
import com.quaronor.rancher.activity.MyCouponsActivity
import com.quaronor.rancher.activity.MyCowActivity
import com.quaronor.rancher.activity.MyCowNoPayDetailActivity
import com.quaronor.rancher.activity.MyGroupBullsDetailActivity
import com.quaronor.rancher.activity.MyPinBullsDetailActivity
import com.quaronor.rancher.activity.MyShopActivity
import com.quaronor.rancher.activity.MyShopCarActivity
import com.quaronor.rancher.activity.MyShopDetailActivity
import com.quaronor.rancher.activity.RealNameAuthenActivity
import com.quaronor.rancher.activity.ShopDetailActivity
import com.quaronor.rancher.activity.ShopTypeActivity
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.activity.login.ForgetStep1Activity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.SubmitBean
import com.quaronor.rancher.http.api.HttpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RouterJobsTest {

    /**
     * A plain Activity rebuilt before each test, so its shadow holds only the starts of that test.
     */
    private lateinit var host: Activity

    @Before
    fun setUp() {
        TestHost.fresh()
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Routes [route]#[params] from the host and returns every screen it started. */
    private fun route(route: String, params: String = "", wait: Boolean = false): List<Intent> {
        // The router's Boolean result is ignored here. Only the intents it leaves on the host are
        // checked.
        UrlRouter.route(host, route, params, "")
        // Routes that ask the server before opening a screen need this pause. The never-true
        // condition makes it last the full limit of 3.
        if (wait) waitFor(3) { false }
        // Drains the host's started intents, newest first. Callers expect exactly one, or compare
        // a one-element list.
        return generateSequence { shadowOf(host).nextStartedActivity }.toList()
    }

    /**
     * `single()` fails the test when a route starts no screen or more than one.
     */
    private fun screen(route: String, params: String = "") = route(route, params).single().component!!.className

    @Test
    fun everyKnownRouteOpensItsScreen() {
        // Signing up first keeps guarded routes from going to the login page, so each one opens
        // its own screen.
        TestHost.signUp("13917100001")
        val screens = mapOf(
            "passWordLogin" to PwdLoginActivity::class.java, "forgotPassword" to ForgetStep1Activity::class.java,
            "about" to AboutActivity::class.java, "goodsDetail" to ShopDetailActivity::class.java,
            "myBouns" to MyCouponsActivity::class.java, "myAddress" to AddressManageActivity::class.java,
            "myMsgCenter" to MessegeCentralActivity::class.java, "cattleDetail" to ClaimDetailActivity::class.java,
            "shoppingCar" to MyShopCarActivity::class.java, "myAccountCenter" to AccountCentralActivity::class.java,
            "addCard" to BindCardActivity::class.java, "orderPinCattleDetail" to MyPinBullsDetailActivity::class.java,
            "myGroupBullsDetail" to MyGroupBullsDetailActivity::class.java, "orderGoodsDetail" to MyShopDetailActivity::class.java,
            "shopList" to ShopTypeActivity::class.java, "myCattle" to MyCowActivity::class.java,
            "orderCattleList" to MyCowActivity::class.java, "myOrder" to MyShopActivity::class.java)
        // The route name is the assertion message, so a failure names the route. Every route gets
        // the same "id=7" parameters.
        for ((route, type) in screens) assertEquals(route, type.name, screen(route, "id=7"))

        // The four tab routes all open `HomeActivity`, with the route name passed as "home_tag".
        for (tab in listOf("index", "bulls", "shop", "user")) {
            val home = route(tab).single()
            assertEquals(HomeActivity::class.java.name, home.component!!.className)
            assertEquals(tab, home.getStringExtra("home_tag"))
        }
        assertEquals("register", route("registerApp").single().getStringExtra("tag"))
        // The parameter string "goodsId=3" arrives as a one-entry map under "maps".
        assertEquals(hashMapOf("goodsId" to "3"), route("goodsDetail", "goodsId=3").single().getSerializableExtra("maps"))
    }

    @Test
    fun guardedRoutesAskForLoginFirst() {
        // No user is signed up in this test, so each guarded route, "share" included, opens
        // `PwdLoginActivity` instead of its screen.
        for (route in listOf("myBouns", "myAddress", "myMsgCenter", "cattleDetail", "shoppingCar", "myAccountCenter", "addCard", "share"))
            assertEquals(route, PwdLoginActivity::class.java.name, screen(route, "shareId=1"))
        // not guarded
        assertEquals(AboutActivity::class.java.name, screen("about"))
    }

    @Test
    fun unknownOrEmptyRoutesOpenNothing() {
        // Both calls return false and start nothing, which the null check after them confirms.
        assertFalse(UrlRouter.route(host, "", "", ""))
        assertFalse(UrlRouter.route(host, "noSuchPage", "", ""))
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun webViewExplorerAndRealNameRoutes() {
        // For "webView" the page comes from the "url=" parameter. The opened address gets a
        // "?token=" query appended.
        val page = route("webView", "url=" + server.baseUrl() + "page/a.html").single()
        assertEquals(WebviewActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra(WebviewActivity.urlKey)!!.startsWith(server.baseUrl() + "page/a.html?token="))

        // For "openInExplorer" the whole parameter string is the address, with no "name=" prefix.
        // It becomes a system ACTION_VIEW intent carrying that URI.
        val browser = route("openInExplorer", "https://example.org/x").single()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://example.org/x"), browser.data)

        TestHost.signUp("13917100002")
        server.user("13917100002").realName = "张三"
        server.user("13917100002").idNumber = "110101199001011234"
        // With a real name and id number on the server, the route waits for the server's answer
        // and then opens `RealNameAuthenActivity`.
        assertEquals(RealNameAuthenActivity::class.java.name, route("myRealName", wait = true).single().component!!.className)
    }

    @Test
    fun orderCattleDetailOpensTheOrderByItsStateOnce() {
        val phone = "13917100003"
        TestHost.signUp(phone)
        server.user(phone).realName = "张三"
        var order: SubmitBean? = null
        // A real order is created through the app's own HTTP client. The callback stores it so the
        // wait below can see when it has arrived.
        HttpUtil.postData("investment/submitOrder", hashMapOf("projectId" to "1"), SubmitBean::class.java).subscribe { order = it }
        assertTrue(waitFor { order != null })

        val opened = route("orderCattleDetail", "investId=${order!!.id}", wait = true)
        // Comparing a whole list, not using `single()`, checks that the order route opens exactly
        // one screen.
        assertEquals(listOf(MyCowNoPayDetailActivity::class.java.name), opened.map { it.component!!.className })

        // a server error (unknown order) goes to the order list with the server's message
        val fallback = route("orderCattleDetail", "investId=999999", wait = true)
        // An unknown order id makes the server answer with an error. The route then opens the
        // order list and shows the server's message as a toast.
        assertEquals(listOf(MyCowActivity::class.java.name), fallback.map { it.component!!.className })
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareRoutesShowTheShareSheetAndCopyTheLink() {
        TestHost.signUp("13917100004")
        // The parameters for "share" are a full page address carrying "shareId". The route needs
        // the server's reply before the sheet appears.
        route("share", "${server.baseUrl()}page/share.html?shareId=1", wait = true)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)

        sheet.findViewById<android.view.View>(R.id.ll_wechat).performClick()
        // On the test device this button ends in a toast instead of opening another app.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "您还没有安装微信" })

        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<android.view.View>(R.id.ll_copy).performClick()
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the prefix is compared, because the copied link may carry more than the page
        // address.
        assertTrue(clip.primaryClip!!.getItemAt(0).text.startsWith(server.baseUrl() + "page/share.html?shareId=1"))
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())

        route("shareToCopyText", "platform=shareToCopyText&url=https://example.org/s&title=t&content=c&img=${server.baseUrl()}img/s.png")
        // When "platform=shareToCopyText" is given, the clipboard gets exactly the "url"
        // parameter.
        assertTrue(waitFor { clip.primaryClip!!.getItemAt(0).text == "https://example.org/s" })
    }

    @Test
    fun aMissingShareIsReportedByTheServer() {
        TestHost.signUp("13917100005")
        route("share", "${server.baseUrl()}page/share.html?shareId=99", wait = true)
        // Share id 99 is unknown to the server, and its refusal reaches the user as a toast.
        assertEquals("分享内容不存在", ShadowToast.getTextOfLatestToast())
    }
}
