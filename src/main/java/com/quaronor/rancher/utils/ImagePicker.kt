/*
 * Opens a picker for openable images, with the result returned to the activity's onActivityResult
 * under requestCode and path sent as EXTRA_OUTPUT. A failed launch, such as when no app matches,
 * is shown as a toast instead of thrown.
 */
package com.quaronor.rancher.utils

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore

object ImagePicker {
    fun pickImage(activity: Activity, requestCode: Int, path: String) {
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, path)
            intent.type = "image/*"
            activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            ToastUtil.showToast(activity, "====打开异常====$e")
        }

    }
}
