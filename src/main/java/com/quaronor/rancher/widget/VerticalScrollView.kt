/*
 * A NestedScrollView that never intercepts touch events, so every gesture is passed to its child
 * views.
 */
package com.quaronor.rancher.widget

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.view.MotionEvent

class VerticalScrollView(context: Context, attrs: AttributeSet) : NestedScrollView(context, attrs) {
    // 这里重写onInterceptTouchEvent(MotionEvent ev)方法，返回false则不拦截任何事件，从而将touch事件中转给其子视图处理。
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
