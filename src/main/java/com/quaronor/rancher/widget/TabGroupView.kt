/*
 * Builds a row of equally weighted bottom tabs from a TabAdapter and marks the selected tab by its
 * text colour and icon. setAdapter adds one child per adapter position and wires each child's
 * click to the listener from setOnItemClickListener, passing that child's index. selectTab expects
 * its tabs list to line up index by index with those children. It first greys every tab with
 * c999999 and its pathGray icon, then gives the chosen child app_color and its path icon.
 * currentPosition is the state behind currPosition and selectPosition, and changing it never fires
 * the click listener.
 */
package com.quaronor.rancher.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.Tabicons
import com.quaronor.rancher.utils.GlideHelper
import android.view.ViewGroup

/**
 *  底部tab 类
 */
class TabGroupView : LinearLayout {

    private var onItemClickListener: ((index: Int) -> Unit)? = null //点击事件

    private var currentPosition: Int = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )


    /**
     * tabs must not be longer than the number of children and position must be a valid index,
     * because getChildAt returns null past the end. The Activity cast on the context also needs
     * the view to have been created with an Activity.
     */
    fun selectTab(position: Int, tabs: ArrayList<Tabicons>) {
        //遍历tablist  把所有选中装态清空
        styleTabs(tabs)
        currentPosition = position
        getChildAt(position).findViewById<View>(R.id.bottom_tab_text)?.isSelected = true
        getChildAt(position).findViewById<TextView>(R.id.bottom_tab_text)?.setTextColor(context.resources.getColor(R.color.app_color))
        val iconView = getChildAt(position).findViewById<ImageView>(R.id.bottom_tab_icon)
        tabs[position].path?.let { GlideHelper.loadImage(context as Activity, iconView, it) }

    }

    private fun styleTabs(tabs: ArrayList<Tabicons>) {
        tabs.forEachIndexed { index, tab ->
            getChildAt(index).findViewById<TextView>(R.id.bottom_tab_text)
                ?.setTextColor(context.resources.getColor(R.color.c999999))
            val view = getChildAt(index).findViewById<View>(R.id.bottom_tab_icon)
            tab.pathGray?.let { GlideHelper.loadImage(context, view as ImageView, it) }

        }
    }

    /**
     * 设置当前选中项
     */
    var currPosition: Int
        get() = currentPosition
        set(value) {
            this.currentPosition = value
        }

    /**
     * 获取当前选中项
     */
    val selectPosition: Int
        get() = currentPosition

    /**
     * 选项卡适配器
     */
    interface TabAdapter {

        /**
         * 获得选项卡的数量
         */
        val count: Int

        /**
         * 获得根据位置设置视图
         * @param position 位置
         * @return 视图
         */
        fun getView(position: Int, parentView: ViewGroup): View

    }

    fun setAdapter(adapter: TabGroupView.TabAdapter?) {
        // A null adapter or one with no items adds nothing. Views from earlier calls are not
        // removed.
        if (adapter == null || adapter.count <= 0) return
        val size = adapter.count
        for (i in 0 until size) {
            val view = adapter.getView(i, this)
            // Zero width with weight 1 splits the row equally, so four tabs each get a quarter of
            // the width.
            val lp = LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            lp.weight = 1.0f
            lp.gravity = Gravity.CENTER
            addView(view, lp)
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Each iteration captures its own i, so every child reports its own position.
                    onItemClickListener?.invoke(i)
                }
            })
        }

    }

    fun setOnItemClickListener(listener: Function1<Int, Unit>) {
        this.onItemClickListener = listener
    }
}
