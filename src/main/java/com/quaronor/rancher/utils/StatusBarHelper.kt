/*
 * Styles the system bars in two ways. setupStatusBar configures ImmersionBar for the activity in
 * one builder chain that init() applies, including soft-keyboard handling that resizes the window.
 * setStatusBarColor sets the window's status bar color directly to c999999 on Android M and later,
 * and leaves older versions unchanged.
 */
package com.quaronor.rancher.utils

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import com.quaronor.rancher.R
import com.gyf.barlibrary.BarHide

object StatusBarHelper {

    /**
     * Accepts keyboard show and hide callbacks and does nothing with them.
     */
    object EmptyKeyboardListener : com.gyf.barlibrary.OnKeyboardListener {
        override fun onKeyboardChange(flag: Boolean, value: Int) {
        }
    }

    fun setupStatusBar(context: Activity) {
        // Settings are recorded in call order and applied by init(), so init() must stay last;
        // SOFT_INPUT_ADJUST_RESIZE makes the window shrink when the keyboard opens.
        com.gyf.barlibrary.ImmersionBar.with(context)
                .transparentStatusBar()
                .transparentNavigationBar()
                .transparentBar()
                .statusBarColor(R.color.colorPrimary)
                .navigationBarColor(R.color.colorPrimary)
                .barColor(R.color.color_FF1A1A)
                .statusBarAlpha(0.3f)
                .navigationBarAlpha(0.4f)
                .barAlpha(0.3f)
                .statusBarDarkFont(true)
                .flymeOSStatusBarFontColor(R.color.color_fff)
                .fullScreen(true)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .fitsSystemWindows(true)
                .supportActionBar(true)
                .removeSupportAllView()
                .addTag("tag")
                .getTag("tag")
                .reset()
                .keyboardEnable(true)
                .setOnKeyboardListener(EmptyKeyboardListener)
                .keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                .init()
    }


    fun setStatusBarColor(context: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = context.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) //取消设置透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏
            window.statusBarColor = context.resources.getColor(R.color.c999999)
        }
    }

}
