package com.quaronor.rancher.utils

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import com.quaronor.rancher.R
import com.gyf.barlibrary.BarHide

object StatusBarHelper {

    object EmptyNavListener : com.gyf.barlibrary.g {
        override fun a(flag: Boolean, value: Int) {
        }
    }

    fun setupStatusBar(context: Activity) {
        com.gyf.barlibrary.d.a(context)
                .a()
                .b()
                .c()
                .a(R.color.colorPrimary)
                .c(R.color.colorPrimary)
                .e(R.color.color_FF1A1A)
                .a(0.3f)
                .b(0.4f)
                .c(0.3f)
                .b(true)
                .g(R.color.color_fff)
                .a(true)
                .a(BarHide.FLAG_HIDE_BAR)
                .c(true)
                .d(true)
                .d()
                .a("tag")
                .b("tag")
                .e()
                .e(true)
                .a(EmptyNavListener)
                .h(android.os.Build.VERSION_CODES.JELLY_BEAN)
                .f()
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
