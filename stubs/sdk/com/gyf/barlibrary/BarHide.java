// Stand-in for ImmersionBar's BarHide (not served here): which system bars ImmersionBar.hideBar hides.
package com.gyf.barlibrary;

public enum BarHide {
    /** Hides both the status bar and the navigation bar. */
    FLAG_HIDE_BAR
}
