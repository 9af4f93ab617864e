/*
 * Builds a full-screen PopupWindow that shows either a passed GlideDrawable or one Glide loads
 * from picPath, falling back to a default image when the load fails. createPopup inflates the view
 * and wires the clicks. bindImage fills the image and, on API 23 and higher, runs a two-stage
 * entry animation. The animationPlayed flag ties them together: image taps count only while it is
 * true. The cancel button dismisses without notifying, while an accepted image tap notifies
 * ImageClickListener and then dismisses.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator
import android.widget.PopupWindow
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.quaronor.rancher.R
import kotlinx.android.synthetic.main.dialog_adver_layout.view.*

class AdvertPopup(private val context: Context?, private val picPath:String,private val image: GlideDrawable?,private val listener: ImageClickListener){
    // One instance reused by every createPopup call, which replaces its content view.
    private val popupWindow: PopupWindow = PopupWindow()
    private var animationPlayed=false
    interface ImageClickListener{
        fun onImageClick()
    }
    // A null drawable shows the default image and the cancel button at once. Otherwise the image
    // becomes visible and, on API 23 and higher, the first animation is attached. Its listener
    // hides cancel when the animation starts; when it ends, the listener swaps in the second,
    // bouncing animation and reveals cancel.
    fun bindImage(v: View, drawable: GlideDrawable?) {

        if (drawable == null) {
            v.pop_award_img.setImageDrawable(context!!.resources.getDrawable(R.mipmap.default_f))
        } else {
            v.pop_award_img.setImageDrawable(drawable)
            v.pop_award_img.visibility=View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If either animation resource fails to load, the catch opens the click gate and
                // shows cancel so the popup can still be closed.
                try {
                    val loadAnimations: Animation = AnimationUtils.loadAnimation(context, R.anim.bottom2top)
                    val loadAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.bottom2top2)
                    loadAnimations.setAnimationListener(object: Animation.AnimationListener{
                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            v.ll_award_img.clearAnimation()
                            loadAnimation.fillAfter = true
                            loadAnimation.interpolator=BounceInterpolator()
                            v.ll_award_img.animation =loadAnimation
                            animationPlayed=true
                            v.iv_cancel.visibility=View.VISIBLE
                        }

                        override fun onAnimationStart(animation: Animation?) {
                            animationPlayed=false
                            v.iv_cancel.visibility=View.GONE
                        }
                    })
                    // 设置动画的插值器
                    loadAnimations.fillAfter = true
                    loadAnimations.interpolator = BounceInterpolator()
                    loadAnimations.interpolator = LinearInterpolator()
                    v.ll_award_img.animation=loadAnimations// 开始动画
                    // Taps are accepted from here until onAnimationStart sets the flag back to
                    // false.
                    animationPlayed=true
                    // Returning skips the lines below, which would show cancel before the
                    // animation ends.
                    return
                } catch (e: Exception) {
                    e.printStackTrace()
                    animationPlayed=true
                    v.iv_cancel.visibility=View.VISIBLE
                    return
                }
            }
        }
        // Reached for a null drawable or below API 23.
        v.iv_cancel.visibility=View.VISIBLE
        animationPlayed=true


    }

    fun getPopupWindow(): PopupWindow {
        return this.popupWindow
    }

    // Each call resets the gate and inflates a fresh view. Without a passed image the Glide load
    // is asynchronous, so the returned window may be shown before bindImage runs.
    fun createPopup(): PopupWindow {
        animationPlayed=false
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_adver_layout, null, false)
        popupWindow.isOutsideTouchable = false

        v.rl_award.visibility=View.VISIBLE
        if(image== null){
            Glide.with(context)
                    .load(picPath)
                    .into(object : SimpleTarget<GlideDrawable>() {
                        override fun onResourceReady(resource: GlideDrawable?, animation: GlideAnimation<in GlideDrawable>?) {
                            bindImage(v, resource)
                        }

                        override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                            super.onLoadFailed(e, errorDrawable)
                            bindImage(v, null)
                        }
                    })
        }else{
            bindImage(v, image)
        }

        v.iv_cancel.setOnClickListener {
            getPopupWindow().dismiss()
        }
        v.pop_award_img.setOnClickListener {
            // Taps count only while the window is showing and the gate is open.
            if (getPopupWindow() != null && getPopupWindow().isShowing && animationPlayed) {
                if(getListener()!=null)
                    getListener().onImageClick()
                getPopupWindow().dismiss()
            }
        }

        popupWindow.setContentView(v)
        popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.height = ViewGroup.LayoutParams.MATCH_PARENT

        return popupWindow

    }

    //销毁
    fun dismissPopup() {
        // Does nothing when the window is not showing.
        if (popupWindow != null && popupWindow.isShowing) {
            popupWindow.dismiss()

        }
    }

    fun getListener(): ImageClickListener {
        return listener
    }

    fun setAnimationPlayed(animationPlayed: Boolean) {
        this.animationPlayed = animationPlayed
    }

    fun isAnimationPlayed(): Boolean {
        return animationPlayed
    }
}
