/*
 * Provides top-level helpers shared with the order tests, then walks the shop screens against the
 * test server. `api` posts form requests as the signed-in user to set up server state, and
 * `shopper` starts a fresh signed-in user with an optional address. `RecyclerView.row` forces a
 * layout pass so rows exist to click. `open` records every activity controller it starts so
 * `closeAll` can end them after each test, while `follow` and `startedLast` connect one screen to
 * the next it started.
 */
package com.quaronor.rancher

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.ShopConfirmOrderActivityNew
import com.quaronor.rancher.activity.ShopDetailActivity
import com.quaronor.rancher.activity.ShopTypeActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.fragment.ShopListFragment
import com.quaronor.rancher.fragment.ShopTypeFragment
import com.quaronor.rancher.utils.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Calls the backend stand-in the way another device of the same user would (setting up state), with the stored token. */
internal fun api(path: String, params: Map<String, String> = emptyMap(), token: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)): JsonObject {
    // The token pair is added last, so it replaces any "token" already in `params`. For example,
    // orderNo "G 1" encodes as "orderNo=G+1&token=…" joined with '&'.
    val body = (params + ("token" to token))
        .entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
    val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    c.outputStream.use { it.write(body.toByteArray()) }
    // The whole reply is read as one JSON object, the envelope the check below inspects.
    val env = JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
    // Any reply whose "code" is not "1" throws at once, naming the path and the reply, so a failed
    // setup stops the test where it happened.
    check(env["code"].asString == "1") { "$path: $env" }
    return env
}

/** A logged-in user with a default address (北川省青河市东城区) unless [address] is false. */
internal fun shopper(phone: String, address: Boolean = true) {
    // Because this starts with `TestHost.fresh()`, a second call within one test also begins from
    // that fresh state.
    TestHost.fresh()
    TestHost.signUp(phone)
    if (address) addAddress(phone, "牧场路1号")
}

/**
 * Adds an address for `phone` through the server as the signed-in user, using fixed region ids and
 * `detail` as the street line.
 */
internal fun addAddress(phone: String, detail: String) {
    api("user/newAddress", mapOf("name" to "张三", "phone" to phone, "detail" to detail, "provinceId" to "11", "cityId" to "1101", "areaId" to "110101"))
}

/** The view [id] in the row at [position], after a layout pass. */
internal fun RecyclerView.row(position: Int, id: Int = View.NO_ID): View {
    // An exact 1080×4000 measure and layout make the list create holders for the rows that fit. A
    // row outside that area has no holder, and the `!!` below then throws.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    val item = findViewHolderForAdapterPosition(position)!!.itemView
    // With the default `View.NO_ID` the whole row view is returned.
    return if (id == View.NO_ID) item else item.findViewById(id)
}

/**
 * Assumes the view exists and is a TextView. It returns that view's current text as a String.
 */
internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Null when no toast has been shown yet.
 */
internal fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/**
 * Shared by every test that uses these helpers. It grows with each `open` until `closeAll` clears
 * it.
 */
internal val opened = mutableListOf<ActivityController<*>>()

/** Starts [type] as the system would and keeps it, so that [closeAll] ends it (and its EventBus subscriptions) after the test. */
internal fun <T : Activity> open(type: Class<T>, intent: Intent = Intent()): T =
    Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

/** Starts the activity [from] started last, which must be a [type]. */
internal fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    // Takes the most recently started intent off `from`, so the same start cannot be followed
    // twice.
    val intent = shadowOf(from).nextStartedActivity
    // Fails with the intent it found, or null, when the last start was not the expected screen.
    check(intent?.component?.className == type.name) { "expected ${type.simpleName}, got $intent" }
    return open(type, intent)
}

/**
 * Returns the class name of the last screen `from` started, or null if none.
 */
