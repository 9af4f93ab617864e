/*
 * Shows an agreement prompt as soon as it is constructed and records consent when the user
 * accepts. Both accept buttons close the dialog, store "yes" under keyUserPrivate in AppPrefs and
 * then call the listener. The tips text is styled with spans, and its two link ranges open the
 * service and privacy pages in the in-app webview.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.UrlConfig
import com.quaronor.rancher.utils.AppPrefs

class TencentAgreeDialog(context : Context, private val url : String, val listener: AgreeListener) : BaseDialog(context){
    init {
        // Calling show() from init means constructing the dialog displays it, so callers need not
        // call show themselves.
        show()
    }
    override fun getLayoutId(): Int {
       return R.layout.dialog_tencent_agree_layout
    }

    override fun initViews() {
        findViewById<TextView>(R.id.tv_user_agree1).setOnClickListener{
            dismiss()
            AppPrefs.getInstance().putString(AppPrefs.keyUserPrivate, "yes")
            listener.onAgree()
        }
        findViewById<TextView>(R.id.tv_user_agree).setOnClickListener{
            dismiss()
            AppPrefs.getInstance().putString(AppPrefs.keyUserPrivate, "yes")
            listener.onAgree()
        }

        val spannableAgreement = SpannableString(context.resources.getString(R.string.tencent_tips_agree))

        val end = spannableAgreement.length
        // The tips string must be at least 17 characters long, since setSpan throws for a range
        // that runs past the end of the text.
        spannableAgreement.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.c666666)), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableAgreement.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.c576B95)), 8, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableAgreement.setSpan(TextAppearanceSpan(context, 16), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val onServiceClickListener = View.OnClickListener {
            openWebview(context, UrlConfig.INSTANCE.registerUrl)
        }
        val onPrivacyClickListener = View.OnClickListener {
            openWebview(context,UrlConfig.INSTANCE.privacyUrl)
        }
        // The two links sit at fixed offsets within tencent_tips_agree
        spannableAgreement.setSpan(LinkClickSpan(onServiceClickListener), 6, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableAgreement.setSpan(LinkClickSpan(onPrivacyClickListener), 17, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tv_tencent_agree).setText(spannableAgreement)
        findViewById<TextView>(R.id.tv_tencent_agree).setClickable(true)
        // LinkMovementMethod routes taps on the text to its click spans, and a transparent
        // highlight keeps a pressed link from being tinted.
        findViewById<TextView>(R.id.tv_tencent_agree).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tv_tencent_agree).highlightColor = Color.TRANSPARENT
    }

    override fun dismiss() {
        super.dismiss()
    }

}
