/*
 * Supplies a rounded-rectangle outline sized to the view.
 */
package com.quaronor.rancher.widget

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Gives a view a rounded-rectangle outline of the given corner radius (pixels) over its whole
 * size; with setClipToOutline(true) the view is clipped to it.
 */
class RoundedOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // The size is read when the outline is built, so the outline matches the view's bounds at
        // that time.
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