internal fun startedLast(from: Activity): String? {
    // Waits up to 5 for any start. `peek` leaves the intent in place, so a later
    // `nextStartedActivity` can still read its extras.
    waitFor(5) { shadowOf(from).peekNextStartedActivity() != null }
    return shadowOf(from).peekNextStartedActivity()?.component?.className
}

/**
 * Ends every screen that `open` started and empties the shared list. `tearDown` calls it after
 * each test.
 */
internal fun closeAll() {
    // Newest screens are ended first. `runCatching` keeps one failing teardown from leaving the
    // rest running.
    opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    opened.clear()
}

/** The home screen with [fragment] shown in its content area, as a "shopList"/"shoppingCar" tab shows it. */
internal fun homeWith(fragment: Fragment): HomeActivity {
    // Opens a `HomeActivity` through `open`, so `closeAll` ends it after the test.
    val home = open(HomeActivity::class.java)
    // Waits until the tab bar has children, so the screen has loaded before the fragment is added.
    check(waitFor { home.findViewById<ViewGroup>(R.id.tab).childCount > 0 })
    // `commitNow` makes the fragment's view exist by the time this returns, which the callers read
    // at once.
    home.supportFragmentManager.beginTransaction().add(R.id.fl_content, fragment).commitNow()
    return home
}

