/*
 * Pages a fixed list of prebuilt views, where each page object is the view itself, added to and
 * removed from the container as the pager needs.
 */
package com.quaronor.rancher.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter2 extends PagerAdapter {
    private List views;

    public ViewPagerAdapter2(List views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    //确定ViewPager要显示的组件;
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {


        // Every list element must be a View; returning that same object keeps the identity check
        // in isViewFromObject true.
        container.addView((View) views.get(position));
        return views.get(position);
    }

    //把指定的内容或组件移除,不一定要求是真的移除,只要确保最终在屏幕上看不到这个组件即可
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    //判断view是否为对应obj
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }
}
