/*
 * Shows a dialog whose two buttons report to an optional listener by code (1 for tv_service_tel, 0
 * for right) and that marks Back and Home key presses as handled.
 */
package unnamed

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.quaronor.rancher.R

class AppExceptionDialog(private val activity: Activity,private val listener: AppExceptionListener?) : BaseDialog(activity),
        View.OnKeyListener {

    override fun getLayoutId(): Int {
        return R.layout.dialog_app_exception_layout
    }

    override fun initViews() {
        // With a null listener both taps do nothing.
        findViewById<TextView>(R.id.tv_service_tel).setOnClickListener { if(listener!=null) listener.onButtonClick(1) }
        findViewById<TextView>(R.id.right).setOnClickListener { if(listener!=null) listener.onButtonClick(0) }
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME
    }

    /**
     * Returning true consumes Back and Home; other keys get the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when(keyCode) {
            KeyEvent.KEYCODE_BACK -> true
            KeyEvent.KEYCODE_HOME -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

}
