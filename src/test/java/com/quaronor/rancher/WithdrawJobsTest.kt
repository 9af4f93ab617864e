/*
 * Robolectric tests of the withdraw flow against TestHost's server. Each test calls
 * TestHost.fresh() and signs up its own phone number, may bind a card and set a balance, then
 * builds HomeActivity or WithdrawActivity and clicks views as a user would. Replies arrive later,
 * so waits go through waitFor, which gives false if its condition never holds; check() guards
 * set-up and assert*() the behaviour tested. Results are read from screen text, the latest toast
 * and the server's recorded balance and withdrawals.
 */
package com.quaronor.rancher

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.quaronor.rancher.BankJobsTest.Companion.bindCard
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.signUp
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.BindCardActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.WithdrawActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WithdrawJobsTest {

    @Test
    fun withdrawFromTheUserTabAfterConfirmingTheFee() {
        TestHost.fresh()
        signUp("13914000201")
        bindCard("13914000201", "6222021234567890")
        server.setBalance("13914000201", 50.0)
        // A home_tag extra of "user" opens the user tab, where banceAmount and lableWithdraw are
        // found next.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent().putExtra("home_tag", "user"))
        home.setup()
        // Nullable lookups make balance() give null instead of throwing while the tab's views are
        // missing, so it can be polled.
        val balance = { home.get().findViewById<TextView?>(R.id.banceAmount)?.text?.toString() }
        // check, not assert: a balance that never shows is a set-up failure, and the message
        // reports what was shown; 50.0 appears as "50.00".
        check(waitFor { balance() == "50.00" }) { "balance shows ${balance()}" }
        home.get().findViewById<View>(R.id.lableWithdraw).performClick()
        val withdraw = next(home.get(), WithdrawActivity::class.java)
        assertTrue(waitFor { withdraw.findViewById<TextView>(R.id.tv_dollar).text.toString() == "50.00" })
        // The bank name, then the last four digits of the bound card 6222021234567890, here 7890.
        assertEquals("示例银行(7890)", withdraw.findViewById<TextView>(R.id.tv_add_bank).text.toString())
        withdraw.findViewById<EditText>(R.id.et_amount).setText("20")
        withdraw.findViewById<View>(R.id.bt_confirm_withdraw).performClick()
        // below 100 the server asks to confirm the fee (998); the confirmed retry goes through
        val dialog = prompt()
        // The text carries the server's figures: 20 asked, less a 2.00 fee, is 18.00 paid out.
        assertEquals("本次提现收取手续费2.00元，实际到账18.00元，是否确认提现？", dialog.findViewById<TextView>(R.id.content).text.toString())
        dialog.findViewById<View>(R.id.right).performClick()
        assertTrue(waitFor { withdraw.isFinishing })
        assertEquals("提现申请成功", ShadowToast.getTextOfLatestToast())
        // The whole 20 leaves the balance, not the 18 paid out: 50 − 20 = 30.
        assertEquals(30.0, server.user("13914000201").balance, 0.001)
        // back on the user tab the balance is read again
        home.pause().resume()
        assertTrue(waitFor { balance() == "30.00" })
    }

    @Test
    fun theAmountStaysWithinTheBalanceAndFromHundredNoFeeIsAsked() {
        TestHost.fresh()
        signUp("13914000202")
        bindCard("13914000202", "6222021234567891")
        server.setBalance("13914000202", 150.0)
        val withdraw = Robolectric.buildActivity(WithdrawActivity::class.java).setup().get()
        assertTrue(waitFor { withdraw.findViewById<TextView>(R.id.tv_dollar).text.toString() == "150.00" })
        val amount = withdraw.findViewById<EditText>(R.id.et_amount)
        amount.setText("200")
        // Typing 200 over a balance of 150 is rewritten to the balance, shown without decimals.
        assertEquals("150", amount.text.toString())
        amount.setText("120")
        // 120 is at least 100, so one click finishes the screen with no fee dialog.
        withdraw.findViewById<View>(R.id.bt_confirm_withdraw).performClick()
        assertTrue(waitFor { withdraw.isFinishing })
        assertEquals(30.0, server.user("13914000202").balance, 0.001)
        // The one recorded withdrawal begins with the amount 120.0 followed by 0.0; 150 − 120
        // leaves 30.
        assertEquals(listOf(120.0, 0.0), server.user("13914000202").withdrawals.single().take(2))
    }

    @Test
    fun noCardOrNoAmountIsRefused() {
        TestHost.fresh()
        signUp("13914000203")
        server.setBalance("13914000203", 50.0)
        val withdraw = Robolectric.buildActivity(WithdrawActivity::class.java).setup().get()
        val bank = withdraw.findViewById<TextView>(R.id.tv_add_bank)
        assertTrue(waitFor { bank.text.toString() == "添加银行卡" })
        withdraw.findViewById<EditText>(R.id.et_amount).setText("20")
        withdraw.findViewById<View>(R.id.bt_confirm_withdraw).performClick()
        // Read straight after the click, with no waitFor, so this refusal toast is shown during
        // the click itself.
        assertEquals("请先绑定银行卡！", ShadowToast.getTextOfLatestToast())
        // 添加银行卡 opens the bind screen; back on this screen the bound card is shown
        bank.performClick()
        val bind = next(withdraw, BindCardActivity::class.java)
        check(waitFor { bind.findViewById<View>(R.id.et_name).visibility == View.VISIBLE })
        bind.findViewById<EditText>(R.id.et_name).setText("张三")
        bind.findViewById<EditText>(R.id.et_card_id).setText("110101199001011234")
        bind.findViewById<EditText>(R.id.tv_bind_card).setText("6222021234567892")
        bind.findViewById<EditText>(R.id.tv_bind_tel).setText("13914000203")
        bind.findViewById<View>(R.id.tv_send_code).performClick()
        check(waitFor { ShadowToast.getTextOfLatestToast() == "发送成功" })
        bind.findViewById<EditText>(R.id.et_res_code).setText(server.lastSmsCode("13914000203"))
        bind.findViewById<View>(R.id.bt_bind_card).performClick()
        check(waitFor { bind.isFinishing })
        // The card shown is the new one: 6222021234567892 ends in 7892.
        assertTrue(waitFor { withdraw.hasBankCard && bank.text.endsWith("(7892)") })
        withdraw.findViewById<EditText>(R.id.et_amount).setText("")
        withdraw.findViewById<View>(R.id.bt_confirm_withdraw).performClick()
        assertEquals("请输入提现金额！", ShadowToast.getTextOfLatestToast())
        assertTrue(server.user("13914000203").withdrawals.isEmpty())
    }

    @Test
    fun buttonsWaitForTheWithdrawHome() {
        TestHost.fresh()
        signUp("13914000205")
        server.failNext("assets/withdrawHome", "0")
        val withdraw = Robolectric.buildActivity(WithdrawActivity::class.java).setup().get()
        // The failure shows as a toast with empty text; checking getLatestToast() first tells that
        // apart from no toast at all.
        assertTrue(waitFor { ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast() == "" })
        withdraw.findViewById<EditText>(R.id.et_amount).setText("20")
        for (id in listOf(R.id.bt_confirm_withdraw, R.id.tv_all_withdraw, R.id.tv_right)) withdraw.findViewById<View>(id).performClick()
        // The latest toast is still the empty one, so none of the three clicks showed a message
        // with text.
        assertEquals("", ShadowToast.getTextOfLatestToast())
        assertTrue(!withdraw.isFinishing && org.robolectric.Shadows.shadowOf(withdraw).nextStartedActivity == null)
    }

    @Test
    fun theServersRefusalIsShownAndCancellingTheFeeWithdrawsNothing() {
        TestHost.fresh()
        signUp("13914000204")
        bindCard("13914000204", "6222021234567893")
        server.setBalance("13914000204", 50.0)
        val withdraw = Robolectric.buildActivity(WithdrawActivity::class.java).setup().get()
        assertTrue(waitFor { withdraw.hasBankCard })
        val amount = withdraw.findViewById<EditText>(R.id.et_amount)
        amount.setText("0.5")
        withdraw.findViewById<View>(R.id.bt_confirm_withdraw).performClick()
        // Waited for, unlike the screen's own refusals, as this message comes back from the
        // server.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "单笔提现金额最低1元" })
        amount.setText("10")
        withdraw.findViewById<View>(R.id.bt_confirm_withdraw).performClick()
        prompt().findViewById<View>(R.id.left).performClick()
        // The condition is never true, so this waits out its whole time and lets late work run
        // before the checks.
        waitFor(1) { false }
        assertEquals(50.0, server.user("13914000204").balance, 0.001)
        assertTrue(!withdraw.isFinishing && server.user("13914000204").withdrawals.isEmpty())
    }

    /** The confirm dialog, once the server's 998 answer has opened it. */
    private fun prompt(): Dialog {
        // Only dialogs still showing and holding a content view count, and the last is taken, so
        // dismissed or other dialogs are skipped.
        val shown = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.content) != null } }
        check(waitFor { shown() != null }) { "no confirm dialog" }
        return shown()!!
    }
}
