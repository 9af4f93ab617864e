// Stand-in for FlycoTabLayout's OnTabSelectListener (not served here): told when a tab of a
// SlidingTabLayout is clicked, whether it is a new tab or the one already selected.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
