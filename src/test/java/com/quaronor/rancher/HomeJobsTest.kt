/*
 * Checks `HomeActivity` as the server configures it. It builds one tab per entry of the server's
 * home settings and shows each tab's fragment while hiding the others. It also covers the user
 * tab's account data and icons, the float icon for adopters, the login bar, failed loads and the
 * update dialog. `home` builds the activity and waits for tabs, and `tap` clicks a tab and lets
 * pending work run. `started` drains the queue of started activities and picks one intent of a
 * class. `withHomeSettings` changes the server's seed data for one test and puts it back
 * afterwards. `items` forces a layout so that every grid cell has a view to click.
 */
package com.quaronor.rancher

import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.signUp
import com.quaronor.rancher.TestHost.visibleTexts
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AboutActivity
import com.quaronor.rancher.activity.AccountCentralActivity
import com.quaronor.rancher.activity.AddressManageActivity1
import com.quaronor.rancher.activity.ClaimDetailActivity
import com.quaronor.rancher.activity.MessegeCentralActivity
import com.quaronor.rancher.activity.MyShopCarActivity
import com.quaronor.rancher.activity.ShopDetailActivity
import com.quaronor.rancher.activity.WithdrawActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.MyCowActivity
import com.quaronor.rancher.activity.MyShopActivity
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.FeedTypeData
import com.quaronor.rancher.bean.Register2Bean
import com.quaronor.rancher.fragment.HomeFeedFragment
import com.quaronor.rancher.fragment.HomeFragment
import com.quaronor.rancher.fragment.UserFragment
import com.quaronor.rancher.fragment.ShopCartFragment
import com.quaronor.rancher.fragment.ShopListFragment
import com.quaronor.rancher.fragment.ShopTypeFragment
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import org.greenrobot.eventbus.EventBus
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
import server.RancherServer

