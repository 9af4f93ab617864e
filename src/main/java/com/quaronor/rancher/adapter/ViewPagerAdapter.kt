/*
 * Shows a fixed list of prepared views as ViewPager pages, using each view itself as its page's
 * key object.
 */
package com.quaronor.rancher.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

class ViewPagerAdapter(//视图列表
        private val views: List<View>) : PagerAdapter() {

    //销毁position位置的界面
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(views[position])
    }

    //判断是否由对象生成界面
    override fun isViewFromObject(view: View, object1: Any): Boolean {
        return view === object1
    }

    //初始化position位置的界面
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Returning the view lets isViewFromObject match by identity and destroyItem remove the
        // same view. A view can have only one parent, so each list entry must be a distinct view.
        container.addView(views[position])
        return views[position]
    }

    //获得当前界面数
    override fun getCount(): Int {
        return views.size
    }

}
