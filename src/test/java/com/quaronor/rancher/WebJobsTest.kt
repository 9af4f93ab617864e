package com.quaronor.rancher

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.quaronor.rancher.TestHost.next
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AboutActivity
import com.quaronor.rancher.activity.CommetWebviewActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.MyShopActivity
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import org.greenrobot.eventbus.EventBus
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import unnamed.BaseEventActivity

@RunWith(RobolectricTestRunner::class)
class WebJobsTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.fresh()

    /**
     * next() fails if AppUtils started anything other than WebviewActivity.
     */
    private fun web(url: String, tag: String = ""): WebviewActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppUtils.openWebview(host, url, "", tag)
        return next(host, WebviewActivity::class.java)
    }

    /**
     * Calls shouldOverrideUrlLoading directly, as a page navigation would; true means the screen
     * handled the link itself.
     */
    private fun WebviewActivity.bridge(link: String) =
        shadowOf(findViewById<WebView>(R.id.webView)).webViewClient.shouldOverrideUrlLoading(findViewById(R.id.webView), link)

    private fun loaded(a: Activity, id: Int) = shadowOf(a.findViewById<WebView>(id)).lastLoadedUrl

    @Test
    fun aboutLinkOpensThePageWithTokenVersionAndClient() {
        // signUp stores the token that the page URL must carry.
        val token = TestHost.signUp("13917000001")
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val list = about.findViewById<RecyclerView>(R.id.rv_list)
        assertTrue(waitFor { (list.adapter?.itemCount ?: 0) > 0 })
        // A RecyclerView creates its item views only when measured and laid out, so the list gets
        // a 1080x1920 layout before the first row is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).performClick()

        val page = next(about, WebviewActivity::class.java)
        // The expected URL is the page address with token, appVersion and client appended as query
        // parameters.
        assertEquals(server.baseUrl() + "page/intro.html?token=$token&appVersion=1.0.0&client=Android", loaded(page, R.id.webView))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.rl_title).visibility)
    }

    @Test
    fun onlyTheAppsOwnPagesGetTheToken() {
        AppPrefs.getInstance().putString(AppPrefs.keyUserToken, "t-17")
        // A page on the server's own base URL carries the stored token t-17.
        assertTrue(loaded(web(server.baseUrl() + "page/a.html"), R.id.webView).startsWith(server.baseUrl() + "page/a.html?token=t-17&"))
        val other = web("https://other.example/a.html?id=1")
        // For another host the token parameter is present but empty, and it is appended after the
        // existing id=1.
        assertEquals("https://other.example/a.html?id=1&token=&appVersion=1.0.0&client=Android", loaded(other, R.id.webView))
        // nor when a refresh loads it again
        EventBus.getDefault().post(BaseEventActivity.refreshTag)
        // After the refresh the parameters come back in another order, with token last and still
        // empty.
        assertEquals("https://other.example/a.html?id=1&appVersion=1.0.0&client=Android&token=", loaded(other, R.id.webView))
    }

    @Test
    fun showNavZeroHidesTheTitleBarAndNativePhotoPagesGoToTheCommentView() {
        // showNav=0 in the query hides rl_title.
        assertEquals(View.GONE, web(server.baseUrl() + "page/a.html?showNav=0").findViewById<View>(R.id.rl_title).visibility)

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // needNativePhoto=1 sends openWebview to CommetWebviewActivity, whose web view is
        // webView1.
        AppUtils.openWebview(host, server.baseUrl() + "page/review.html?needNativePhoto=1", "", "")
        val comment = next(host, CommetWebviewActivity::class.java)
        assertTrue(loaded(comment, R.id.webView1).startsWith(server.baseUrl() + "page/review.html?needNativePhoto=1&token="))
    }

    @Test
    fun backWithNoHistoryGoesWhereTheTagSays() {
        fun backFrom(tag: String): Intent {
            // The page has no web history, so the back button finishes the screen and the tag
            // alone decides which screen is started.
            val page = web(server.baseUrl() + "page/result.html", tag)
            page.findViewById<View>(R.id.back_web).performClick()
            assertTrue(page.isFinishing)
            return shadowOf(page).nextStartedActivity
        }
        // cow_toPay leads to home_tag bulls, shop_toPay to HomeActivity with home_tag shop, and
        // bf_pay to MyShopActivity.
        assertEquals("bulls", backFrom("cow_toPay").getStringExtra("home_tag"))
        val shop = backFrom("shop_toPay")
        assertEquals(HomeActivity::class.java.name, shop.component!!.className)
        assertEquals("shop", shop.getStringExtra("home_tag"))
        assertEquals(MyShopActivity::class.java.name, backFrom("bf_pay").component!!.className)
    }

    @Test
    fun bridgeClosesGoesBackAndRoutesTheRest() {
        val page = web(server.baseUrl() + "page/a.html")
        // With history present, nativeBack2 calls goBack once and keeps the screen open.
        shadowOf(page.findViewById<WebView>(R.id.webView)).setCanGoBack(true)
        assertTrue(page.bridge("http://jump/nativeBack2"))
        assertEquals(1, shadowOf(page.findViewById<WebView>(R.id.webView)).goBackInvocations)
        assertTrue(!page.isFinishing)

        // A jump path that is not a bridge command is routed to a native screen: about starts
        // AboutActivity, and the page then finishes within two seconds.
        assertTrue(page.bridge("http://jump/about"))
        assertEquals(AboutActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        waitFor(2) { page.isFinishing }
        assertTrue(page.isFinishing)

        val other = web(server.baseUrl() + "page/a.html")
        // nativeBack1 closes the page at once, with no history check.
        assertTrue(other.bridge("http://jump/nativeBack1"))
        assertTrue(other.isFinishing)
    }

    @Test
    fun telAsksThenDials() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val page = web(server.baseUrl() + "page/a.html")
        // The number follows the # in the jump link; with CALL_PHONE granted, a confirm dialog
        // still comes first.
        page.bridge("http://jump/tel#4000000000")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(TestHost.visibleTexts(dialog.window!!.decorView).contains("确认拨打？"))
        // Only the dialog's right button dials, as ACTION_CALL with a tel: URI.
        dialog.findViewById<TextView>(R.id.right).performClick()
        val call = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(Uri.parse("tel:4000000000"), call.data)
    }

    @Test
    fun sharePageShowsTheShareButtonAndTheBridgeCopiesItsLink() {
        TestHost.signUp("13917000002")
        val page = web(server.baseUrl() + "page/invite.html?shareId=1")
        val button = page.findViewById<TextView>(R.id.tv_right_web)
        // The share button appears only after the page's share data has arrived, hence the wait.
        assertTrue(waitFor { button.visibility == View.VISIBLE })
        assertEquals("立即邀请", button.text.toString())

        page.bridge("http://jump/shareToCopyText")
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text must contain shareId=1, and the toast text is compared exactly.
        assertTrue(waitFor { clip.primaryClip?.getItemAt(0)?.text?.contains("shareId=1") == true })
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareWithoutTokenAsksForLogin() {
        val page = web(server.baseUrl() + "page/invite.html?shareId=1")
        // Without a stored token, tapping share starts PwdLoginActivity instead.
        page.findViewById<View>(R.id.tv_right_web).performClick()
        assertEquals(com.quaronor.rancher.activity.login.PwdLoginActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    /** What the page's file chooser was answered with; empty until it is answered. */
    private var answer: Array<Uri>? = arrayOf()

    private fun chooser(type: String = "image/*"): CommetWebviewActivity {
        // Reset to empty, so a null afterwards can only come from this page's answer.
        answer = arrayOf()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppUtils.openWebview(host, server.baseUrl() + "page/review.html?needNativePhoto=1", "", "")
        val page = next(host, CommetWebviewActivity::class.java)
        val web = page.findViewById<WebView>(R.id.webView1)
        // A minimal FileChooserParams that asks for one file of the given type.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // Calling the recorded WebChromeClient does what a file input on the page would do; the
        // callback stores whatever the page is answered with.
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answer = it }, params)
        return page
    }

    @Test
    fun fileChooserHandsAGalleryPictureToThePage() {
        // Storage permissions are granted first, so the gallery button goes straight to
        // ACTION_PICK.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val page = chooser()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tv_photo).performClick()
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)

        val png = File(app.cacheDir, "picked.png")
        // A real 40x30 PNG in the cache folder is handed back as the picked file; the page must
        // get exactly one Uri, pointing to a non-empty file.
        FileOutputStream(png).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        assertTrue(waitFor { answer?.size == 1 })
        assertTrue(File(answer!![0].path!!).length() > 0)
    }

    @Test
    fun cancellingTheChooserOrTheCameraAnswersThePageWithNothing() {
        val page = chooser()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).performClick()
        // Cancelling the dialog answers with null, not with an empty array.
        assertNull(answer)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = chooser()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_camera).performClick()
        val shot = shadowOf(camera).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // A cancelled camera result with no data also answers null.
        shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_CANCELED, null)
        assertNull(answer)
    }

    @Test
    fun otherFilesOrADeniedPermissionAnswerThePageWithNothing() {
        // A non-image accept type answers null straight away.
        chooser("application/pdf")
        assertNull(answer)

        val camera = chooser()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_camera).performClick()
        // The permission results go straight to the activity, using the request codes the test
        // passes for camera and gallery; a denial ends in null.
        camera.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(answer)

        val gallery = chooser()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_photo).performClick()
        gallery.onRequestPermissionsResult(4, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertNull(answer)
    }

    @Test
    fun androidFourFourFourLoadsThePageThroughAnHtmlRedirect() {
        // With release 4.4.4, both web screens load an HTML page through loadDataWithBaseURL
        // instead of loading the address directly.
        ShadowBuild.setVersionRelease("4.4.4")
        val page = web(server.baseUrl() + "page/a.html")
        assertEquals("text/html", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.mimeType)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppUtils.openWebview(host, server.baseUrl() + "page/review.html?needNativePhoto=1", "", "")
        val comment = next(host, CommetWebviewActivity::class.java)
        assertEquals("text/html", shadowOf(comment.findViewById<WebView>(R.id.webView1)).lastLoadDataWithBaseURL.mimeType)
    }

    @Test
    fun refreshLoadsThePageOnceWithTheNewToken() {
        AppPrefs.getInstance().putString(AppPrefs.keyUserToken, "old")
        val page = web(server.baseUrl() + "page/a.html?x=1")
        assertEquals(server.baseUrl() + "page/a.html?x=1&token=old&appVersion=1.0.0&client=Android", loaded(page, R.id.webView))
        AppPrefs.getInstance().putString(AppPrefs.keyUserToken, "new")
        // The refresh event rebuilds the URL with the new token and loads it once, without calling
        // reload.
        EventBus.getDefault().post(BaseEventActivity.refreshTag)
        assertEquals(server.baseUrl() + "page/a.html?x=1&appVersion=1.0.0&client=Android&token=new", loaded(page, R.id.webView))
        assertEquals(0, shadowOf(page.findViewById<WebView>(R.id.webView)).reloadInvocations)
    }

    @Test
    fun backOnThePendingPageLeavesWithoutUsingTheClosedWebView() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val result = server.baseUrl() + "page/result.html"
        // The extras carry a result URL and the bf_pay tag, which decide what the back button does
        // on the pay page.
        AppUtils.openWebviewWithExtras(host, server.baseUrl() + "page/pay.html", "N1", result, "bf_pay", "")
        val page = next(host, WebviewActivity::class.java)
        val web = page.findViewById<WebView>(R.id.webView)
        page.findViewById<View>(R.id.back_web).performClick()
        // The first back loads the result page instead of leaving.
        assertEquals(result, loaded(page, R.id.webView))
        shadowOf(web).setCanGoBack(true) // the pay page is behind it
        page.findViewById<View>(R.id.back_web).performClick()
        // The second back destroys the WebView and finishes without calling goBack on it, then
        // starts MyShopActivity as the bf_pay tag directs.
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertEquals(0, shadowOf(web).goBackInvocations)
        assertTrue(page.isFinishing)
        assertEquals(MyShopActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }
}
