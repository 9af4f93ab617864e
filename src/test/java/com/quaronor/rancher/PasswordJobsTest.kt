/*
 * Drives the password screens under Robolectric against the test server in TestHost. Each test
 * starts from TestHost.fresh() and signs up its own phone number, so users never collide between
 * tests. It then clicks through the activities, following each one that is opened with next() and
 * the expected class. Small helpers type into fields, click and wait for the resulting toast, and
 * log in through the login fragment. Results are checked both on screen (toasts, finishing
 * activities) and on the server's stored user, password and token.
 */
package com.quaronor.rancher

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.signUp
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AccountCentralActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.login.ForgetPwdStep2Activity
import com.quaronor.rancher.activity.login.ForgetStep1Activity
import com.quaronor.rancher.activity.login.LoginPwdSettingActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.utils.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Forgot password (ForgetStep1Activity → ForgetPwdStep2Activity), change password and log out. */
@RunWith(RobolectricTestRunner::class)
class PasswordJobsTest {

    /**
     * Runs before every test, so each one starts from TestHost.fresh() rather than from state left
     * by an earlier test.
     */
    @Before
    fun setUp() = TestHost.fresh()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * The toast count is taken before the click, so an older toast with the same text can't
     * satisfy the wait. Only a toast shown after the click passes, and its text is returned; check
     * throws IllegalStateException with "no toast" when waitFor returns false.
     */
    private fun Activity.clickForToast(id: Int): String {
        val shown = ShadowToast.shownToastCount()
        findViewById<View>(id).performClick()
        check(waitFor { ShadowToast.shownToastCount() > shown }) { "no toast" }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Reads the stored user token; the tests treat an empty string as logged out and a non-empty
     * one as logged in.
     */
    private fun token() = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)

    private fun loginWith(login: PwdLoginActivity, phone: String, password: String) {
        // The login form lives in a fragment whose view may still be null right after setup, so
        // the helper waits for it before the view!! below.
        check(waitFor { login.loginFragment.view != null })
        val f = login.loginFragment.view!!
        f.findViewById<EditText>(R.id.et_res_tel).setText(phone)
        f.findViewById<EditText>(R.id.et_res_pwd).setText(password)
        f.findViewById<View>(R.id.login).performClick()
    }

    /** Step 1 up to the texted code: the phone typed (which loads the captcha) and the SMS sent. */
    private fun forgetStep1(phone: String): ForgetStep1Activity {
        // Reaches step 1 from the login screen's forget link, the way a user does, instead of
        // building ForgetStep1Activity directly.
        val login = Robolectric.buildActivity(PwdLoginActivity::class.java).setup().get()
        check(waitFor { login.loginFragment.view != null })
        login.loginFragment.view!!.findViewById<View>(R.id.tv_forget).performClick()
        val step1 = next(login, ForgetStep1Activity::class.java)
        step1.type(R.id.et_res_tel, phone)
        // Typing the phone is what makes the screen fetch a captcha; waiting for the server to
        // record one for this phone ensures the captcha exists before the test types it.
        check(waitFor { server.captchaCode(phone) != null }) { "no captcha image fetched" }
        // The SMS count is read before the click, so only a message sent by this click ends the
        // wait.
        val texted = server.smsTo(phone).size
        step1.findViewById<View>(R.id.tv_send_code).performClick()
        check(waitFor { server.smsTo(phone).size > texted }) { "no SMS code" }
        return step1
    }

    @Test
    fun forgottenPasswordIsResetAndTheNewOneLogsIn() {
        val phone = "13913000101"
        signUp(phone)
        // the home data, loaded at start, holds the password notice that step 2 shows
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Step 2 shows the notice stored under keyPwdAssure, so the test waits until the home data
        // has filled it in and then tears the home activity down.
        check(waitFor { AppPrefs.getInstance().getString(AppPrefs.keyPwdAssure).isNotEmpty() })
        home.pause().stop().destroy()
        val step1 = forgetStep1(phone)
        // Both codes are read from the server's records for this phone, so they always match what
        // the server expects.
        step1.type(R.id.et_res_code, server.captchaCode(phone))
        step1.type(R.id.et_send_code1, server.lastSmsCode(phone))
        step1.findViewById<View>(R.id.bt_next).performClick()
        assertTrue(waitFor { shadowOf(step1).peekNextStartedActivity() != null })
        val step2 = next(step1, ForgetPwdStep2Activity::class.java)
        assertEquals("请妥善保管登录密码", step2.findViewById<TextView>(R.id.tv_pwd_reset).text.toString())
        step2.type(R.id.et_tel, "newpass1")
        step2.type(R.id.et_res_code_f, "newpass1")
        step2.findViewById<View>(R.id.next).performClick()
        // Step 2 finishing marks a successful reset; the toast and the server's stored password
        // are checked only after that.
        assertTrue(waitFor { step2.isFinishing })
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertEquals("newpass1", server.user(phone).password)
        // After the reset, step 2 opens the login screen, where the new password must produce a
        // non-empty token.
        val login = next(step2, PwdLoginActivity::class.java)
        loginWith(login, phone, "newpass1")
        assertTrue(waitFor { token().isNotEmpty() })
    }

