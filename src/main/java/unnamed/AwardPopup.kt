/*
 * Builds a full-screen PopupWindow that shows either a passed GlideDrawable or one Glide loads
 * from picPath, with a default image when loading fails. bindImage sets the image and, on API 23
 * and higher, attaches a two-stage entry animation. The public animationPlayed flag decides
 * whether a tap on the rl_award area counts. An accepted tap notifies AwardClickListener and then
 * dismisses the window.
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
import kotlinx.android.synthetic.main.pop_layout.view.*

class AwardPopup {
    private var context: Context?=null
    private var image: GlideDrawable ?=null
    private var picPath:String = ""
    private val popupWindow: PopupWindow = PopupWindow()
    // Public, so callers can read or force the tap gate.
    public var animationPlayed=false
    private var listener: AwardClickListener
    // A null context throws in bindImage when the default image is needed, because of the !!
    // there.
    constructor(context: Context?,picPath:String,image: GlideDrawable?,listener: AwardClickListener) {

        this.context = context
        this.image=image
        this.picPath=picPath
        this.listener=listener
     }
    interface AwardClickListener{
        fun onAwardClick()
    }
    // Both the loaded and the default image become visible and get the same animation.
    fun bindImage(v: View, drawable: GlideDrawable?) {

        if (drawable == null) {
            v.pop_award_img.setImageDrawable(context!!.resources.getDrawable(R.mipmap.default_f))
        } else {
            v.pop_award_img.setImageDrawable(drawable)
        }
         v.pop_award_img.visibility=View.VISIBLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val loadAnimations: Animation = AnimationUtils.loadAnimation(context, R.anim.bottom2top)
            val loadAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.bottom2top2)
            loadAnimations.setAnimationListener(object: Animation.AnimationListener{
                override fun onAnimationRepeat(animation: Animation?) {
                }

                // When the first animation ends, the second is attached with fillAfter and a
                // bounce interpolator, and the gate opens.
                override fun onAnimationEnd(animation: Animation?) {
                    v.ll__award_img.clearAnimation()
                    loadAnimation.fillAfter = true
                    loadAnimation.interpolator=BounceInterpolator()
                    v.ll__award_img.animation =loadAnimation
                    animationPlayed=true
                }

                override fun onAnimationStart(animation: Animation?) {
                    animationPlayed=false
                }
            })
            // 设置动画的插值器
            loadAnimations.fillAfter = true
            loadAnimations.interpolator = BounceInterpolator()
            loadAnimations.interpolator = LinearInterpolator()
            v.ll__award_img.animation=loadAnimations// 开始动画
        }
        // Set in every case, so taps count at once; on API 23 and higher, onAnimationStart can
        // later close the gate until the first animation ends.
        animationPlayed=true

    }

    fun getPopupWindow(): PopupWindow? {
        return this.popupWindow
    }

    // Resets the gate and inflates a fresh view per call. Without a passed image the Glide load is
    // asynchronous, so the image may arrive after the window is shown.
    fun createPopup(): PopupWindow? {
        animationPlayed=false
        val v = LayoutInflater.from(context).inflate(R.layout.pop_layout, null, false)
        popupWindow.isOutsideTouchable = false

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


        // A tap counts only while the window is showing and the gate is open; it notifies the
        // listener, then dismisses.
        v.rl_award.setOnClickListener {
            if (getPopupWindow() != null && getPopupWindow()!!.isShowing && animationPlayed) {

                if(getListener()!=null)
                    getListener()!!.onAwardClick()
                getPopupWindow()!!.dismiss()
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
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss()

        }
    }

    fun getListener(): AwardClickListener {
        return listener
    }
}
