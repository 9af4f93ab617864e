/*
 * General prompt dialog that shows itself when it is built. Chained setters then write straight
 * into the inflated views and each one returns the same dialog. The left button and its divider
 * appear only after setLeftButton. The title appears only after a title setter. The right button
 * and content keep whatever visibility the layout gives them. A button tap only calls the given
 * listener. No setter here dismisses the dialog.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.utils.HtmlUtils

/**
 * Description：公共dialog
 */
class PromptDialog(context: Context) : BaseDialog(context) {

    init {
        show()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_prompt_layout
    }

    override fun initViews() {}

    /**
     * 设置左键
     */
    fun setLeftButton(leftText: String, leftListener: ClickListener): PromptDialog {
        findViewById<TextView>(R.id.left).visibility = View.VISIBLE
        findViewById<TextView>(R.id.dialog_line).visibility = View.VISIBLE
        findViewById<TextView>(R.id.left).text = leftText
        findViewById<TextView>(R.id.left).setOnClickListener {
            leftListener.onClick()
        }
        return this
    }

    override fun dismiss() {
        super.dismiss()
    }

    /**
     * 设置标题
     */
    fun setTitle(titleStr: String): PromptDialog {
        findViewById<TextView>(R.id.title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title).text = titleStr
        return this
    }

    /**
     * 设置标题
     */
    fun setBoldTitle(titleStr: String, bold: Boolean): PromptDialog {
        // When bold is false the typeface is not changed, so a title made bold by an earlier call
        // stays bold.
        findViewById<TextView>(R.id.title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title).text = titleStr
        if (bold) {
            findViewById<TextView>(R.id.title).typeface = Typeface.DEFAULT_BOLD
        }
        return this
    }

    /**
     * 简单设置文本
     */
    fun setContent(content: String): PromptDialog {
        // The content goes through HtmlUtils.htmlToSpanned instead of being set as plain text.
        findViewById<TextView>(R.id.content).text = HtmlUtils.htmlToSpanned(content)
        return this
    }

    /**
     * 设置右键
     */
    fun setRightButton(rightText: String, rightListener: ClickListener): PromptDialog {
        findViewById<TextView>(R.id.right).text = rightText
        findViewById<TextView>(R.id.right).setOnClickListener {
            rightListener.onClick()
        }
        return this
    }

    interface ClickListener {
        fun onClick()
    }
}