    @Test
    fun resetRefusesAMissingCaptchaAWrongOneAndUnequalPasswords() {
        val phone = "13913000102"
        signUp(phone)
        val step1 = forgetStep1(phone)
        // Only the SMS code is filled in and the captcha is left empty, so the first click must be
        // refused for the missing captcha.
        step1.type(R.id.et_send_code1, server.lastSmsCode(phone))
        assertEquals("请输入图形验证码", step1.clickForToast(R.id.bt_next))
        // Always types a wrong captcha: "1111" if the real one is "0000", otherwise "0000".
        step1.type(R.id.et_res_code, if (server.captchaCode(phone) == "0000") "1111" else "0000")
        assertEquals("图形验证码错误", step1.clickForToast(R.id.bt_next))
        server.failNext("user/getBackPassword2", "0") // a failure without a message: an empty toast
        assertEquals("", step1.clickForToast(R.id.bt_next))
        // None of the three refused attempts may have started step 2.
        assertNull(shadowOf(step1).peekNextStartedActivity())

        // Step 2 is built directly here because its check that both passwords are equal needs
        // nothing from step 1.
        val step2 = Robolectric.buildActivity(ForgetPwdStep2Activity::class.java).setup().get()
        step2.type(R.id.et_tel, "newpass1")
        step2.type(R.id.et_res_code_f, "newpass2")
        assertEquals("两次密码不一致", step2.clickForToast(R.id.next))
    }

    /** The account centre's rows, laid out so that they can be tapped. */
    private fun accountRow(account: AccountCentralActivity, key: String): View {
        // The list needs its adapter filled before positions can be looked up, hence the wait.
        val rv = account.findViewById<RecyclerView>(R.id.rv_list_account)
        check(waitFor { rv.adapter!!.itemCount > 0 })
        // The RecyclerView is measured and laid out by hand at 1080 wide and at most 1920 tall.
        // Without this pass it binds no rows, and findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 1920)
        // Rows are assumed to appear in this key order. An unknown key gives index -1, the lookup
        // returns null and the !! fails.
        val keys = listOf("myNickName", "myRealName", "myBankList", "myResetLoginPassword")
        return rv.findViewHolderForAdapterPosition(keys.indexOf(key))!!.itemView
    }

    @Test
    fun changedPasswordLogsOutToTheLoginScreen() {
        val phone = "13913000103"
        // signUp returns the token, which is kept to show afterwards that the server no longer
        // knows it.
        val oldToken = signUp(phone)
        // The current password is read from the server, so the old-password field is always right.
        val old = server.user(phone).password
        val account = Robolectric.buildActivity(AccountCentralActivity::class.java).setup().get()
        accountRow(account, "myResetLoginPassword").performClick()
        val change = next(account, LoginPwdSettingActivity::class.java)
        change.type(R.id.et_old_pwd, old)
        change.type(R.id.et_new_pwd, "changed1")
        change.type(R.id.et_new_pwd_again, "changed1")
        change.findViewById<View>(R.id.bt_next).performClick()
        assertTrue(waitFor { change.isFinishing })
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertEquals("changed1", server.user(phone).password)
        // A successful change also logs out: the old token no longer resolves to a user.
        assertNull(server.userByToken(oldToken))
        // next() is called only to confirm that the login screen was started.
        next(change, PwdLoginActivity::class.java)
    }

    @Test
    fun changeRefusesUnequalNewPasswordsAndAWrongOldOne() {
        val phone = "13913000104"
        signUp(phone)
        val change = Robolectric.buildActivity(LoginPwdSettingActivity::class.java).setup().get()
        change.type(R.id.et_old_pwd, "not-the-old-one")
        change.type(R.id.et_new_pwd, "changed1")
        change.type(R.id.et_new_pwd_again, "changed2")
        // The old password is wrong too, yet the mismatch toast appears, so the equality check
        // runs before the old password is tested.
        assertEquals("两次密码不一致", change.clickForToast(R.id.bt_next))
        // With the new passwords now equal, only the wrong old password remains to be refused.
        change.type(R.id.et_new_pwd_again, "changed1")
        assertEquals("原密码错误", change.clickForToast(R.id.bt_next))
        // After a refusal the button is enabled again, which the later clicks in this test depend
        // on.
        assertTrue(change.findViewById<View>(R.id.bt_next).isEnabled)
        assertTrue(server.user(phone).password != "changed1")
        // the change or the logout after it failing without a message: an empty toast
        server.failNext("user/updateUserPassword", "0")
        assertEquals("", change.clickForToast(R.id.bt_next))
        // With the correct old password the change succeeds on the server, and only the logout
        // after it is made to fail. The stored password has therefore changed even though the
        // toast is empty.
        change.type(R.id.et_old_pwd, server.user(phone).password)
        server.failNext("user/logout", "0")
        assertEquals("", change.clickForToast(R.id.bt_next))
        assertEquals("changed1", server.user(phone).password)
    }

    @Test
    fun logoutFromTheAccountCentreClearsTheLogin() {
        val phone = "13913000105"
        val token = signUp(phone)
        val account = Robolectric.buildActivity(AccountCentralActivity::class.java).setup().get()
        // Waits until the account text is shown, that is, until the screen's data has loaded,
        // before tapping log out.
        check(waitFor { account.findViewById<TextView>(R.id.tv_account).text.isNotEmpty() })
        account.findViewById<View>(R.id.login_out).performClick()
        // The log-out click only shows a confirmation dialog; its right button confirms.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("确认退出？", dialog.findViewById<TextView>(R.id.content).text.toString())
        dialog.findViewById<View>(R.id.right).performClick()
        assertTrue(waitFor { account.isFinishing })
        assertEquals("退出成功！", ShadowToast.getTextOfLatestToast())
        // Logging out clears the stored token and ends the session on the server as well.
        assertEquals("", token())
        assertNull(server.userByToken(token))
    }
}
