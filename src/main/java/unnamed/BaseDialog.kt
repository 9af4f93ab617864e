/*
 * Template for dialogs: the subclass names the layout and fills in its views.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window

/**
 * The dialogs' base: the layout is set at construction, so its views can be reached before
 * show(); initViews runs when the dialog is first created, after the subclass is constructed.
 */
abstract class BaseDialog(context: Context) : Dialog(context) {

    init {
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // getLayoutId runs from the base initializer before the subclass's own properties are set,
        // so it should return a constant.
        setContentView(getLayoutId())
    }

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }
}
