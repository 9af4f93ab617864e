/*
 * Builds a swipe-open menu row on HorizontalScrollView's own scrolling. onLayout finds the menu
 * width, touch events report activity to the listener, and on release settle snaps the row fully
 * open or closed. The listener receives this row on every down or move, and again once it snaps
 * open. It can later close the row with closeMenu. menuWidth is the state shared by onLayout and
 * settle.
 */
package com.quaronor.rancher.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView

/**
 * Swipe-to-delete row: a horizontal scroll view whose single child holds the row content followed
 * by the delete button. Dragging left past half the button's width opens the menu, anything less
 * springs back. Touching a row tells the listener first, so it can close a menu open in another
 * row; an opened row is handed to the listener through setSlidingView.
 */
class SlidingButtonView : HorizontalScrollView {

    private var listener: SlidingButtonListener? = null
    private var menuWidth = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        // With no scroll bar or over-scroll glow, the row looks like a plain list item.
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    fun setSlidingButtonListener(listener: SlidingButtonListener) {
        this.listener = listener
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) {
            // The menu is the last view of the content row; a (re)laid-out row starts closed.
            val row = getChildAt(0) as? ViewGroup
            // A missing or empty row gives 0, which settle treats as having no menu.
            menuWidth = if (row != null && row.childCount > 0) row.getChildAt(row.childCount - 1).width else 0
            scrollTo(0, 0)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            // The report comes before the scroll view handles the event, and the row still scrolls
            // with the finger.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> listener?.onOtherSlidingButtonOpened(this)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Returning true without passing up or cancel on keeps HorizontalScrollView's
                // fling from moving the row after the snap.
                settle()
                return true
            }
        }
        return super.onTouchEvent(ev)
    }

    private fun settle() {
        // Half the menu width decides. With a 200 px menu, a scroll of 100 opens it and 99 closes
        // it.
        if (menuWidth > 0 && scrollX >= menuWidth / 2) {
            smoothScrollTo(menuWidth, 0)
            // The listener is told only when a menu opens, not when it closes.
            listener?.setSlidingView(this)
        } else {
            smoothScrollTo(0, 0)
        }
    }

    fun closeMenu() {
        // Closing does not tell the listener.
        smoothScrollTo(0, 0)
    }

    interface SlidingButtonListener {
        /** The row whose menu has just opened. */
        fun setSlidingView(view: View)

        /** A row is being touched: a menu open in another row should close. */
        fun onOtherSlidingButtonOpened(slidingButtonView: SlidingButtonView)
    }
}
