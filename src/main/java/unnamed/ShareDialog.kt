/*
 * Bottom sheet that lets the user send a ShareBean's link to one of two share targets or copy it
 * to the clipboard. The init block inflates the sheet and binds each row to close the dialog and
 * then act. It also sizes the window to the screen width at the bottom edge. The companion share
 * method loads the bean's picture with Glide as a bitmap and hands link, title, text and image to
 * ShareHelper.shareWebPage. When the image fails to load, it uses the bundled logo bitmap instead.
 */
package unnamed

import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.ClipboardManager
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.ShareBean
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.ToastUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget

/**
 * 分享
 */
class ShareDialog(context: Context, themeResId: Int, private val shareBean: ShareBean?) : Dialog(context, themeResId) {

    /**
     * Uses the action_sheet style as the dialog theme.
     */
    constructor(context: Context, shareBean: ShareBean?) : this(context, R.style.action_sheet, shareBean)

    init {
        val view = View.inflate(context, R.layout.layout_share_grid, null)
        view.findViewById<ImageView>(R.id.iv_del).setOnClickListener {
            dismiss()
        }
        // shareBean must be non-null: the !! here throws during construction otherwise, and share
        // dereferences it again.
        val url = shareBean!!.link
        view.findViewById<LinearLayout>(R.id.ll_wechat).setOnClickListener {
            dismiss()
            // The tag string picks the share target inside ShareHelper; the two share rows differ
            // only in this tag.
            share(context,"WeChatSession",shareBean)
        }

        view.findViewById<LinearLayout>(R.id.ll_circle).setOnClickListener {
            dismiss()
            share(context,"WeChatTimeLine",shareBean)
        }

        view.findViewById<LinearLayout>(R.id.ll_copy).setOnClickListener {
            dismiss()
            ToastUtil.showToast(context, "复制成功")
            // Both branches put the link on the clipboard; the SDK version picks which
            // ClipboardManager class is used. The toast is shown before the copy.
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                val clip = context
                        .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                @Suppress("DEPRECATION")
                clip.text = url
            } else {
                val clip = context
                        .getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                clip.primaryClip = ClipData.newPlainText(null, url)
            }
        }
        setContentView(view)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        val window = window!!
        val layoutParams = window.attributes
        layoutParams.width = AppUtils.getScreenWidth(context)
        window.setGravity(Gravity.BOTTOM)
    }

    companion object {
        fun share(context: Context, tag: String, bean: ShareBean?) {
            // Loading is asynchronous, so the share call runs in a Glide callback after this
            // method returns. By then link, title and context must be non-null, or the !! throws.
            Glide.with(context)
                    .load(bean!!.sharePic)
                    .asBitmap()
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap?, animation: GlideAnimation<in Bitmap>?) {
                            ShareHelper.shareWebPage(context, tag, webUrl = bean.link!!, title = bean.title!!, content = bean.context!!, bitmap = resource!!, appId = "YOUR_WECHAT_APP_ID")
                        }

                        override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                            super.onLoadFailed(e, errorDrawable)
                            // A failed image load still shares, using the app logo resource as the
                            // thumbnail.
                            val logo = BitmapFactory.decodeResource(context.resources, R.mipmap.logo1)
                            ShareHelper.shareWebPage(context, tag, webUrl = bean.link!!, title = bean.title!!, content = bean.context!!, bitmap = logo, appId = "YOUR_WECHAT_APP_ID")
                        }
                    })
        }
    }
}
