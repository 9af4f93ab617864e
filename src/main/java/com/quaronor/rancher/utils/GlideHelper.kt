/*
 * Wraps Glide image loading into ImageViews. loadImage and loadFragmentImage return quietly on a
 * null context, host or view, load nothing for a null or empty url, and otherwise center-crop the
 * image. loadResourceImage and loadImageNoCache pass their arguments on unchecked.
 * loadImageNoCache also skips both the memory and disk cache, so each call fetches again.
 */
package com.quaronor.rancher.utils

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy

class GlideHelper {

    companion object {
        fun loadResourceImage(context: Context?, view: ImageView?, resId: Int) {
            com.bumptech.glide.Glide.with(context).load(resId).into(view)
        }


        fun loadImage(context: Context?, view: ImageView?, url: String?) {
            if (null == context || null == view) {
                return
            }

            val isNull = null == url || url.isEmpty()

            if (!isNull && url!!.isNotEmpty()) {
                // An Activity selects Glide's activity overload, which ties the request to that
                // activity's lifecycle; any other context is used as given.
                val activity = context as? Activity
                com.bumptech.glide.Glide.with(activity ?: context).load(url).centerCrop().into(view)
            }

        }


        fun loadFragmentImage(host: android.support.v4.app.FragmentActivity?, view: ImageView?, url: String?) {
            if (null == host || null == view) {
                return
            }

            val isNull = null == url || url.isEmpty()

            if (!isNull && url!!.isNotEmpty()) {
                com.bumptech.glide.Glide.with(host).load(url).centerCrop().into(view)
            }

        }


        fun loadImageNoCache(context: Context?, view: ImageView?, url: String) {
            com.bumptech.glide.Glide.with(context).load(url).skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .into(view)
        }
    }


}
