/*
 * Drives the address screens under Robolectric and checks each outcome twice: once in what the
 * screens show, and once in what the server object from TestHost has stored. Each test resets
 * TestHost, signs up a fresh phone number and seeds addresses through the app's own HTTP call. It
 * then clicks views found by id and reads the results from several places: lists through their
 * BaseQuickAdapter data, dialogs and toasts through Robolectric shadows. Because server calls
 * answer later, every check that follows one goes through waitFor, which polls until its condition
 * holds or gives up.
 */
package com.quaronor.rancher

import android.app.Activity
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import Wheel.WheelView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.signUp
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AddAddressActivity
import com.quaronor.rancher.activity.AddressActivity
import com.quaronor.rancher.activity.AddressManageActivity
import com.quaronor.rancher.activity.AddressManageActivity1
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.bean.Province
import com.quaronor.rancher.bean.UserAddress
import com.quaronor.rancher.http.api.HttpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Every test calls TestHost.fresh() first and uses its own phone number, so that accounts and
 * addresses made by one test are not seen by the next.
 */
@RunWith(RobolectricTestRunner::class)
class AddressJobsTest {

    @Test
    fun myAddressIconAddsAnAddressWithAreaFromTheWheels() {
        TestHost.fresh()
        signUp("13914000001")
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent().putExtra("home_tag", "user")).setup().get()
        // The user tab's icon list fills in only after a load. check fails the test with the given
        // message when waitFor gives up before any icon appears.
        check(waitFor { home.findViewById<RecyclerView?>(R.id.rv_user_data)?.adapter?.itemCount ?: 0 > 0 }) { "no user icons" }
        val icons = home.findViewById<RecyclerView>(R.id.rv_user_data)
        // Picks the icon whose key is "myAddress". If none has it, indexOfFirst gives -1 and row()
        // then fails on the missing view holder.
        val pos = (icons.adapter as BaseQuickAdapter<*, *>).data.indexOfFirst { (it as com.quaronor.rancher.bean.Icons1).key == "myAddress" }
        row(icons, pos).performClick()
        // next is used to get the screen of the given class that home started, so later steps can
        // click inside it.
        val manage = next(home, AddressManageActivity1::class.java)
        // no address yet: the list sends the user straight to the add screen
        check(waitFor { shadowOf(manage).peekNextStartedActivity() != null })
        val add = next(manage, AddAddressActivity::class.java)
        // The area wheels are built from provinces, which arrives from the server. Opening the
        // picker before this list is filled would give empty wheels.
        check(waitFor { add.provinces.isNotEmpty() }) { "no areas" }
        fill(add, "张三", "13800000000", "青草路1号")
        add.findViewById<View>(R.id.et_location).performClick()
        val wheels = ShadowDialog.getLatestDialog()
        // Only the province and district wheels are moved, each to index 1, and the city wheel
        // keeps its current item. The loaded area data turns that choice into the text checked
        // next and the ids 12, 1201 and 120102 checked after saving.
        wheels.findViewById<WheelView>(R.id.id_province).currentItem = 1
        wheels.findViewById<WheelView>(R.id.id_district).currentItem = 1
        wheels.findViewById<View>(R.id.tv_finish).performClick()
        assertEquals("南原省牧野市河谷区", add.findViewById<TextView>(R.id.et_location).text.toString())
        // tv_right is the save action, and the screen finishing is the sign that the save
        // succeeded.
        add.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(waitFor { add.isFinishing })
        // single() also fails if the save stored more than one address.
        val saved = server.user("13914000001").addresses.single()
        assertEquals(listOf(12, 1201, 120102), listOf(saved.pId, saved.cId, saved.aId))
        val list = manage.findViewById<RecyclerView>(R.id.rv_list)
        assertTrue(waitFor { items(list).size == 1 })
        // The list row shows the area text followed directly by the detail, with no separator.
        assertEquals("南原省牧野市河谷区青草路1号", row(list, 0).findViewById<TextView>(R.id.tv_address).text.toString())
    }

    @Test
    fun defaultAndDeleteInTheAddressList() {
        TestHost.fresh()
        signUp("13914000002")
        addAddress("李四", "一号院", 11, 1101, 110101)
        val second = addAddress("王五", "二号院", 12, 1201, 120101)
        val manage = Robolectric.buildActivity(AddressManageActivity1::class.java).setup().get()
        val list = manage.findViewById<RecyclerView>(R.id.rv_list)
        assertTrue(waitFor { items(list).size == 2 })
        // the first address became the default; tapping the default one again asks nothing
        row(list, 0).findViewById<View>(R.id.ll_update_default_addre).performClick()
        // A null latest dialog holds only because no dialog has been shown earlier in this test.
        assertEquals(null, ShadowDialog.getLatestDialog())
        row(list, 1).findViewById<View>(R.id.ll_update_default_addre).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.left).performClick() // 是
        // On this screen the new default moves to the top of the list, so position 0 now holds the
        // second address.
        assertTrue(waitFor { items(list).firstOrNull()?.id == second })
        assertEquals(listOf(second), server.user("13914000002").addresses.filter { it.isDefault }.map { it.id })
        // delete asks first: 否 keeps it, 是 removes it on the server and from the list
        row(list, 1).findViewById<View>(R.id.iv_delete_addre).performClick()
        // In the delete dialog, left keeps the address and right deletes it, the opposite of the
        // default dialog above.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.left).performClick()
        // Row 1 is still the first address, because the left button changed nothing.
        row(list, 1).findViewById<View>(R.id.iv_delete_addre).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.right).performClick()
        assertTrue(waitFor { items(list).size == 1 })
        assertEquals(listOf(second), server.user("13914000002").addresses.map { it.id })
        // an address the server no longer has: its error is shown and the row stays
        server.user("13914000002").addresses.clear()
        row(list, 0).findViewById<View>(R.id.iv_delete_addre).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.right).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "地址不存在" })
        assertEquals(1, items(list).size)
        // a failure without a message shows an empty toast
        server.failNext("user/deleteAddress", "0")
        row(list, 0).findViewById<View>(R.id.iv_delete_addre).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.right).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "" })
    }

    @Test
    fun editingFillsTheFormAndSavesTheSameAddress() {
        TestHost.fresh()
        signUp("13914000003")
        // The id is kept so the save can be shown to update this address rather than add a new
        // one.
        val id = addAddress("赵六", "老街3号", 11, 1101, 110102)
        val manage = Robolectric.buildActivity(AddressManageActivity1::class.java).setup().get()
        val list = manage.findViewById<RecyclerView>(R.id.rv_list)
        assertTrue(waitFor { items(list).size == 1 })
        row(list, 0).findViewById<View>(R.id.iv_update_addre).performClick()
        val edit = next(manage, AddAddressActivity::class.java)
        val location = edit.findViewById<TextView>(R.id.et_location)
        // The edit screen fills its area text only after the area data has loaded, hence the wait.
        assertTrue(waitFor { location.text.toString() == "北川省青河市西城区" })
        assertEquals("赵六", edit.findViewById<EditText>(R.id.et_user_name).text.toString())
        edit.findViewById<EditText>(R.id.et_addr).setText("新街8号")
        edit.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(waitFor { edit.isFinishing })
        val saved = server.user("13914000003").addresses.single()
        // The same id and an unchanged area id show the form kept the loaded ids, even though the
        // wheels were never touched.
        assertEquals(listOf(id, 110102), listOf(saved.id, saved.aId))
        assertEquals("新街8号", saved.detail)
        // The list picks up the edit without a pull.
        assertTrue(waitFor { items(list).singleOrNull()?.detail == "新街8号" })
    }

    @Test
    fun theFormRefusesAnEmptyNameABadPhoneAndNoArea() {
        TestHost.fresh()
        signUp("13914000004")
        val add = Robolectric.buildActivity(AddAddressActivity::class.java).setup().get()
        val save = add.findViewById<View>(R.id.tv_right)
        fill(add, "", "13800000000", "青草路1号")
        save.performClick()
        // The empty name is refused before any call, so the toast is already there without
        // waiting.
        assertEquals("请输入收货人", ShadowToast.getTextOfLatestToast())
        // the phone's form and the area are the server's checks, shown as its message
        fill(add, "张三", "12345", "青草路1号")
        save.performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "请输入正确的手机号" })
        fill(add, "张三", "13800000000", "青草路1号")
        save.performClick()
        // Name and phone are now valid, so only the missing area is left to refuse.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "请选择所在地区" })
        assertTrue(!add.isFinishing && server.user("13914000004").addresses.isEmpty())
    }

    @Test
    fun theRoutesAddressListSetsTheDefault() {
        TestHost.fresh()
        signUp("13914000005")
        addAddress("甲", "一号", 11, 1101, 110101)
        val other = addAddress("乙", "二号", 11, 1102, 110201)
        val from = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The "myAddress" route opens AddressManageActivity, not the AddressManageActivity1 used
        // by the icon.
        UrlRouter.route(from, "myAddress", "", "")
        val manage = next(from, AddressManageActivity::class.java)
        val list = manage.findViewById<RecyclerView>(R.id.rv_list)
        assertTrue(waitFor { items(list).size == 2 })
        row(list, 1).findViewById<View>(R.id.ll_update_default_addre).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.left).performClick()
        assertTrue(waitFor { server.user("13914000005").addresses.single { it.isDefault }.id == other })
        // This screen keeps the rows in their order. Only the reserve flags change: the tapped row
        // 1 gets 1 and the old default gets 0.
        assertEquals(listOf(0, 1), items(list).map { it.reserve })
        // the edited default address stays the default, and the list shows the edit without a pull
        row(list, 1).findViewById<View>(R.id.iv_update_addre).performClick()
        val edit = next(manage, AddAddressActivity::class.java)
        // The form opens with the default box already ticked for the default address.
        assertTrue(edit.findViewById<CheckBox>(R.id.iv_update_default_addre).isChecked)
        edit.findViewById<EditText>(R.id.et_addr).setText("三号")
        edit.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(waitFor { edit.isFinishing })
        assertEquals(other, server.user("13914000005").addresses.single { it.isDefault }.id)
        assertTrue(waitFor { items(list).any { it.id == other && it.detail == "三号" } })
        // setting the default failing without a message: an empty toast
        server.failNext("user/editDefaultAddress", "0")
        // Picks whichever row is not the default, wherever the list has placed it after the edit.
        row(list, items(list).indexOfFirst { it.id != other }).findViewById<View>(R.id.ll_update_default_addre).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.left).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "" })
    }

    @Test
    fun pickModeBacksOutOfAnEmptyListAndAPulledListIgnoresStaleRows() {
        TestHost.fresh()
        signUp("13914000006")
        // pick mode with no address: back closes the screen and hands nothing back
        val pick = Robolectric.buildActivity(AddressActivity::class.java, Intent().putExtra("id", "7")).setup().get()
        check(waitFor { shadowOf(pick).nextStartedActivity != null })
        pick.findViewById<View>(R.id.back).performClick()
        assertTrue(pick.isFinishing)
        // a pull empties the list at once; a tap on a row still drawn does nothing
        addAddress("甲", "一号", 11, 1101, 110101)
        addAddress("乙", "二号", 11, 1102, 110201)
        val manage = Robolectric.buildActivity(AddressManageActivity::class.java).setup().get()
        val list = manage.findViewById<RecyclerView>(R.id.rv_list)
        assertTrue(waitFor { items(list).size == 2 })
        // The edit button of row 1 is held before the pull, so it can still be tapped after the
        // list's data is cleared.
        val edit = row(list, 1).findViewById<View>(R.id.iv_update_addre)
        val refresh = manage.findViewById<SwipeRefreshLayout>(R.id.sr_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        edit.performClick()
        // The held button's row has no data behind it any more, so the tap starts nothing.
        assertEquals(null, shadowOf(manage).peekNextStartedActivity())
        // The pull's reload then brings both addresses back.
        assertTrue(waitFor { items(list).size == 2 })
    }

    @Test
    fun anotherDefaultAfterTheDefaultWasDeleted() {
        TestHost.fresh()
        signUp("13914000008")
        addAddress("甲", "一号", 11, 1101, 110101)
        val second = addAddress("乙", "二号", 11, 1102, 110201)
        val third = addAddress("丙", "三号", 12, 1201, 120101)
        val manage = Robolectric.buildActivity(AddressManageActivity::class.java).setup().get()
        val list = manage.findViewById<RecyclerView>(R.id.rv_list)
        assertTrue(waitFor { items(list).size == 3 })
        // The lambda reads the server each time it is called, so every check sees the current
        // default.
        val defaultId = { server.user("13914000008").addresses.single { it.isDefault }.id }
        row(list, 2).findViewById<View>(R.id.ll_update_default_addre).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.left).performClick()
        assertTrue(waitFor { defaultId() == third })
        // the default one is deleted, then another is made the default
        row(list, 2).findViewById<View>(R.id.iv_delete_addre).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.right).performClick()
        assertTrue(waitFor { items(list).size == 2 })
        row(list, 1).findViewById<View>(R.id.ll_update_default_addre).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.left).performClick()
        assertTrue(waitFor { defaultId() == second })
    }

    @Test
    fun aProvinceWithoutCitiesIsPickedAlone() {
        TestHost.fresh()
        signUp("13914000007")
        val add = Robolectric.buildActivity(AddAddressActivity::class.java).setup().get()
        check(waitFor { add.provinces.isNotEmpty() }) { "no areas" }
        // Adds a province with an empty city list after the loaded ones. Index 2 below picks it
        // only if the loaded data had exactly two provinces.
        add.provinces.add(Province(13, "西岭省", ArrayList()))
        add.findViewById<View>(R.id.et_location).performClick()
        val wheels = ShadowDialog.getLatestDialog()
        wheels.findViewById<WheelView>(R.id.id_province).currentItem = 2
        wheels.findViewById<View>(R.id.tv_finish).performClick()
        assertEquals("西岭省", add.findViewById<TextView>(R.id.et_location).text.toString())
        // With no city, the province id is set and the city id stays an empty string.
        assertEquals(listOf("13", ""), listOf(add.provinceId, add.cityId))
    }

    /**
     * Casts every adapter entry to UserAddress, so it suits only the address lists.
     */
    private fun items(list: RecyclerView) = (list.adapter as BaseQuickAdapter<*, *>).data.map { it as UserAddress }

    /** Saves an address through the app's own HTTP call, as the add screen does; returns its id. */
    private fun addAddress(name: String, detail: String, province: Int, city: Int, area: Int): Int {
        // The map carries the same fields the add form sends, with a fixed phone and reserve "0".
        val params = hashMapOf("name" to name, "phone" to "13800000000", "detail" to detail, "provinceId" to "$province",
            "cityId" to "$city", "areaId" to "$area", "id" to "", "reserve" to "0", "postcode" to "")
        var saved: UserAddress? = null
        HttpUtil.postData("user/newAddress", params, UserAddress::class.java).subscribe({ saved = it }, { throw it })
        // The subscriber sets saved when the call answers. check fails the test if it never does,
        // so the !! below only meets an answer with no id.
        check(waitFor { saved != null })
        return saved!!.id!!
    }

    /**
     * Leaves the area alone, so a test can refill the text fields and keep the area it already
     * picked.
     */
    private fun fill(add: Activity, name: String, phone: String, detail: String) {
        add.findViewById<EditText>(R.id.et_user_name).setText(name)
        add.findViewById<EditText>(R.id.et_tel).setText(phone)
        add.findViewById<EditText>(R.id.et_addr).setText(detail)
    }

    /**
     * A short form of Robolectric's shadowOf, used to look at the screens an activity started.
     */
    private fun shadowOf(a: Activity) = org.robolectric.Shadows.shadowOf(a)

    /** The row at [position], after a layout pass so that the list has its children. */
    private fun row(rv: RecyclerView, position: Int): View {
        // A fixed exact size of 1080 by 4000 pixels gives the RecyclerView room to bind the tested
        // rows. A position outside the laid-out rows has no holder, and !! then fails.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
