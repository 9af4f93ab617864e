/*
 * Makes a ViewPager size its height to its content when the parent leaves the height open.
 */
package com.quaronor.rancher.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/**
 * A ViewPager that can sit among other views in a scrolling page: with a wrap_content height it
 * takes the height of its tallest page instead of none.
 */
class MixViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass lets ViewPager add its current pages, which are then measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With an EXACTLY height the parent's size stands and nothing more is done.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY) {
            var height = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // Each page is measured with unbounded height to get its natural height; pages of
                // 200 and 350 px give 350. Only pages the pager currently holds as children count.
                child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                height = Math.max(height, child.measuredHeight)
            }
            // The second pass fixes the pager at that height, so every page is laid out at the
            // tallest one's height.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        }
    }
}
