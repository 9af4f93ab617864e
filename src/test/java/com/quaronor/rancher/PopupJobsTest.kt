/*
 * Checks interstitial ads end to end against the test server. StartActivity fetches the ads into
 * AppPrefs under keyInterstitialBean, and HomeActivity shows the ad for its page as a PopupWindow.
 * Tapping the ad opens its project and reports the click; closing it does neither.
 * startFetchesTheAd clears the stored ads and fetches them again, so its result shows whether the
 * server still offers the index ad, which is how a recorded click becomes visible. Order matters:
 * fetch, then open home, then act on the popup.
 */
package com.quaronor.rancher

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.signUp
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.ClaimDetailActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.StartActivity
import com.quaronor.rancher.utils.AppPrefs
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
import org.robolectric.shadows.ShadowToast

/** Interstitial ads: fetched at the start, shown by the page whose key has one, a tap reported to the server. */
@RunWith(RobolectricTestRunner::class)
class PopupJobsTest {

    /**
     * Robolectric keeps the most recently shown PopupWindow, so this returns the last ad popup
     * whether or not it still shows.
     */
    private fun latestPopup(): PopupWindow? = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    /**
     * Drains every recorded start and keeps the first one aimed at type, leaving the queue empty
     * for later checks; it returns null when none matched.
     */
    private fun started(type: Class<*>): Intent? {
        var found: Intent? = null
        while (true) {
            val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return found
            if (found == null && i.component?.className == type.name) found = i
        }
    }

    /** Launches the app's start, which fetches the ads; returns whether the server still offered the index page's ad. */
    private fun startFetchesTheAd(): Boolean {
        waitFor(2) { false } // the screens already open finish their own ad requests first
        // Clearing the stored ads first lets the next wait tell a fresh fetch apart from old data.
        AppPrefs.getInstance().putString(AppPrefs.keyInterstitialBean, "")
        Robolectric.buildActivity(StartActivity::class.java).setup()
        // check throws IllegalStateException if nothing gets stored, which separates a setup
        // failure from the assertion under test.
        check(waitFor { AppPrefs.getInstance().getString(AppPrefs.keyInterstitialBean).isNotEmpty() })
        return AppPrefs.getInstance().getString(AppPrefs.keyInterstitialBean).contains("img/ad_index.png")
    }

    /** Home, on [tab] when given; returns the ad's view once its picture is in and the close button shows, or null. */
    private fun homeAd(tab: String? = null): View? {
        // home_tag is only added when a tab is given, so a call without one opens home on its
        // default page.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent().apply { tab?.let { putExtra("home_tag", it) } }).setup().get()
        // Waits until the tab bar has children, meaning home has built its pages, before looking
        // for a popup.
        check(waitFor { home.findViewById<ViewGroup>(R.id.tab).childCount > 0 })
        // No popup within the bound means this page has no ad, reported as null.
        if (!waitFor(3) { latestPopup()?.isShowing == true }) return null
        val ad = latestPopup()!!.contentView
        // The close button becoming visible marks the ad as fully ready, so tests click only a
        // complete ad.
        check(waitFor { ad.findViewById<View>(R.id.iv_cancel).visibility == View.VISIBLE })
        return ad
    }

    @Test
    fun theIndexPagesAdOpensItsTargetAndIsReportedSoItIsNotOfferedAgain() {
        TestHost.fresh()
        signUp("13912000101")
        assertTrue(startFetchesTheAd())
        val ad = homeAd()!!
        assertEquals(View.VISIBLE, ad.findViewById<View>(R.id.pop_award_img).visibility)

        ad.findViewById<View>(R.id.pop_award_img).performClick()
        // The tap dismisses the popup at once, and the ClaimDetailActivity it starts carries a
        // maps extra holding projectId 1.
        assertFalse(latestPopup()!!.isShowing)
        assertEquals(hashMapOf("projectId" to "1"), started(ClaimDetailActivity::class.java)!!.getSerializableExtra("maps"))
        // Pauses so the click report reaches the server before the refetch asks again.
        waitFor(2) { false }
        assertFalse("the server took the click", startFetchesTheAd())
    }

    @Test
    fun aPageWithoutAnAdShowsNoneAndClosingTheAdReportsNothing() {
        TestHost.fresh()
        assertTrue(startFetchesTheAd())
        // The bulls tab has no ad, so homeAd returns null.
        assertNull(homeAd("bulls"))

        assertTrue(startFetchesTheAd())
        val ad = homeAd()!!
        ad.findViewById<View>(R.id.iv_cancel).performClick()
        assertFalse(latestPopup()!!.isShowing)
        // Closing starts no detail page, and the refetch below still offers the ad, so no click
        // was reported.
        assertNull(started(ClaimDetailActivity::class.java))
        assertTrue(startFetchesTheAd())
    }

    @Test
    fun aClickTheServerCannotTakeIsToastedAndTheAdStays() {
        TestHost.fresh()
        assertTrue(startFetchesTheAd())
        val ad = homeAd()!!
        // The port is kept so the server returns on the same address the app already uses.
        val port = server.port()
        server.stop()
        try {
            ad.findViewById<View>(R.id.pop_award_img).performClick()
            // The failed report must surface as a toast that names the host it tried.
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.contains("127.0.0.1") == true })
        } finally {
            // Restarting in finally keeps later tests working even when the assertion fails.
            server.start(port)
        }
        // The ad is still offered because the click never reached the server.
        assertTrue(startFetchesTheAd())
    }
}
