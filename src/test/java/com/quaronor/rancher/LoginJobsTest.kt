/*
 * Drives PwdLoginActivity's login and register tabs in Robolectric against TestHost.server, typing
 * into the fragments' fields and clicking their buttons. Each test signs up or picks its own phone
 * number. It then checks both the screen (toasts, visibility, pager page) and the server's records
 * (token owner, texted codes, captcha code, created user). Asynchronous work is awaited with
 * waitFor, whose result is asserted or passed to check, so a wait that never succeeds fails the
 * test.
 */
package com.quaronor.rancher

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.signUp
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AccountCentralActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.utils.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Log in (LoginFragment) and register (RegisterFragment) on PwdLoginActivity's two tabs. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {

    @Before
    fun setUp() = TestHost.fresh()

    /**
     * Returns only once the login form is visible and the register fragment has a view, since the
     * register tests reach into registerFragment.view right after; check throws if waitFor gives
     * false.
     */
    private fun openLogin(): PwdLoginActivity {
        val a = Robolectric.buildActivity(PwdLoginActivity::class.java).setup().get()
        check(waitFor { a.findViewById<View>(R.id.cl_login).visibility == View.VISIBLE && a.registerFragment.view != null })
        return a
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * The tests wait for this to become non-empty as the sign that login has saved a token.
     */
    private fun token() = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)

    /** Clicks and waits for the next toast, which it returns. */
    private fun View.clickForToast(id: Int): String {
        // The count is taken before the click so a toast shown by an earlier step can't satisfy
        // the wait; the latest toast is then the one this click caused.
        val shown = ShadowToast.shownToastCount()
        click(id)
        check(waitFor { ShadowToast.shownToastCount() > shown }) { "no toast" }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun loginStoresTheTokenThatLaterCallsSend() {
        val phone = "13913000001"
        signUp(phone)
        val login = openLogin()
        val f = login.loginFragment.view!!
        f.type(R.id.et_res_tel, phone)
        f.type(R.id.et_res_pwd, server.user(phone).password)
        f.click(R.id.login)
        // Both must hold: the token is saved and the login screen is closing.
        assertTrue(waitFor { token().isNotEmpty() && login.isFinishing })
        // The server maps the saved token back to its user, which ties the token to this phone.
        assertEquals(phone, server.userByToken(token()).phone)
        // the next screen's call carries the token: the account centre names this user
        val account = Robolectric.buildActivity(AccountCentralActivity::class.java).setup().get()
        // The account centre shows the number masked: 13913000001 keeps its first three and last
        // four digits, giving 139****0001.
        assertTrue(waitFor { account.findViewById<TextView>(R.id.tv_account).text == "139****0001" })
    }

    @Test
    fun emptyOrWrongPasswordIsRefusedAndTheThirdFailureAsksForTheCaptcha() {
        val phone = "13913000002"
        signUp(phone)
        val f = openLogin().loginFragment.view!!
        f.type(R.id.et_res_tel, phone)
        // With only the phone typed the button is disabled, yet performClick still runs its click
        // listener, so the empty-password check answers with a toast.
        assertFalse(f.findViewById<View>(R.id.login).isEnabled)
        assertEquals("请输入密码", f.clickForToast(R.id.login))
        f.type(R.id.et_res_pwd, "wrong-password")
        // The first two wrong passwords only give the error; the captcha row stays hidden after
        // them.
        repeat(2) { assertEquals("账号或密码错误", f.clickForToast(R.id.login)) }
        assertEquals(View.GONE, f.findViewById<View>(R.id.ll_res_code).visibility)
        // The third failure is the one that reveals the captcha row.
        assertEquals("账号或密码错误", f.clickForToast(R.id.login))
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.ll_res_code).visibility)
        // the image comes from the captcha host, which draws the code it expects
        assertTrue(waitFor { server.captchaCode(phone) != null })
        // Even with the right password, login now demands the captcha code.
        f.type(R.id.et_res_pwd, server.user(phone).password)
        assertEquals("请输入图形验证码", f.clickForToast(R.id.login))
        // Typing the code the captcha host drew for this phone lets the login through.
        f.type(R.id.et_res_code, server.captchaCode(phone))
        f.click(R.id.login)
        assertTrue(waitFor { token().isNotEmpty() })
    }

    private fun openRegisterTab(login: PwdLoginActivity): View {
        // The tab strip's first child holds the tab views; its second child (index 1) is the
        // register tab, and the pager moving to page 1 confirms the switch.
        val tabs = login.findViewById<ViewGroup>(R.id.st_layout_login).getChildAt(0) as ViewGroup
        tabs.getChildAt(1).performClick()
        check(waitFor { login.findViewById<ViewPager>(R.id.vp_login).currentItem == 1 })
        return login.registerFragment.view!!
    }

    @Test
    fun registerTextsACodeCountsDownAndFillsTheLoginTab() {
        val phone = "13913000003"
        val login = openLogin()
        val r = openRegisterTab(login)
        r.type(R.id.et_res_tel, phone)
        r.click(R.id.tv_rg_send_code)
        val send = r.findViewById<TextView>(R.id.tv_rg_send_code)
        // Sending records an SMS code on the server and disables the button while it counts down.
        assertTrue(waitFor { server.lastSmsCode(phone) != null && !send.isEnabled })
        // The label starts at 60 but may already read 59 by the time it is checked; the label's
        // text is the failure message.
        assertTrue(send.text.toString(), send.text.startsWith("60") || send.text.startsWith("59"))
        // The texted code goes into et_rg_res_pwd.
        r.type(R.id.et_rg_res_pwd, server.lastSmsCode(phone))
        r.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        r.click(R.id.tv_register_fra)
        // Registering returns the pager to the login tab (page 0) with the phone already filled
        // in.
        assertTrue(waitFor { login.findViewById<ViewPager>(R.id.vp_login).currentItem == 0 })
        assertEquals(phone, server.user(phone).phone)
        assertEquals(phone, login.loginFragment.view!!.findViewById<EditText>(R.id.et_res_tel).text.toString())
        // the countdown ends after 60 seconds and the button works again
        assertTrue(waitFor(70) { send.isEnabled })
    }

    @Test
    fun registerDataFailingWithoutAMessageShowsAnEmptyToast() {
        // The next regist call is made to fail with no message; merely opening the login screen
        // makes that call, so no tap is needed to see the empty toast.
        server.failNext("regist", "0")
        Robolectric.buildActivity(PwdLoginActivity::class.java).setup()
        assertTrue(waitFor { ShadowToast.showedToast("") })
    }

    @Test
    fun registerNeedsTheAgreementTickAndTheTextedCode() {
        val phone = "13913000004"
        val r = openRegisterTab(openLogin())
        r.type(R.id.et_res_tel, phone)
        r.click(R.id.tv_rg_send_code)
        assertTrue(waitFor { server.lastSmsCode(phone) != null })
        val code = server.lastSmsCode(phone)
        r.type(R.id.et_rg_res_pwd, code)
        // The right code is refused while the agreement box is unticked.
        assertEquals("请先确认注册协议！", r.clickForToast(R.id.tv_register_fra))
        r.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        // Picks a code sure to differ from the texted one: if the server sent 000000 the test
        // types 111111, otherwise 000000.
        r.type(R.id.et_rg_res_pwd, if (code == "000000") "111111" else "000000")
        assertEquals("短信验证码错误", r.clickForToast(R.id.tv_register_fra))
        // Neither refused attempt creates the user on the server.
        assertNull(server.user(phone))
    }
}
