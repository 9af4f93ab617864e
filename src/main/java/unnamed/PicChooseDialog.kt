/*
 * Dialog that lets the user choose between album and camera. Each option calls its stored
 * callback, and cancel closes the dialog. The callbacks are set through chainable setters that
 * also dismiss the dialog. A choice does not dismiss the dialog by itself.
 */
package unnamed

import android.content.Context
import android.widget.TextView
import com.quaronor.rancher.R

/**
 * Description：相册相机选择弹框
 */
class PicChooseDialog(context: Context) : BaseDialog(context) {
    /**
     * Can be assigned only through setAlbumCallBack, which returns the dialog so both setters can
     * be chained.
     */
    lateinit var albumCallBack: AlbumCallBack
        private set
    lateinit var cameraCallBack: CameraCallBack
        private set

    override fun getLayoutId(): Int {
        return R.layout.dialog_pic_layout
    }

    /**
     * Dismisses before storing the callback, then returns this so a camera callback can follow in
     * the same chain.
     */
    fun setAlbumCallBack(callBack: AlbumCallBack): PicChooseDialog {
        dismiss()
        albumCallBack = callBack
        return this
    }

    fun setCameraCallBack(callBack: CameraCallBack): PicChooseDialog {
        dismiss()
        cameraCallBack = callBack
        return this
    }

    override fun initViews() {
        findViewById<TextView>(R.id.tv_pic_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.tv_pic_camera).setOnClickListener {
            if (cameraCallBack == null) return@setOnClickListener
            cameraCallBack.onSelected()
        }
        findViewById<TextView>(R.id.tv_pic_album).setOnClickListener {
            if (albumCallBack == null) return@setOnClickListener
            albumCallBack.onSelected()
        }
    }

    interface AlbumCallBack {
        fun onSelected()
    }

    interface CameraCallBack {
        fun onSelected()
    }
}
