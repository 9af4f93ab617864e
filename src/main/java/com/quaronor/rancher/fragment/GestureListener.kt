/*
 * Handles gestures for a GestureDetector by accepting every down event and declining every scroll.
 */
package com.quaronor.rancher.fragment

import android.view.GestureDetector
import android.view.MotionEvent

class GestureListener : GestureDetector.SimpleOnGestureListener() {
    /**
     * GestureDetector reports later gestures in a sequence only if onDown returns true.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }
}
