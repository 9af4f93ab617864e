/*
 * Account deletion screen: the user must tick a declaration box before the deletion request is
 * sent, and the declaration text is fetched from the server when the screen opens. The agreed flag
 * is shared between the box's click handler and the delete button's handler. A successful
 * "user/unsubscribe" response starts a five-second countdown, clears the stored account and token,
 * and posts the string "unsubscribe" on the default EventBus. The countdown closes the screen when
 * it runs out, and onDestroy cancels any timer still running.
 */
package com.quaronor.rancher.activity

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.CountDownTimer
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.UnsubscribeTextModel
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import org.greenrobot.eventbus.EventBus
import unnamed.BaseEventActivity

class UnSubscribeActivity : BaseEventActivity() {

    companion object {

    }

    /**
     * Gate for the delete button; only the ll_select click handler changes it.
     */
    private var agreed = false
    /**
     * Non-null only after a successful deletion response; onDestroy cancels it and sets it back to
     * null.
     */
    private var countDownTimer:CountDownTimer ?=null

    override fun onRefresh(refreshTag: String) {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_unsubscribe
    }

    override fun initView() {
        super.initView()
        findViewById<TextView?>(R.id.tv_title)?.text = "账号注销"
        // 设置注销按钮圆角背景
        val background: GradientDrawable = GradientDrawable()
        // 设置背景颜色
        background.setColor(Color.parseColor("#FC4C5A"))
        // 设置圆角大小
        background.setCornerRadius(resources.getDimensionPixelSize(R.dimen.dp_4).toFloat())
        // Applies the red background with a dp_4 corner radius built above.
        findViewById<TextView?>(R.id.tv_unsubscribe)?.background=background

        findViewById<LinearLayout?>(R.id.back)?.setOnClickListener {
            finish()
        }
        // 勾选
        findViewById<LinearLayout?>(R.id.ll_select)?.setOnClickListener {
            // Flips the flag and swaps the icon together, so the image always matches the state.
            if (agreed){
                agreed = false
                findViewById<ImageView?>(R.id.iv_select)?.setImageResource(R.mipmap.ic_check_unselected)

            }else{
                agreed = true
                findViewById<ImageView?>(R.id.iv_select)?.setImageResource(R.mipmap.ic_check_selected)
            }
        }

        // 注销
        findViewById<TextView?>(R.id.tv_unsubscribe)?.setOnClickListener {
            // Without the tick, only a toast is shown and no request is made.
            if(!agreed){
                ToastUtil.showToast(this@UnSubscribeActivity,"请仔细阅读并勾选账号注销声明")
                return@setOnClickListener
            }
            requestUnsubscribe()
        }
        // Starts the text load on each initView, independent of the tick state.
        loadUnsubscribeText()
    }

    /**
     * 加载账号注销声明文本
     */
    private fun loadUnsubscribeText(){
        // The request is sent with an empty parameter map.
        val param = HashMap<String, String>()
        HttpUtil.postData(
            "user/getUnsubscribeText",
            param,
            UnsubscribeTextModel::class.java
        ).subscribe(object :
            SimpleObserver<UnsubscribeTextModel>() {
            // Errors are ignored, so the text view keeps its layout content.
            override fun onError(e: Throwable) {
            }

            override fun onNext(unsubscribeText: UnsubscribeTextModel) {
                val content = unsubscribeText.content
                if (content!=null){
                    // Turns each literal "/n" into a real line break; ignoreCase also matches
                    // "/N". Example: "a/nb" becomes "a" and "b" on two lines.
                    findViewById<TextView?>(R.id.tv_unsubscribe_text)?.text = content.replace("/n","\n",true)
                }
            }

            override fun onFinish() {
                super.onFinish()
            }
        })
    }

    /**
     *
     * 请求注销接口
     */
    private fun requestUnsubscribe(){
        val param = HashMap<String, String>()
        HttpUtil.postData(
            "user/unsubscribe",
            param,
            Any::class.java
        ).subscribe(object :
            SimpleObserver<Any>() {
            override fun onError(e: Throwable) {
                // On failure the flag stays set, so pressing the button again retries at once.
                ToastUtil.showToast(this@UnSubscribeActivity, "网络异常，请重新再试")
            }

            override fun onNext(any: Any) {
                // The countdown and the data clearing both run only on success.
                startCountdown()
                clearUserData()
            }

            override fun onFinish() {
                super.onFinish()
            }
        })
    }

    private fun startCountdown(){
        findViewById<ConstraintLayout?>(R.id.cl_time)?.visibility = View.VISIBLE;
        // Runs for 5000 ms with a tick every 100 ms.
        countDownTimer = object : CountDownTimer(5000, 100) {
            override fun onFinish() {

            }
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down: 4950 ms shows 4, and any tick under 1000 ms gives
                // 0 and finishes the screen. That is why onFinish has nothing to do.
                val seconds = millisUntilFinished / 1000
                if (seconds>0){
                    val message = "跳转${seconds}秒后自动登出......"
                    findViewById<TextView?>(R.id.tv_time)?.text = message
                    findViewById<TextView?>(R.id.tv_time)?.visibility = View.VISIBLE;
                }else{
                    findViewById<TextView?>(R.id.tv_time)?.visibility = View.GONE;
                    finish()
                }
            }
        }
        countDownTimer?.start()
    }

    /**
     * 清理账号数据
     */
    private fun clearUserData(){
        // Empty strings are written in place of removing the keys.
        AppPrefs.getInstance().putString(AppPrefs.keyUserAccount, "")
        AppPrefs.getInstance().putString(AppPrefs.keyUserToken, "")
        // Posts a plain string event; other subscribers decide how to react.
        EventBus.getDefault().post("unsubscribe")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending ticks, so finish is not called again after destruction.
        if (countDownTimer!=null){
            countDownTimer?.cancel()
            countDownTimer = null
        }
    }
}
