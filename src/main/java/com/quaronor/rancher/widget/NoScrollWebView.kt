/*
 * A WebView that measures itself against an effectively unbounded height, so it grows to the full
 * height of its content instead of scrolling inside a fixed box.
 */
package com.quaronor.rancher.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView

class NoScrollWebView : WebView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    @SuppressLint("NewApi")
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //重新计算高度
        val expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST)
        // A MeasureSpec keeps its mode in the top two bits, so shifting MAX_VALUE right by 2 gives
        // the largest size that fits. AT_MOST then lets the content height win up to that size.
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
