/*
 * Drives the large-picture viewer in Robolectric. Each test builds LargePicActivity from an
 * intent, then checks the page label, the current page and which picture address finally loaded
 * its image. The intent is either captured from the detail page's carousel tap or built by hand
 * with a banner list, a plain address list or an empty list. Addresses come from the shared test
 * server's base URL, so the images really load, and every test starts with TestHost.fresh().
 */
package com.quaronor.rancher

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.quaronor.rancher.TestHost.server
import com.quaronor.rancher.TestHost.waitFor
import com.quaronor.rancher.activity.ClaimDetailActivity
import com.quaronor.rancher.activity.LargePicActivity
import com.quaronor.rancher.bean.Banners
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** LargePicActivity: the pictures it is given, one PictureSlideFragment each, starting at the tapped one. */
@RunWith(RobolectricTestRunner::class)
class PictureJobsTest {

    /**
     * Re-targets the intent at LargePicActivity before building it, so a captured intent and a
     * bare Intent() both work. setup() takes the activity through create, start and resume before
     * returning it.
     */
    private fun viewer(intent: Intent): LargePicActivity =
        Robolectric.buildActivity(LargePicActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), LargePicActivity::class.java)).setup().get()

    /**
     * Reads the page counter, such as 3/3, as plain text so it compares with a String.
     */
    private fun LargePicActivity.label() = findViewById<TextView>(R.id.tv_amount).text.toString()

    /** The shown page's picture address, once its image is in (null if it never comes). */
    private fun LargePicActivity.shownPicture(): String? {
        // single() demands exactly one fragment that is visible to the user and carries a url
        // argument, so the test fails loudly if no page, or several pages, claim to be current.
        val page = supportFragmentManager.fragments.single { it.userVisibleHint && it.arguments?.containsKey("url") == true }
        // Gives the image load a bounded wait; the result is ignored because the next line checks
        // the drawable again.
        waitFor(3) { page.view!!.findViewById<ImageView>(R.id.iv_main_pic).drawable != null }
        // Returns the address only if an image actually arrived, so a picture that never loads
        // reads as null rather than as a url.
        return page.arguments!!.getString("url").takeIf { page.view!!.findViewById<ImageView>(R.id.iv_main_pic).drawable != null }
    }

    /**
     * Prefixes each name with the server's base URL, so img/a.png becomes an address the viewer
     * fetches from the test server.
     */
    private fun urls(vararg names: String) = names.map { server.baseUrl() + it }

    @Test
    fun tappingTheProjectsPictureOpensItLarge() {
        TestHost.fresh()
        // Project 1's detail page counts as ready once its carousel counter reads 1/1, meaning its
        // single picture is bound before it is tapped.
        val detail = Robolectric.buildActivity(ClaimDetailActivity::class.java, Intent().putExtra("projectId", 1)).setup().get()
        assertTrue(waitFor { detail.findViewById<TextView>(R.id.banner_amount_cow).text == "1/1" })
        // The banner container's first child is cast to the ViewPager, and its first page is
        // clicked like a user tap.
        val carousel = detail.findViewById<ViewGroup>(R.id.banner_detail_cow).getChildAt(0) as ViewPager
        carousel.getChildAt(0).performClick()

        var intent: Intent? = null
        // Drains recorded starts until one targets LargePicActivity. The !! throws if the queue
        // empties first, so the loop cannot spin forever.
        while (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity!!.takeIf { it.component?.className == LargePicActivity::class.java.name }
        // Robolectric only records the start, so the captured intent is turned into a real
        // activity here.
        val pics = viewer(intent)
        assertEquals("1/1", pics.label())
        assertEquals(server.baseUrl() + "img/cow1.png", pics.shownPicture())
        pics.findViewById<View>(R.id.iv_finish).performClick()
        assertTrue(pics.isFinishing)
    }

    @Test
    fun theViewerStartsAtTheTappedPictureAndPagesThroughAll() {
        TestHost.fresh()
        val all = urls("img/big1.png", "img/big2.png", "img/big3.png")
        // Three banners carrying the address in their third field, opened at position 2, which is
        // the zero-based index of the third picture.
        val pics = viewer(Intent().putExtra("data", ArrayList(all.map { Banners("", "", it) })).putExtra("position", 2))
        val pager = pics.findViewById<ViewPager>(R.id.largePic_banner)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(2, pager.currentItem)
        // Page index 2 shows as the one-based label 3/3.
        assertEquals("3/3", pics.label())
        assertEquals(all[2], pics.shownPicture())

        pager.setCurrentItem(0, false)
        // The condition is never true, so the call simply waits out its bound, giving the page
        // change and image load time before reading.
        waitFor(1) { false }
        assertEquals("1/3", pics.label())
        assertEquals(all[0], pics.shownPicture())
    }

    @Test
    fun plainAddressesStartAtTheFirstAndAnEmptyListShowsNoPages() {
        TestHost.fresh()
        val all = urls("img/a.png", "img/b.png")
        // Plain strings under array, with no position given, start on page one, giving 1/2.
        val pics = viewer(Intent().putExtra("array", ArrayList(all)))
        assertEquals("1/2", pics.label())
        assertEquals(all[0], pics.shownPicture())

        val none = viewer(Intent().putExtra("data", ArrayList<Banners>()))
        // An empty banner list leaves the pager with no adapter at all, not an adapter whose count
        // is zero.
        assertNull(none.findViewById<ViewPager>(R.id.largePic_banner).adapter)
    }
}
