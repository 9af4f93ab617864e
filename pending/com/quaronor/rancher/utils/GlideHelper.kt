package com.quaronor.rancher.utils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy

class GlideHelper {

    companion object {
        fun loadResourceImage(context: Context?, view: ImageView?, resId: Int) {
            com.bumptech.glide.g.c(context).a(resId).a(view)
        }


        fun loadImage(context: Context?, view: ImageView?, s: String?) {
            if (null == context || null == view) {
                return
            }

            var url = s
            val isEmpty = TextUtils.isEmpty(url)
            if (!isEmpty) {
                val isHttp = url!!.startsWith("http")
            }

            val isNull = null == url || url.isEmpty()

            if (!isNull && url!!.isNotEmpty()) {
                val activity = context as? Activity
                com.bumptech.glide.g.c(activity ?: context).a(url).d().a(view)
            }

        }


        fun loadFragmentImage(host: android.support.v4.app.e?, view: ImageView?, s: String?) {
            if (null == host || null == view) {
                return
            }

            var url = s
            val isEmpty = TextUtils.isEmpty(url)
            if (!isEmpty) {
                val isHttp = url!!.startsWith("http")
            }

            val isNull = null == url || url.isEmpty()

            if (!isNull && url!!.isNotEmpty()) {
                com.bumptech.glide.g.a(host).a(url).d().a(view)
            }

        }


        fun loadImageNoCache(context: Context?, view: ImageView?, url: String) {
            com.bumptech.glide.g.c(context).a(url).a(true)
                    .a(DiskCacheStrategy.NONE)
                    .d()
                    .a(view)
        }
    }


}