@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {

    @After
    fun tearDown() = closeAll()

    /**
     * Lays out and reads every row's title, so the result follows the adapter's current order.
     */
    private fun goodsNames(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map { (rv.row(it, R.id.tv_shoptype_title) as TextView).text.toString() }

    @Test
    fun shopTabOpensGoodsDetailThatAddsToTheCartAndBuysNow() {
        shopper("13916000001")
        val home = open(HomeActivity::class.java)
        check(waitFor { home.findViewById<ViewGroup>(R.id.tab).childCount > 0 })
        home.findViewById<ViewGroup>(R.id.tab).getChildAt(2).performClick() // 商城
        check(waitFor { (home.findViewById<RecyclerView>(R.id.rv_shop_loves)?.adapter?.itemCount ?: 0) > 0 })
        // Clicks the goods row inside the first item of the shop screen's list.
        home.findViewById<RecyclerView>(R.id.rv_shop_loves).row(0, R.id.ll_goods_detail).performClick()

        val detail = follow(home, ShopDetailActivity::class.java)
        check(waitFor { detail.text(R.id.tv_goods_name) == "精选牛排" })
        assertEquals("¥88.00", detail.text(R.id.tv_price))
        detail.findViewById<View>(R.id.tv_add_car).performClick()
        // The cart counter shows 1 only after the server accepts the add.
        check(waitFor { detail.text(R.id.tv_number) == "1" })
        assertEquals("添加商品成功", toast())
        // The server's cart entry for goods id 1 holds 1 at its first index.
        assertEquals(1, server.user("13916000001").cart[1]!![0])

        detail.findViewById<View>(R.id.tv_buy_now).performClick()
        val buy = shadowOf(detail).nextStartedActivity
        assertEquals(ShopConfirmOrderActivityNew::class.java.name, buy.component!!.className)
        // "Buy now" passes the goods id and count as strings, "1" and "1", to the order
        // confirmation screen.
        assertEquals("1" to "1", buy.getStringExtra("goodsIds") to buy.getStringExtra("counts"))
    }

    @Test
    fun homeGoodsSectionOpensGoodsAndTheShop() {
        TestHost.fresh()
        val home = open(HomeActivity::class.java)
        check(waitFor { (home.findViewById<RecyclerView>(R.id.rv_home_goods_list)?.adapter?.itemCount ?: 0) > 0 })
        home.findViewById<RecyclerView>(R.id.rv_home_goods_list).row(0, R.id.tv_buy_now).performClick()
        val detail = follow(home, ShopDetailActivity::class.java)
        check(waitFor { detail.text(R.id.tv_goods_name) == "精选牛排" })
        home.findViewById<View>(R.id.tv_look_more_goods).performClick()
        assertEquals(ShopTypeActivity::class.java.name, startedLast(home))
    }

    @Test
    fun goodsDetailShowsTheServersRefusals() {
        TestHost.fresh()
        // logged out: the cart answer "not logged in" leads to the login page
        val guest = open(ShopDetailActivity::class.java, Intent().putExtra("goodsIds", "2").putExtra("counts", "1"))
        check(waitFor { guest.text(R.id.tv_goods_name) == "牛腱子" })
        guest.findViewById<View>(R.id.tv_add_car).performClick()
        assertEquals(PwdLoginActivity::class.java.name, startedLast(guest))

        shopper("13916000002", address = false)
        // A count of 999 is more than the server will accept, so it refuses the add and nothing
        // reaches the cart for goods 2.
        val many = open(ShopDetailActivity::class.java, Intent().putExtra("goodsIds", "2").putExtra("counts", "999"))
        check(waitFor { many.text(R.id.tv_goods_name) == "牛腱子" })
        many.findViewById<View>(R.id.tv_add_car).performClick()
        check(waitFor { toast() == "库存不足" })
        assertFalse(server.user("13916000002").cart.containsKey(2))

        // Here the goods id is an Int under "goodsId". The check is that the server's message for
        // goods 99 is shown.
        open(ShopDetailActivity::class.java, Intent().putExtra("goodsId", 99))
        check(waitFor { toast() == "商品不存在" })
    }

    @Test
    fun shopListTabFiltersByCategoryAndPlusAddsOne() {
        shopper("13916000003", address = false)
        val tab = ShopTypeFragment()
        homeWith(tab)
        val goods = tab.view!!.findViewById<RecyclerView>(R.id.rc_goods)
        val types = tab.view!!.findViewById<RecyclerView>(R.id.rc_type)
        // At the start three goods and three categories are listed.
        check(waitFor { goods.adapter!!.itemCount == 3 && types.adapter!!.itemCount == 3 })
        assertEquals("乳品", (types.row(2, R.id.tv_shop_type) as TextView).text.toString())

        // Choosing the category at index 2 narrows the list to its single item.
        types.row(2, R.id.ll_shop_type).performClick()
        check(waitFor { goods.adapter!!.itemCount == 1 })
        assertEquals(listOf("鲜牛奶"), goodsNames(goods))

        goods.row(0, R.id.iv_add_car).performClick()
        check(waitFor { tab.view!!.findViewById<TextView>(R.id.tv_number).text.toString() == "1" })
        // The plus button adds exactly one, which the server's cart for goods 3 shows.
        assertEquals(1, server.user("13916000003").cart[3]!![0])
    }

    @Test
    fun shopTypePageOpensOnItsCategoryAndPlusNeedsALogin() {
        TestHost.fresh()
        // the shop tab's category icon 牛肉 opens the type page on its category
        val shop = ShopListFragment("shop")
        val home = homeWith(shop)
        val icons = shop.view!!.findViewById<RecyclerView>(R.id.rv_shop_icons)
        check(waitFor { icons.adapter?.itemCount ?: 0 > 0 })
        // The first category icon opens `ShopTypeActivity` showing the two goods of that category.
        icons.row(0).performClick()
        val page = follow(home, ShopTypeActivity::class.java)
        val goods = page.findViewById<RecyclerView>(R.id.rc_goods)
        check(waitFor { goods.adapter!!.itemCount == 2 })
        assertEquals(listOf("精选牛排", "牛腱子"), goodsNames(goods))
        // Row 0 of the category list shows all three goods again.
        page.findViewById<RecyclerView>(R.id.rc_type).row(0, R.id.ll_shop_type).performClick() // 全部商品
        check(waitFor { goods.adapter!!.itemCount == 3 })

        goods.row(1, R.id.iv_add_car).performClick()
        // With no user signed in, the plus button opens the login page instead of adding.
        assertEquals(PwdLoginActivity::class.java.name, startedLast(page))
    }
}
