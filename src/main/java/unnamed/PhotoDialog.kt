/*
 * Shows a bottom-anchored sheet and sends every outcome to one shared click listener. Each of the
 * three buttons dismisses the dialog first and then passes its own view on. A cancel, for example
 * from back, passes the cancel button's view instead. Because dismiss() does not trigger the
 * cancel listener, the listener gets exactly one call per outcome.
 */
package unnamed

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quaronor.rancher.R

/**
 * The web page's picture chooser: camera, gallery or cancel. Each tap closes the dialog and is
 * handed to listener, which tells them apart by the view's id (tv_camera, tv_photo, tv_cancel).
 * Closing it with back counts as cancel.
 */
class PhotoDialog(activity: Activity, private val listener: View.OnClickListener) : BaseDialog(activity) {

    override fun getLayoutId(): Int {
        return R.layout.dialog_photo_layout
    }

    override fun initViews() {
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
        val cancel = findViewById<TextView>(R.id.tv_cancel)
        for (id in intArrayOf(R.id.tv_camera, R.id.tv_photo, R.id.tv_cancel)) {
            findViewById<TextView>(id).setOnClickListener {
                dismiss()
                listener.onClick(it)
            }
        }
        setOnCancelListener { listener.onClick(cancel) }
    }
}
