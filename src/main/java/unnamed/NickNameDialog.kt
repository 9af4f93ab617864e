/*
 * Nickname dialog that shows itself as soon as it is built. Tapping tv_set checks et_name, then
 * posts the trimmed name to user/editUserName. On success it posts a CommonBean to the default
 * EventBus, shows a toast and closes. On error it only shows the error message and stays open.
 * Tapping either outer container closes it without submitting.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.AboutBean
import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil

/**
 * Description：更改用户昵称
 */
class NickNameDialog(context: Context) : BaseDialog(context) {

    /**
     * show() runs in the constructor, so callers get a dialog that is already visible and do not
     * call show themselves.
     */
    init {
        show()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_nick_name_layout
    }

    override fun initViews() {
        findViewById<LinearLayout>(R.id.ll_dialog).setOnClickListener {
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.cl_contain).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.tv_set).setOnClickListener {
            // The empty check is done on the untrimmed text, so a name of only spaces passes here
            // and is sent as an empty string after trim.
            if (findViewById<EditText>(R.id.et_name).text.toString().isEmpty()) {
                ToastUtil.showToast(context, "请输入昵称！")
            } else {
                submitNickname()
            }
        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    private fun submitNickname() {
        val map: MutableMap<String, String> = HashMap()
        map["username"] = findViewById<EditText>(R.id.et_name).text.toString().trim()
        HttpUtil.postData("user/editUserName", map, AboutBean::class.java).subscribe(object : SimpleObserver<AboutBean>() {
            @SuppressLint("SetTextI18n")
            override fun onNext(t: AboutBean) {
                // Subscribers to CommonBean on the default bus are told of the change before the
                // toast and dismiss run.
                org.greenrobot.eventbus.EventBus.getDefault().post(CommonBean("1", "", "", ""))
                ToastUtil.showToast(context, "修改成功")
                dismiss()
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(context, e.message)
            }
        })
    }
}
