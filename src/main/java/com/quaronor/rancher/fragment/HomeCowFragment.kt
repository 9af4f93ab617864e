/*
 * Builds a row of tabs, one per HomeCowType in cow.list, and shows a FeedGroupFragment for the
 * selected type in a content container below. initView restores the last chosen tab from AppPrefs
 * by matching the stored bulls_type, shows its content, then adds one TextView per type whose id
 * is that type's bulls_type. selectedIndex is the shared state: it indexes both cow.list and the
 * tab row, since tabs are added in list order, and updateTabStyles and showContent both read it. A
 * tab click sets selectedIndex first, then saves the tab's id, restyles and swaps the content.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.HomeCow
import com.quaronor.rancher.bean.HomeCowType
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils

@SuppressLint("ValidFragment")
class HomeCowFragment(val cow: HomeCow) : BaseFragment(), View.OnClickListener {
    /**
     * The framework re-creates a fragment with no arguments (rotation, process restore). This one
     * holds no cow list, so it builds no tabs until the home page replaces it with its data.
     */
    constructor() : this(HomeCow(null, null, null, null))

    /**
     * Position of the chosen tab. It starts at 0 and changes only in initView's restore loop, a
     * tab click, selectTab or selectTabAndRefresh.
     */
    private var selectedIndex = 0
    private var tabViews = ArrayList<View>()
    private var cowTypes: ArrayList<HomeCowType> = arrayListOf()

    /**
     * Restyles each child of the given row. The child at selectedIndex gets weight 0.9, bold
     * app-colored text, a cursor drawable below and a position-specific background. The rest get
     * weight 1.05, plain gray text and no background or drawable. The loop range includes
     * childCount, where getChildAt returns null and the check skips it.
     */
    private fun updateTabStyles(layout: LinearLayout) {
        val linearRg = requireView().findViewById<LinearLayout>(R.id.home_cow_rg)
        for (j in 0..linearRg.childCount) {
            if (layout.getChildAt(j) != null) {
                val view = layout.getChildAt(j)
                if (selectedIndex == j) {
                    view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT).apply {
                        weight = 0.9f
                    }
                    val textView = view as TextView
                    textView.typeface = Typeface.DEFAULT_BOLD
                    view.apply {
                        setBackgroundResource(
                            when (selectedIndex) {
                                0 -> R.mipmap.home_cow_tab_left
                                layout.childCount - 1 -> R.mipmap.home_cow_tab_right
                                else -> R.mipmap.home_cow_tab_center
                            }
                        )
                    }
                    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.mipmap.home_cow_tab_cursor)
                    textView.setTextColor(ContextCompat.getColor(activity!!, R.color.app_color))
                } else {
                    view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT).apply {
                        weight = 1.05f
                    }
                    val textView = view as TextView
                    textView.typeface = Typeface.DEFAULT
                    textView.gravity = Gravity.CENTER
                    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                    view.setBackgroundResource(0)
                    textView.setTextColor(ContextCompat.getColor(activity!!, R.color.c666666))
                    textView.typeface = Typeface.DEFAULT
                }
            }
        }
    }

    /**
     * Adds a FeedGroupFragment for cow.list[selectedIndex] to ll_cow_content through the
     * activity's fragment manager when the container is empty. Otherwise it replaces the fragment
     * already there, so repeated calls leave one group shown.
     */
    private fun showContent(cow: HomeCow) {
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        val layout = requireView().findViewById<LinearLayout>(R.id.ll_cow_content)
        if (layout.childCount == 0) {
            transaction.add(R.id.ll_cow_content, FeedGroupFragment(cow.list!![selectedIndex].topPicture, cow.list!![selectedIndex].bulls_type, cow.list!![selectedIndex].data!!))
        } else {
            transaction.replace(R.id.ll_cow_content, FeedGroupFragment(cow.list!![selectedIndex].topPicture, cow.list!![selectedIndex].bulls_type, cow.list!![selectedIndex].data!!))
        }
        transaction.commit()
    }

    /**
     * A null list, or one that is not an ArrayList, throws here.
     */
    fun setTabViews(list: List<View>?) {
        tabViews = (list as ArrayList<View>?)!!
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_cow
    }

    override fun initView() {
        super.initView()
        if (cow.list != null && cow.list!!.size > 0) {
            val layout = requireView().findViewById<LinearLayout>(R.id.ll_no_eperience)
            layout.visibility = View.VISIBLE
            cowTypes = cow.list!!

            // 初始值 是-100，不存在的
            // 上次点击选中的home的第几个Tab
            var homeCowTabRecord = AppPrefs.getInstance().getInt(AppPrefs.keyHomeCowTabRecord, -100)
            var findSelectedPosition = false
            // With a stored record of 3 and types whose bulls_type values are 1, 3 and 5,
            // selectedIndex becomes 1. With the initial -100 nothing matches, so on the last
            // element the index falls back to 0.
            cow.list!!.forEachIndexed { index, homeCowType ->
                if (homeCowTabRecord == homeCowType.bulls_type) {
                    selectedIndex = index
                    findSelectedPosition = true
                } else if (!findSelectedPosition && index == cow.list!!.size - 1) {
                    // 如果没有找上次保存选中的，则默认选中第一个
                    selectedIndex = 0
                    homeCowTabRecord = cow.list!![0].bulls_type!!
                }
            }
            showContent(cow)
            if (cowTypes.size > 1) {
                val layout1 = requireView().findViewById<LinearLayout>(R.id.home_cow_rg)
                layout1.visibility = View.VISIBLE
            } else {
                val layout1 = requireView().findViewById<LinearLayout>(R.id.home_cow_rg)
                layout1.visibility = View.GONE
            }
            // Restyling after each add means backgrounds are correct once the last tab is in. With
            // selectedIndex 1 of three tabs, tab 1 is briefly last and gets the right background,
            // then the third add changes it to center.
            cowTypes.forEach {
                val textView = TextView(activity).apply {
                    id = it.bulls_type!!
                    setSingleLine()
                    gravity = Gravity.CENTER
                    text = it.title
                    textSize = AppUtils.spToPx(activity!!, 6f).toFloat()
                }
                requireView().findViewById<LinearLayout>(R.id.home_cow_rg).addView(textView)
                // 设置正常选中项状态
                updateTabStyles(requireView().findViewById(R.id.home_cow_rg)!!)
            }

            val linearRg = requireView().findViewById<LinearLayout>(R.id.home_cow_rg)
            // Each listener captures its own i, which equals the tab's position in cow.list.
            for (i in 0..linearRg.childCount) {
                requireView().findViewById<LinearLayout>(R.id.home_cow_rg).getChildAt(i)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // TODO 可以一并记录选中样式，简化代码来保证第一次进入页面的Tab选中状态
                        selectTab(i)
                        AppPrefs.getInstance().putInt(AppPrefs.keyHomeCowTabRecord, requireView().findViewById<LinearLayout>(R.id.home_cow_rg).getChildAt(i).id)
                        // 根据选中状态变更选中，此处如果限制不能点击已选中的，则不会执行
                        updateTabStyles(requireView().findViewById<LinearLayout>(R.id.home_cow_rg))
                        showContent(cow)
                    }
                })
            }
            // A listener, even an empty one, makes the row clickable, so taps on the row outside a
            // tab stop at the row.
            requireView().findViewById<LinearLayout>(R.id.home_cow_rg).setOnClickListener { }
        }
    }

    /**
     * Only moves selectedIndex. Styles and content stay as they are until updateTabStyles or
     * showContent runs.
     */
    fun selectTab(index: Int) {
        selectedIndex = index
    }

    /**
     * Restyles the tabs for the new index but leaves the content fragment unchanged, since
     * showContent is not called.
     */
    fun selectTabAndRefresh(index: Int) {
        selectedIndex = index
        // 根据选中状态变更选中，此处如果限制不能点击已选中的，则不会执行
        updateTabStyles(requireView().findViewById<LinearLayout>(R.id.home_cow_rg))
    }

    override fun onClick(view: View?) {

    }
}
