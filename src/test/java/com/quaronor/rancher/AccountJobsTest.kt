/*
 * Robolectric tests for the account centre and the screens it opens. Each test runs against
 * TestHost's server with its own phone number, so users don't collide. openAccount signs up,
 * starts the activity and waits for its rows. tapRow, subtitle and clickForToast find rows by key
 * and wait for toasts. Tests check both the screen and the server's stored user, so a change must
 * keep the two in step.
 */
package com.quaronor.rancher

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.signUp
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AccountCentralActivity
import com.quaronor.rancher.activity.BindCardActivity
import com.quaronor.rancher.activity.MyBankActivity
import com.quaronor.rancher.activity.RealNameAuthenActivity
import com.quaronor.rancher.activity.UnSubscribeActivity
import com.quaronor.rancher.bean.PageData.Bean
import com.quaronor.rancher.utils.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.RancherServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The account centre (AccountCentralActivity): nickname, avatar, real-name auth, bank cards, deleting the account. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /**
     * Runs before each test, so every test starts from the state TestHost sets up.
     */
    @Before
    fun setUp() = TestHost.fresh()

    /**
     * Kept so a test can later pause and resume the same activity.
     */
    private lateinit var controller: ActivityController<AccountCentralActivity>

    private fun openAccount(phone: String): AccountCentralActivity {
        signUp(phone)
        controller = Robolectric.buildActivity(AccountCentralActivity::class.java).setup()
        val account = controller.get()
        // Uses check rather than assert, so an account that never loads fails with
        // IllegalStateException before the test proper.
        check(waitFor { rows(account).isNotEmpty() })
        return account
    }

    @Suppress("UNCHECKED_CAST")
    private fun rows(account: AccountCentralActivity) = account.adapter.data as List<Bean>

    /**
     * first throws if no row has that key, which fails the test at once.
     */
    private fun subtitle(account: AccountCentralActivity, key: String) = rows(account).first { it.key == key }.subtitle

    private fun tapRow(account: AccountCentralActivity, key: String) {
        val rv = account.findViewById<RecyclerView>(R.id.rv_list_account)
        // A row lying below the laid-out 1920 px has no view holder, and the !! below would throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 1920)
        rv.findViewHolderForAdapterPosition(rows(account).indexOfFirst { it.key == key })!!.itemView.performClick()
    }

    private fun clickForToast(view: View): String {
        // Counting toasts before the click tells a new toast apart from an earlier one with the
        // same text.
        val shown = ShadowToast.shownToastCount()
        view.performClick()
        check(waitFor { ShadowToast.shownToastCount() > shown }) { "no toast" }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Extension so a test can fill any activity's EditText by id.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun nicknameIsSavedAndShownOnReturn() {
        val phone = "13913000201"
        val account = openAccount(phone)
        tapRow(account, "myNickName")
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_name).setText("草原牧人")
        dialog.findViewById<View>(R.id.tv_set).performClick()
        assertTrue(waitFor { subtitle(account, "myNickName") == "草原牧人" })
        // Also checks that the server stored the name, not only that the row shows it.
        assertEquals("草原牧人", server.user(phone).nick)
        // A successful save closes the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun nicknameMustNotBeEmptyNorTooLongForTheServer() {
        val phone = "13913000202"
        val account = openAccount(phone)
        tapRow(account, "myNickName")
        val dialog = ShadowDialog.getLatestDialog()
        // Empty input is rejected with a toast.
        assertEquals("请输入昵称！", clickForToast(dialog.findViewById(R.id.tv_set)))
        // Seventeen characters, one over the length range named in the expected toast.
        dialog.findViewById<EditText>(R.id.et_name).setText("一二三四五六七八九十一二三四五六七")
        assertEquals("昵称长度为1-16个字符", clickForToast(dialog.findViewById(R.id.tv_set)))
        // a failure that carries no message: an empty toast, and the dialog stays
        server.failNext("user/editUserName", "0")
        dialog.findViewById<EditText>(R.id.et_name).setText("草原牧人")
        assertEquals("", clickForToast(dialog.findViewById(R.id.tv_set)))
        assertTrue(dialog.isShowing)
        // The server still holds the nickname it gave this user at sign-up.
        assertEquals("牧友0202", server.user(phone).nick)
    }

    /**
     * All three permissions are granted up front, so the picker dialog opens without a prompt.
     */
    private fun grantPhotoPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun choosePhoto(account: AccountCentralActivity, option: Int): Intent {
        grantPhotoPermissions()
        account.findViewById<View>(R.id.ll_picture).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
        // The intent the activity started for a result, read back so the test can check its action
        // and answer it.
        return shadowOf(account).nextStartedActivityForResult.intent
    }

    /**
     * Writes a real PNG of the given size so the app's decoder accepts it; the parent directories
     * are created first.
     */
    private fun imageFile(path: String, width: Int = 40, height: Int = 30) = File(path).apply {
        parentFile.mkdirs()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", this)
    }

    @Test
    fun avatarFromTheGalleryIsUploaded() {
        val phone = "13913000203"
        val account = openAccount(phone)
        val pick = choosePhoto(account, R.id.tv_pic_album)
        // The account screen's gallery uses GET_CONTENT, unlike PhotoPicker, which uses
        // ACTION_PICK.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        val picked = imageFile(File(account.cacheDir, "picked.png").path)
        // The result carries a file Uri pointing to the written image.
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "上传成功！" })
        assertNotNull(server.user(phone).avatar)
    }

    @Test
    fun avatarFromTheCameraIsUploaded() {
        val phone = "13913000204"
        val account = openAccount(phone)
        val capture = choosePhoto(account, R.id.tv_pic_camera)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera gets a FileProvider content Uri, not a file Uri.
        assertEquals("com.quaronor.rancher.fileprovider", capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        // The test writes the photo itself at the path the activity gave the camera, then answers
        // with no data, as a camera does when EXTRA_OUTPUT is set.
        imageFile(account.getImagePath(), 400, 400)
        shadowOf(account).receiveResult(capture, Activity.RESULT_OK, null)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "上传成功！" })
        assertNotNull(server.user(phone).avatar)
        // a square photo is sampled down like any other
        assertEquals(100, account.avatarBitmap!!.width)
    }

    @Test
    fun realNameAuthIsShownAfterwards() {
        val phone = "13913000205"
        val account = openAccount(phone)
        tapRow(account, "myRealName")
        val auth = next(account, RealNameAuthenActivity::class.java)
        auth.type(R.id.et_name, "张牧")
        // The submit button stays disabled while the ID field is empty.
        assertFalse(auth.findViewById<View>(R.id.bt_authen).isEnabled)
        auth.type(R.id.et_card, "110101199003070011")
        auth.findViewById<View>(R.id.bt_authen).performClick()
        // The auth screen finishing marks success; the account row is checked after that.
        assertTrue(waitFor { auth.isFinishing })
        assertEquals("张牧", server.user(phone).realName)
        assertTrue(waitFor { subtitle(account, "myRealName") == "已认证" })
        // binding a card reads the auth back (user/getAuthInfo) and shows it read-only
        tapRow(account, "myBankList")
        val bind = next(account, BindCardActivity::class.java)
        assertTrue(waitFor { bind.findViewById<TextView>(R.id.tv_name).text == "张牧" })
        // The ID number is shown masked, keeping only the first four and the last four digits.
        assertEquals("1101**********0011", bind.findViewById<TextView>(R.id.tv_card_id).text.toString())
        // The name input is hidden because the name comes from the completed auth.
        assertEquals(View.GONE, bind.findViewById<View>(R.id.et_name).visibility)
    }

    @Test
    fun realNameAuthShowsTheServersRefusal() {
        val phone = "13913000206"
        signUp(phone)
        val auth = Robolectric.buildActivity(RealNameAuthenActivity::class.java).setup().get()
        auth.type(R.id.et_name, "张牧")
        auth.type(R.id.et_card, "12345")
        // The number is refused, the screen stays open and the server stores no real name.
        assertEquals("请输入正确的身份证号", clickForToast(auth.findViewById(R.id.bt_authen)))
        assertFalse(auth.isFinishing)
        assertEquals("", server.user(phone).realName)
    }

    @Test
    fun bankRowOpensBindingWithoutACardAndTheListWithOne() {
        val phone = "13913000207"
        val account = openAccount(phone)
        assertEquals("未绑卡", subtitle(account, "myBankList"))
        tapRow(account, "myBankList")
        // Without a card, the row opens binding, marked by the bindTag extra.
        assertTrue(shadowOf(account).nextStartedActivity.getBooleanExtra("bindTag", false))
        // A card is added on the server directly, as a completed binding would.
        server.user(phone).cards.add(RancherServer.Card().apply { id = 99; cardNo = "6222020000000000"; this.phone = phone })
        controller.pause().resume() // back from binding: the list is read again
        assertTrue(waitFor { subtitle(account, "myBankList") == "已绑定1张" })
        tapRow(account, "myBankList")
        // With one card, the same row opens the card list instead.
        assertEquals(MyBankActivity::class.java.name, shadowOf(account).nextStartedActivity.component!!.className)
    }

    @Test
    fun deletingTheAccountNeedsTheTickThenClearsTheLogin() {
        val phone = "13913000208"
        val account = openAccount(phone)
        account.findViewById<View>(R.id.rl_unsubscribe).performClick()
        val delete = next(account, UnSubscribeActivity::class.java)
        val text = delete.findViewById<TextView>(R.id.tv_unsubscribe_text)
        // The notice text loads asynchronously, so its start is polled.
        assertTrue(waitFor { text.text.startsWith("注销须知：\n1.") })
        // Submitting without the tick is refused with a toast.
        assertEquals("请仔细阅读并勾选账号注销声明", clickForToast(delete.findViewById(R.id.tv_unsubscribe)))
        delete.findViewById<View>(R.id.ll_select).performClick()
        delete.findViewById<View>(R.id.tv_unsubscribe).performClick()
        // Success deletes the server's user and also finishes the account centre.
        assertTrue(waitFor { server.user(phone) == null && account.isFinishing })
        // The stored login token is cleared to empty.
        assertEquals("", AppPrefs.getInstance().getString(AppPrefs.keyUserToken))
        // A timer text shows before the screen closes on its own.
        assertTrue(delete.findViewById<TextView>(R.id.tv_time).text.startsWith("跳转"))
        assertTrue(waitFor { delete.isFinishing })
    }

    @Test
    fun deletingAnAccountWithMoneyLeftIsRefused() {
        val phone = "13913000209"
        signUp(phone)
        // A positive balance makes the server refuse the deletion.
        server.setBalance(phone, 10.0)
        val delete = Robolectric.buildActivity(UnSubscribeActivity::class.java).setup().get()
        delete.findViewById<View>(R.id.ll_select).performClick()
        // The refusal surfaces as this toast, and no deletion happens.
        assertEquals("网络异常，请重新再试", clickForToast(delete.findViewById(R.id.tv_unsubscribe)))
        assertNotNull(server.user(phone))
        // The login token survives the refusal.
        assertTrue(AppPrefs.getInstance().getString(AppPrefs.keyUserToken).isNotEmpty())
    }

}