/** HomeActivity: the server's tabs and their fragments, the user tab, the float icon, the login bar, failures and updates. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    /**
     * The tab bar fills only after the home settings request answers, so an empty bar means the
     * activity is not ready.
     */
    private fun home(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        check(waitFor { home.findViewById<ViewGroup>(R.id.tab).childCount > 0 }) { "no tabs" }
        return home
    }

    /**
     * `waitFor(1) { false }` never succeeds, so it just lets the full wait pass and the fragment
     * switch and its loads settle.
     */
    private fun tap(home: HomeActivity, index: Int) {
        home.findViewById<ViewGroup>(R.id.tab).getChildAt(index).performClick()
        waitFor(1) { false }
    }

    /**
     * Fragments are added under their class's simple name, so lookup by that tag finds each tab's
     * fragment, or null if the tab was never opened.
     */
    private inline fun <reified T : Fragment> HomeActivity.fragment(): T? =
        supportFragmentManager.findFragmentByTag(T::class.java.simpleName) as T?

    private fun started(type: Class<*>): Intent? {
        var found: Intent? = null
        while (true) {
            // Empties the application's whole started-activity queue and returns the first intent
            // for `type`. Starts before this call are therefore discarded, and the next call sees
            // only newer ones. If nothing matches, the loop ends at an empty queue and returns
            // null.
            val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return found
            if (found == null && i.component?.className == type.name) found = i
        }
    }

    /** Runs [body] while the server's home settings (seed.json's "home") are changed by [change]. */
    private fun <T> withHomeSettings(change: (JsonObject) -> Unit, body: () -> T): T {
        // Reads the server's private `seed` object by reflection and changes it in place, so the
        // server serves the changed home settings at once.
        val seed = RancherServer::class.java.getDeclaredField("seed").apply { isAccessible = true }.get(server) as JsonObject
        // A deep copy, so changes that `change` makes to nested arrays do not reach the saved
        // value.
        val saved = seed.getAsJsonObject("home").deepCopy()
        change(seed.getAsJsonObject("home"))
        // The original home object is restored in `finally`, so a failing test does not leave
        // changed settings for the next one.
        try {
            return body()
        } finally {
            seed.add("home", saved)
        }
    }

    /** The grid's item views, laid out. */
    private fun items(list: RecyclerView): List<View> {
        // Measures the list at 1080 × 4000 so that every item is laid out and has a view holder.
        // Otherwise the holder for a position off screen is null and the `!!` fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun homeBuildsTheServersTabsAndSwitchesBetweenThem() {
        TestHost.fresh()
        val home = home()
        val index = home.fragment<HomeFragment>()!!
        // The first tab, key "index", is shown as soon as the tabs are built.
        assertTrue(index.isVisible)
        assertTrue(waitFor { visibleTexts(index.view!!).containsAll(listOf("牧场春季认养开始啦", "认养", "商城", "关于", "认养牛", "牧场商城")) })
        assertEquals(View.GONE, home.findViewById<View>(R.id.tv_nologin).visibility)
        // `getLatestDialog()` is null when no update or error dialog was shown.
        assertNull("no update", ShadowDialog.getLatestDialog())

        tap(home, 1)
        val feed = home.fragment<HomeFeedFragment>()!!
        assertTrue(feed.isVisible)
        assertTrue(index.isHidden)
        // `cowAdapter` is set only once the bulls feed has loaded.
        assertTrue(waitFor { feed.cowAdapter != null })
        assertEquals(listOf("认养牛", "拼牛", "体验牛"), feed.tabs.map { it.title })
        assertTrue(visibleTexts(feed.view!!).containsAll(listOf("单头认养", "牛群认养", "立即认养")))

        tap(home, 2)
        val shop = home.fragment<ShopListFragment>()!!
        assertTrue(shop.isVisible && feed.isHidden)
        assertTrue(waitFor { visibleTexts(shop.view!!).containsAll(listOf("猜你喜欢", "牛肉", "乳品")) })

        tap(home, 3)
        val user = home.fragment<UserFragment>()!!
        assertTrue(user.isVisible && shop.isHidden)
        assertTrue(waitFor { visibleTexts(user.view!!).containsAll(listOf("未登录", "我的服务", "我的认养", "关于我们")) })
        // logged out, the account's icons lead to the login screen; "about" needs no login
        val icons = items(user.view!!.findViewById<RecyclerView>(R.id.rv_user_data))
        // Logged out, the first account icon starts the login screen, while icon 6 opens About
        // with no login. `started` also drains the queue between the two checks.
        icons[0].performClick()
        assertTrue(started(PwdLoginActivity::class.java) != null)
        icons[6].performClick()
        assertTrue(started(AboutActivity::class.java) != null)

        tap(home, 0)
        assertTrue(waitFor { index.isVisible && user.isHidden })
        // `currentKey` follows the tab last shown, here back to "index".
        assertEquals("index", home.currentKey)
    }

    @Test
    fun theBullsTabListsEachTypesCardsAndRemembersTheChosenType() {
        TestHost.fresh()
        val home = home()
        tap(home, 1)
        val feed = home.fragment<HomeFeedFragment>()!!
        assertTrue(waitFor { feed.cowAdapter != null })
        // Flattens each type group's cards into one list of titles.
        fun cards() = feed.cowAdapter!!.data.flatMap { (it as FeedTypeData).data!! }.map { it.title }
        assertEquals(listOf("西门塔尔牛认养A期", "牛群认养(3头)"), cards())

        // Tapping the second type chip shows only that type's cards and marks it alone as
        // selected. Its index "1" is also stored in preferences.
        items(feed.view!!.findViewById<RecyclerView>(R.id.rv_home_feed_layout))[1].findViewById<View>(R.id.rl_feed_tab).performClick()
        assertEquals(listOf("安格斯牛拼购"), cards())
        assertEquals(listOf(false, true, false), feed.tabs.map { it.select })
        assertEquals("1", AppPrefs.getInstance().getString(AppPrefs.keyFeedCowTabRecord))
        // shown again, the tab reloads on the remembered type
        tap(home, 0)
        // Hiding and showing the tab again reloads with the stored type, not the first one.
        tap(home, 1)
        assertTrue(waitFor { cards() == listOf("安格斯牛拼购") })
    }

    @Test
    fun anIndexIconForATabSwitchesTheRunningHomeToIt() {
        TestHost.fresh()
        // The controller is kept so the returned intent can be delivered to this same activity
        // with `newIntent`.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        check(waitFor { home.findViewById<ViewGroup>(R.id.tab).childCount > 0 })
        val index = home.fragment<HomeFragment>()!!
        assertTrue(waitFor { index.view!!.findViewById<RecyclerView>(R.id.rv_home_icons).adapter != null })
        items(index.view!!.findViewById<RecyclerView>(R.id.rv_home_icons))[0].performClick()
        // The icon starts `HomeActivity` again with a `home_tag`. Delivering that intent switches
        // the running home to the bulls tab and hides the index.
        val intent = started(HomeActivity::class.java)!!
        assertEquals("bulls", intent.getStringExtra("home_tag"))
        controller.pause().newIntent(intent).resume()
        assertTrue(waitFor { home.fragment<HomeFeedFragment>()?.isVisible == true })
        assertEquals("bulls", home.currentKey)
        assertTrue(index.isHidden)
    }

    @Test
    fun theIndexPagesBannersOpenTheirTargets() {
        TestHost.fresh()
        signUp("13912000005")
        val index = home().fragment<HomeFragment>()!!
        val pager = index.view!!.findViewById<ViewGroup>(R.id.cv_home_banner).getChildAt(0) as ViewGroup
        assertTrue(waitFor { pager.childCount >= 2 })
        (0 until pager.childCount).forEach { pager.getChildAt(it).performClick() }
        val targets = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .map { it.component?.className to it.getSerializableExtra("maps") }.toSet()
        assertTrue(targets.toString(), targets.containsAll(listOf(ClaimDetailActivity::class.java.name to hashMapOf("projectId" to "1"),
            ShopDetailActivity::class.java.name to hashMapOf("goodsId" to "1"))))
        // a project card's "查看详情" opens that project
        val cards = index.view!!.findViewById<RecyclerView>(R.id.rv_home_group)
        // `moreLabel` on the first project card opens `ClaimDetailActivity` with that project's id
        // in the serializable `maps` extra.
        items(cards)[0].findViewById<View>(R.id.moreLabel).performClick()
        assertEquals(hashMapOf("projectId" to "1"), started(ClaimDetailActivity::class.java)!!.getSerializableExtra("maps"))
    }

    @Test
    fun userTabShowsTheAccountAndItsIconsOpenTheirScreens() {
        TestHost.fresh()
        val phone = "13912000001"
        signUp(phone)
        // A balance of 1234.5 is shown with two decimals as "1234.50" in both amount fields.
        server.setBalance(phone, 1234.5)
        val home = home()
        tap(home, 3)
        val user = home.fragment<UserFragment>()!!
        val view = user.view!!
        // A longer wait than the default, because the user tab's account request is only sent
        // after the tab is shown.
        assertTrue(waitFor(5) { view.findViewById<TextView>(R.id.banceAmount).text == "1234.50" })
        assertEquals(server.user(phone).nick, view.findViewById<TextView>(R.id.tv_nick_name).text.toString())
        // The phone is masked to its first three and last four digits.
        assertEquals("139****0001", view.findViewById<TextView>(R.id.phone).text.toString())
        assertEquals("1234.50", view.findViewById<TextView>(R.id.lableTotalAmount).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ll_zc).visibility)

        // each icon opens its screen (the pin and group icons open MyCowActivity on their type)
        val screens = listOf(MyCowActivity::class.java to "0", MyCowActivity::class.java to "1", MyCowActivity::class.java to "3",
            MyShopActivity::class.java to null, MyShopCarActivity::class.java to null, AddressManageActivity1::class.java to null, AboutActivity::class.java to null)
        // Icon i must start the class in `screens[i]`. The `type` extra is "0", "1" or "3" for the
        // three `MyCowActivity` icons and absent for the rest.
        items(view.findViewById<RecyclerView>(R.id.rv_user_data)).forEachIndexed { i, icon ->
            icon.performClick()
            assertEquals(screens[i].second, started(screens[i].first)!!.getStringExtra("type"))
        }
        // the shop icons carry the order status after "status="
        items(view.findViewById<RecyclerView>(R.id.rv_shop_tabs))[1].performClick()
        // The second shop icon carries status "2", read as a char-sequence extra.
        assertEquals("2", started(MyShopActivity::class.java)!!.getCharSequenceExtra("status").toString())
        view.findViewById<View>(R.id.ll_user_info).performClick()
        assertTrue(started(AccountCentralActivity::class.java) != null)
        view.findViewById<View>(R.id.rl_info).performClick()
        assertTrue(started(MessegeCentralActivity::class.java) != null)
        view.findViewById<View>(R.id.lableWithdraw).performClick()
        assertTrue(started(WithdrawActivity::class.java) != null)
    }

    @Test
    fun userTabFailingToLoadToastsTheError() {
        TestHost.fresh()
        val home = home()
        // The port is kept so the server can restart on the same one. The app's base URL then
        // still reaches it for later tests.
        val port = server.port()
        server.stop()
        try {
            tap(home, 3)
            // With the server down the request fails. The toast shows the connection error, which
            // names the local address 127.0.0.1.
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.contains("127.0.0.1") == true })
        } finally {
            server.start(port)
        }
        // After the failure the pull-to-refresh spinner has stopped, so the tab does not stay in a
        // loading state.
        assertFalse(home.fragment<UserFragment>()!!.view!!.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing)
    }

    @Test
    fun unsubscribingWithNoUserTabShowsTheFirstTab() {
        TestHost.fresh()
        // Removes the "user" entry from the tab list, so no user tab exists when the unsubscribe
        // event arrives.
        withHomeSettings({ home -> home.getAsJsonArray("tabicons").let { tabs -> tabs.remove(tabs.first { it.asJsonObject["key"].asString == "user" }) } }) {
            val home = home()
            tap(home, 1)
            assertEquals("bulls", home.currentKey)
            // With no user tab to fall back to, the "unsubscribe" event on the default `EventBus`
            // returns home to the first tab.
            EventBus.getDefault().post("unsubscribe")
            assertTrue(waitFor { home.currentKey == "index" })
            assertTrue(home.fragment<HomeFragment>()!!.isVisible)
        }
    }

    @Test
    fun floatFailingWithoutAMessageShowsAnEmptyToast() {
        TestHost.fresh()
        // The float request fails once with code "0" and no message.
        server.failNext("investment/paradiseEntrance", "0")
        home()
        assertTrue(waitFor { ShadowToast.showedToast("") })
    }

    @Test
    fun shopListTabAndTheCartTabWhichNeedsALogin() {
        TestHost.fresh()
        // Adds two tabs after the four defaults, so they sit at indexes 4 and 5.
        val extra = JsonParser.parseString("""[{"key": "shopList", "title": "分类", "path": "img/tab_list.png", "pathGray": "img/tab_list_g.png"},
            {"key": "shoppingCar", "title": "购物车", "path": "img/tab_car.png", "pathGray": "img/tab_car_g.png"}]""") as JsonArray
        withHomeSettings({ it.getAsJsonArray("tabicons").addAll(extra) }) {
            val home = home()
            tap(home, 4)
            assertTrue(waitFor { home.fragment<ShopTypeFragment>()?.isVisible == true })
            assertEquals("shopList", home.currentKey)

            tap(home, 5)
            // Logged out, the cart tab starts login with `isNeedBackHome` set. The current tab and
            // fragments stay unchanged, and no cart fragment is created.
            val login = started(PwdLoginActivity::class.java)!!
            assertTrue(login.getBooleanExtra("isNeedBackHome", false))
            assertEquals("the tab stays", "shopList", home.currentKey)
            assertNull(home.fragment<ShopCartFragment>())

            signUp("13912000002")
            // After sign-up the same tap shows the cart fragment and hides the list fragment.
            tap(home, 5)
            assertTrue(waitFor { home.fragment<ShopCartFragment>()?.isVisible == true })
            assertTrue(home.fragment<ShopTypeFragment>()!!.isHidden)
        }
    }

    @Test
    fun floatIconShowsForAnAdopterAndOpensTheParadisePage() {
        TestHost.fresh()
        val loggedOut = home()
        // Lets the float request finish, so a `GONE` icon means it was answered and not merely
        // pending.
        waitFor(2) { false }
        assertEquals(View.GONE, loggedOut.findViewById<View>(R.id.rl_float).visibility)

        val phone = "13912000003"
        val token = signUp(phone)
        // Only an adopter gets the float icon, so the user is verified, orders project 1 and the
        // order is marked paid.
        adopt(phone)
        val home = home()
        assertTrue(waitFor { home.findViewById<View>(R.id.rl_float).visibility == View.VISIBLE })
        home.findViewById<View>(R.id.fi_img).performClick()
        val url = started(WebviewActivity::class.java)!!.getStringExtra(WebviewActivity.urlKey)!!
        // The paradise page URL carries the user's token as its first query parameter, followed by
        // more parameters.
        assertTrue(url, url.startsWith(server.baseUrl() + "page/paradise.html?token=$token&"))
    }

    /** An investment in project 1, paid by the test's own markPaid. */
    private fun adopt(phone: String) {
        // Requests are sent with `HttpUtil` under the signed-up token. Each is awaited through
        // `call` before the next.
        call { HttpUtil.postData("user/auth", hashMapOf("realName" to "张三", "idNumber" to "11010119900101123X"), Register2Bean::class.java) }
        call { HttpUtil.postData("investment/submitOrder", hashMapOf("projectId" to "1"), Register2Bean::class.java) }
        assertTrue(server.markPaid(server.investOrders(phone)[0].orderNo))
    }

    /**
     * Subscribes to the request and waits for its first value. An error is rethrown from the error
     * callback instead of being ignored.
     */
    private fun <T : Any> call(request: () -> io.reactivex.Observable<T>) {
        var done = false
        request().subscribe({ done = true }, { throw it })
        check(waitFor { done })
    }

    @Test
    fun forcedLoginShowsTheLoginBarUntilTheUserLogsIn() {
        TestHost.fresh()
        withHomeSettings({ it.addProperty("forceLogin", true) }) {
            val home = home()
            val bar = home.findViewById<View>(R.id.tv_nologin)
            assertEquals(View.VISIBLE, bar.visibility)
            bar.performClick()
            assertTrue(started(PwdLoginActivity::class.java) != null)

            signUp("13912000004")
            // A home built after sign-up hides the bar, even with `forceLogin` still set.
            assertEquals(View.GONE, home().findViewById<View>(R.id.tv_nologin).visibility)
        }
    }

    @Test
    fun failingHomeDataShowsTheExceptionDialogWhoseButtonClosesTheApp() {
        TestHost.fresh()
        val port = server.port()
        server.stop()
        // The server is restarted in `finally` even if no dialog appears, and the activity is
        // still returned for the later checks.
        val home = try {
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
            home
        } finally {
            server.start(port)
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<View>(R.id.tv_service_tel).isShown)
        // With the home data missing, no tabs are built.
        assertEquals(0, home.findViewById<ViewGroup>(R.id.tab).childCount)
        // the service number asks for the phone permission, then offers the call
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE)
        // Permission is granted first, so the tap goes straight to the confirm dialog without a
        // permission prompt.
        dialog.findViewById<View>(R.id.tv_service_tel).performClick()
        val call = ShadowDialog.getLatestDialog()
        assertEquals("确认拨打？", call.findViewById<TextView>(R.id.content).text.toString().trim())
        call.findViewById<View>(R.id.right).performClick()
        // Searches the started intents for the first `ACTION_CALL`, ignoring other starts.
        val dial = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.first { it.action == Intent.ACTION_CALL }
        assertEquals("tel:4000000000", dial.data.toString())

        // The error dialog's right button finishes the home activity.
        dialog.findViewById<View>(R.id.right).performClick()
        assertTrue(home.isFinishing)
    }

    @Test
    fun anUpdateFromTheServerShowsTheForcedUpdateDialog() {
        TestHost.fresh()
        // A minimum version of "99.0" is above the app's version, which forces the update dialog.
        withHomeSettings({ it.addProperty("minVersion", "99.0") }) {
            home()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals("v1.0.0", dialog.findViewById<TextView>(R.id.tv_version).text.toString())
            assertEquals("新版本 1.0.0", dialog.findViewById<TextView>(R.id.tv_version_content).text.toString().trim())
            // The cancel icon is hidden, so a forced update cannot be dismissed.
            assertEquals("no way to close a forced update", View.GONE, dialog.findViewById<View>(R.id.iv_cancel).visibility)
        }
    }
}
