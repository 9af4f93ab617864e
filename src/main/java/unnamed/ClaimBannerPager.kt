/*
 * Builds the bull pages for a ViewPager in one pass. setupBanner inflates one page per bull, fills
 * it from that bull's fields, collects the views and hands them to ViewPagerAdapter2. Every page
 * is built up front and kept as a view. Calling setupBanner again replaces the adapter with fresh
 * pages. No state is kept between calls.
 */
package unnamed

import android.app.Activity
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.adapter.ViewPagerAdapter2
import com.quaronor.rancher.bean.BullsIVOList
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GlideHelper

/**
 * The project detail's pager of its bulls: one page per entry of bullsIVOList, with the bull's
 * picture, its sex mark, its properties and its safety (insurance) and GPS pictures; tapping one of
 * those two opens its page. A group project (type 3) shows its policy once, above the pager, so its
 * pages leave the safety picture out. With no bulls the pager is hidden.
 */
class ClaimBannerPager {

    fun setupBanner(activity: Activity, viewPager: ViewPager, bullsIVOList: ArrayList<BullsIVOList>?, projectType: Int) {
        if (bullsIVOList == null || bullsIVOList.isEmpty()) {
            // GONE also removes the pager from layout, so no empty space remains.
            viewPager.visibility = View.GONE
            return
        }
        val views = ArrayList<View>()
        for ((index, bull) in bullsIVOList.withIndex()) {
            val view = View.inflate(activity, R.layout.item_claim_banner_page, null)
            GlideHelper.loadImage(activity, view.findViewById<ImageView>(R.id.iv_bull_picture), bull.littlePicture?.pictureUrl)
            GlideHelper.loadImage(activity, view.findViewById<ImageView>(R.id.iv_bull_sex), bull.sexImg)
            // Pages are numbered from 1 for the user: "1/3".
            view.findViewById<TextView>(R.id.tv_bull_index).text = "${index + 1}/${bullsIVOList.size}"

            val properties = view.findViewById<LinearLayout>(R.id.ll_bull_properties)
            // One text row per property, in the collection's order, as key and value joined by a
            // full-width colon. A null value shows only the key and colon.
            bull.propertys?.forEach {
                val row = TextView(activity)
                row.text = it.key + "：" + (it.value ?: "")
                properties.addView(row)
            }

            val safe = view.findViewById<LinearLayout>(R.id.ll_bull_safe)
            // Only type 3 hides the row; every other value, including an unknown one, shows it.
            if (projectType == 3) {
                safe.visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.tv_bull_safe).text = bull.safeButton
                GlideHelper.loadImage(activity, view.findViewById<ImageView>(R.id.iv_bull_safe), bull.safeImg)
                // Each click listener closes over its own bull, so each page opens its own
                // safePath.
                safe.setOnClickListener { AppUtils.openWebview(activity, bull.safePath, "", "") }
            }
            // The GPS row is filled on every page, whatever the project type.
            view.findViewById<TextView>(R.id.tv_bull_gps).text = bull.gpsButton
            GlideHelper.loadImage(activity, view.findViewById<ImageView>(R.id.iv_bull_gps), bull.gpsImg)
            view.findViewById<LinearLayout>(R.id.ll_bull_gps).setOnClickListener {
                AppUtils.openWebview(activity, bull.gpsPath, "", "")
            }
            views.add(view)
        }
        // VISIBLE undoes an earlier GONE when the same pager is set up again with bulls.
        viewPager.visibility = View.VISIBLE
        viewPager.adapter = ViewPagerAdapter2(views)
    }
}
