/*
 * Converts an HTML string to styled Spanned text, using the legacy-mode overload on Android N and
 * newer and the single-argument call on older versions.
 */
package com.quaronor.rancher.utils

import android.os.Build
import android.text.Html
import android.text.Spanned

class HtmlUtils {

    companion object {
        fun htmlToSpanned(str: String): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
            } else {
                Html.fromHtml(str)
            }
        }
    }
}
