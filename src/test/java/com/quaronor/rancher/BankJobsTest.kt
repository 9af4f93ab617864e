/*
 * Tests the bank card screens: the card list in MyBankActivity and the two-step bind in
 * BindCardActivity, where step one texts a code and step two sends it back. Like the address
 * tests, each test resets TestHost, signs up a phone number and checks both the screens and the
 * server's stored user. The companion's post and bindCard helpers seed state by calling the app's
 * HTTP layer directly. After a bind, the card list reloads on the bind's event. In select mode,
 * the list hands the tapped card back over EventBus.
 */
package com.quaronor.rancher

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.signUp
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.BindCardActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.MyBankActivity
import com.quaronor.rancher.bean.BankBean
import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.http.api.HttpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BankJobsTest {

    @Test
    fun bindsACardInTwoStepsAndTheListShowsIt() {
        TestHost.fresh()
        signUp("13914000101")
        val bank = Robolectric.buildActivity(MyBankActivity::class.java).setup().get()
        // The add button may be tapped only once canAddBankCards is true; the next test step
        // relies on that state.
        check(waitFor { bank.canAddBankCards })
        bank.findViewById<View>(R.id.tv_right).performClick()
        val bind = next(bank, BindCardActivity::class.java)
        // no real name yet: the name and ID number are typed in
        val name = bind.findViewById<EditText>(R.id.et_name)
        // The name field appears only after the auth info shows the user has no real name, so
        // typing waits for it.
        assertTrue(waitFor { name.visibility == View.VISIBLE })
        name.setText("张三")
        bind.findViewById<EditText>(R.id.et_card_id).setText("110101199001011234")
        bind.findViewById<View>(R.id.tv_send_code).performClick()
        // An empty card number is refused before any call, so the toast is checked without
        // waiting.
        assertEquals("请输入银行卡", ShadowToast.getTextOfLatestToast())
        bind.findViewById<EditText>(R.id.tv_bind_card).setText("6222021234567890")
        bind.findViewById<EditText>(R.id.tv_bind_tel).setText("13914000101")
        server.failNext("user/bindCard", "0") // a failure without a message: an empty toast
        bind.findViewById<View>(R.id.tv_send_code).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "" })
        // failNext spoiled only the first send, so this second tap reaches the server and a code
        // is texted.
        bind.findViewById<View>(R.id.tv_send_code).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "发送成功" })
        // The code is read from the server, so the test types exactly what was texted.
        bind.findViewById<EditText>(R.id.et_res_code).setText(server.lastSmsCode("13914000101"))
        bind.findViewById<View>(R.id.bt_bind_card).performClick()
        assertTrue(waitFor { bind.isFinishing })
        val user = server.user("13914000101")
        assertEquals(listOf("6222021234567890"), user.cards.map { it.cardNo })
        assertEquals("张三", user.realName)
        // the list reloads on the bind's event and shows the new card
        val list = bank.findViewById<RecyclerView>(R.id.rv_list)
        assertTrue(waitFor { (list.adapter as? BaseQuickAdapter<*, *>)?.data?.size == 1 })
        // The list shows the card number masked, with only the first and last four digits visible.
        assertEquals("6222 **** **** 7890", (bank.adapter.data[0] as BankBean).cardNumber)
        // one card is the limit: adding another shows the server's tip instead
        bank.findViewById<View>(R.id.tv_right).performClick()
        // With one card bound, the add button shows the server's tip instead of opening the bind
        // screen.
        assertEquals("已绑定银行卡，如需更换请先解绑", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun realNameAndTheAddCardRoutesParamsFillTheFormAndTheCodeIsChecked() {
        TestHost.fresh()
        signUp("13914000102")
        // Setting the real name first makes the bind screen show it read-only instead of as input
        // fields.
        post("user/auth", "realName" to "李四", "idNumber" to "110101198505054321")
        val from = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The "addCard" route passes the card number and phone as query parameters, and these
        // prefill the form.
        UrlRouter.route(from, "addCard", "cardNo=6222029876543210&phone=13914000102", "")
        val bind = next(from, BindCardActivity::class.java)
        val trueName = bind.findViewById<TextView>(R.id.tv_name)
        assertTrue(waitFor { trueName.visibility == View.VISIBLE })
        assertEquals("李四", trueName.text.toString())
        // The ID number is shown masked, keeping its first and last four characters.
        assertEquals("1101**********4321", bind.findViewById<TextView>(R.id.tv_card_id).text.toString())
        assertEquals(View.GONE, bind.findViewById<View>(R.id.et_name).visibility)
        val card = bind.findViewById<EditText>(R.id.tv_bind_card)
        assertEquals("6222029876543210", card.text.toString())
        // A card number that came from the route is locked against editing.
        assertFalse(card.isEnabled)
        assertEquals("13914000102", bind.findViewById<EditText>(R.id.tv_bind_tel).text.toString())
        bind.findViewById<View>(R.id.tv_send_code).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "发送成功" })
        val code = bind.findViewById<EditText>(R.id.et_res_code)
        bind.findViewById<View>(R.id.bt_bind_card).performClick()
        // A missing code is refused on the screen before any call.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        // Picks a code that is sure to differ from the one the server texted.
        code.setText(if (server.lastSmsCode("13914000102") == "000000") "111111" else "000000")
        bind.findViewById<View>(R.id.bt_bind_card).performClick()
        // The first argument shows the latest toast if the wait fails.
        assertTrue(ShadowToast.getTextOfLatestToast(), waitFor { ShadowToast.getTextOfLatestToast() == "短信验证码错误" })
        assertTrue(server.user("13914000102").cards.isEmpty() && !bind.isFinishing)
    }

    @Test
    fun selectModeHandsTheTappedCardBack() {
        TestHost.fresh()
        signUp("13914000103")
        bindCard("13914000103", "6222021111222233")
        var picked: BankBean? = null
        // EventBus finds the receiver by its @Subscribe method, which takes the BankBean that
        // select mode posts.
        val receiver = object {
            @org.greenrobot.eventbus.Subscribe
            fun on(bean: BankBean) { picked = bean }
        }
        org.greenrobot.eventbus.EventBus.getDefault().register(receiver)
        try {
            // The "tag" extra set to true opens the list in select mode.
            val intent = android.content.Intent().putExtra("tag", true)
            val bank = Robolectric.buildActivity(MyBankActivity::class.java, intent).setup().get()
            val list = bank.findViewById<RecyclerView>(R.id.rv_list)
            assertTrue(waitFor { (list.adapter as? BaseQuickAdapter<*, *>)?.data?.size == 1 })
            row(list, 0).performClick()
            // In select mode, tapping a card posts it and finishes the screen in the same click.
            assertTrue(bank.isFinishing)
            // The bean's protoColNo holds the full, unmasked card number.
            assertEquals("6222021111222233", picked!!.protoColNo)
        } finally {
            // Unregistering in finally keeps the receiver from catching events after this test,
            // even when an assertion fails.
            org.greenrobot.eventbus.EventBus.getDefault().unregister(receiver)
        }
    }

    @Test
    fun tapsBeforeTheAuthInfoCameSendNothing() {
        TestHost.fresh()
        signUp("13914000104")
        // the auth info fails without a message: an empty toast, and the form is not sent
        server.failNext("user/getAuthInfo", "0")
        val bind = Robolectric.buildActivity(BindCardActivity::class.java).setup().get()
        // Checking for a toast first tells the failed auth info's empty text apart from there
        // being no toast at all.
        assertTrue(waitFor { ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() == "" })
        bind.findViewById<EditText>(R.id.tv_bind_card).setText("6222021234567890")
        bind.findViewById<EditText>(R.id.tv_bind_tel).setText("13800000104")
        bind.findViewById<EditText>(R.id.et_res_code).setText("123456")
        bind.findViewById<View>(R.id.tv_send_code).performClick()
        bind.findViewById<View>(R.id.bt_bind_card).performClick()
        // This wait always times out, giving any call the two taps set off time to reach the
        // server before the checks.
        waitFor(1) { false }
        // No code was sent to this number, so the server has none to give.
        assertEquals(null, server.lastSmsCode("13800000104"))
        assertTrue(server.user("13914000104").cards.isEmpty() && !bind.isFinishing)
    }

    companion object {
        /** Binds a card through the app's own two bind calls (step 1 texts the code, step 2 sends it). */
        fun bindCard(phone: String, cardNo: String) {
            // Step one makes the server text a code and records the card's owner details.
            post("user/bindCard", "cardNo" to cardNo, "phoneNo" to phone, "reqStep" to "1", "trueName" to "测试", "idCard" to "110101199001011234")
            // Step two sends back the code the server recorded for this phone.
            post("user/bindCard", "cardNo" to cardNo, "phoneNo" to phone, "reqStep" to "2", "verifycode" to server.lastSmsCode(phone)!!)
        }

        fun post(path: String, vararg params: Pair<String, String>) {
            var done: Any? = null
            // Both callbacks set done, so the wait ends on an answer or an error alike, and an
            // error is thrown again just below.
            HttpUtil.postData(path, hashMapOf(*params), CommonBean::class.java).subscribe({ done = it }, { done = it })
            check(waitFor { done != null })
            if (done is Throwable) throw done as Throwable
        }

        /** The row at [position], after a layout pass so that the list has its children. */
        fun row(rv: RecyclerView, position: Int): View {
            // The same fixed layout pass as in AddressJobsTest, so rows exist before they are
            // looked up.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 4000)
            return rv.findViewHolderForAdapterPosition(position)!!.itemView
        }
    }
}
