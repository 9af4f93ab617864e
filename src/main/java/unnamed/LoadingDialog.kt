/*
 * Loading dialog that inflates dialog_loading_layout, starts loading_animation on its load_img
 * image once the views are initialised, and lets callers change the tip text at any time.
 */
package unnamed

import android.content.Context
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.quaronor.rancher.R

class LoadingDialog : BaseDialog {
    constructor(context: Context) : super(context)

    override fun getLayoutId(): Int {
        return R.layout.dialog_loading_layout
    }

    /**
     * Passing null leaves the tip TextView empty.
     */
    fun setTip(tipValue: String?) {
        findViewById<TextView>(R.id.tipTextView).text = tipValue
    }

    override fun initViews() {
        val animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation)
        findViewById<ImageView>(R.id.load_img).startAnimation(animation)
    }
}
