/*
 * Robolectric tests that drive real activities against TestHost's server and poll with waitFor
 * until asynchronous replies land. The about test checks the server's contact text, the intro
 * link's token-bearing URL and the permission-gated call prompt. The failure test checks for the
 * empty toast. The update test walks to home with an old version name, then follows the download
 * from the request to the installer intent.
 */
package com.quaronor.rancher

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.AboutActivity
import com.quaronor.rancher.activity.WebviewActivity
import org.junit.Assert.assertEquals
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
import unnamed.UpdateDialog
import java.io.File

/** About (AboutActivity) and the update notice (UpdateDialog from the home data, ApkDownloader). */
@RunWith(RobolectricTestRunner::class)
class AboutJobsTest {

    /**
     * Read on each use, so it returns the application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aboutShowsTheServersContactsAndItsLinksOpen() {
        TestHost.fresh()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val tel = about.findViewById<TextView>(R.id.tv_lable_tel_value)
        // The number arrives from the server asynchronously, so it is polled rather than read
        // once.
        assertTrue(waitFor { tel.text == "400-000-0000" })
        assertEquals("服务时间09:00-18:00", about.findViewById<TextView>(R.id.tv_lable_time).text.toString())
        val rv = about.findViewById<RecyclerView>(R.id.rv_list)
        // Measuring and laying out the list at phone size creates the view holders that
        // findViewHolderForAdapterPosition looks up; without a layout it would find none.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 1920)
        val intro = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("平台介绍", intro.findViewById<TextView>(R.id.tv_title).text.toString())
        intro.performClick()
        val web = shadowOf(about).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, web.component!!.className)
        // Only the prefix is compared, because the token value is not fixed by this test.
        assertTrue(web.getStringExtra(WebviewActivity.urlKey)!!.startsWith(server.baseUrl() + "page/intro.html?token="))
        // the phone number asks before calling, once the permission is held
        tel.performClick()
        // Without CALL_PHONE granted, a tap shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        tel.performClick()
        assertEquals("确认拨打？", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.content).text.toString())
    }

    @Test
    fun aboutThatFailsWithoutAMessageShowsAnEmptyToast() {
        TestHost.fresh()
        // A failure with no message still produces a toast, and its text is empty.
        server.failNext("aboutus", "0")
        Robolectric.buildActivity(AboutActivity::class.java).setup()
        assertTrue(waitFor { ShadowToast.showedToast("") })
    }

    @Test
    fun updateNoticeDownloadsTheApkAndHandsItToTheInstaller() {
        // an app older than the server's minimum version gets the notice with the home data
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.0.0"
        // The step callback is ignored; only the home activity is kept, so its started activities
        // can be read later.
        val home = StartApp.walkToHome { _, _ -> }
        assertTrue(waitFor { ShadowDialog.getLatestDialog() is UpdateDialog })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("v1.0.0", dialog.findViewById<TextView>(R.id.tv_version).text.toString())
        assertEquals("新版本 1.0.0", dialog.findViewById<TextView>(R.id.tv_version_content).text.toString().trim())
        dialog.findViewById<View>(R.id.bt_version_start).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ll_version_progress).visibility)

        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        // Download ids are not fixed, so the test takes the first of ids 0 to 9 that holds a
        // request.
        val id = (0L..9L).first { downloads.getRequest(it) != null }
        val request = shadowOf(downloads.getRequest(id))
        assertEquals(server.baseUrl() + "page/download.html", request.uri.toString())
        // the completion receiver and the progress observer listen while it runs, and no longer after it
        fun listening() = shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) } to
            shadowOf(app.contentResolver).getContentObservers(Uri.parse("content://downloads/my_downloads")).isNotEmpty()
        // The pair checks both listeners at once: true to true means the receiver and the observer
        // are both registered.
        assertEquals(true to true, listening())
        // the system's download manager reports the download complete
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // A wait whose condition never holds, used only to let pending work run before the next
        // check.
        waitFor(1) { false }
        assertEquals(false to false, listening())
        // Skips other started activities until the first ACTION_VIEW, which is the installer
        // launch.
        val install = generateSequence { shadowOf(home).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // The APK MIME type makes the intent a package install request.
        assertEquals("application/vnd.android.package-archive", install.type)
        // the file the download manager was told to write, through the app's FileProvider
        assertEquals(FileProvider.getUriForFile(app, "com.quaronor.rancher.fileprovider", File(request.destination.path!!)), install.data)
    }

}
