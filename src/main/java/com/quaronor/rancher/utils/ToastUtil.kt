/*
 * Shows a short toast and does nothing for a null context.
 */
package com.quaronor.rancher.utils

import android.content.Context
import android.widget.Toast

object ToastUtil {
    @JvmStatic
    fun showToast(context: Context?, msg: CharSequence?) {
        if (context == null) return
        // The application context keeps the toast from referencing an activity; a null message
        // shows as empty.
        Toast.makeText(context.applicationContext, msg ?: "", Toast.LENGTH_SHORT).show()
    }
}
