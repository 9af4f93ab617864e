/*
 * Starts the app, walks it to the home screen with StartApp.walkToHome, and checks that the bottom
 * tab bar lists four titles in order, each read from its child's bottom_tab_text view.
 */
package com.quaronor.rancher

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun launcherReachesHomeWithTheServersTabs() {
        val home = StartApp.walkToHome { _, _ -> }
        val tabs = home.findViewById<ViewGroup>(R.id.tab)
        val titles = (0 until tabs.childCount).map { tabs.getChildAt(it).findViewById<TextView>(R.id.bottom_tab_text).text.toString() }
        // the tabs that seed.json gives the backend stand-in's home data
        assertEquals(listOf("首页", "认养", "商城", "我的"), titles)
    }
}
