/*
 * Counts down on a TextView. Each tick shows the remaining whole seconds through a format string
 * resource, and the end of the countdown restores a finish label, colour and background. The
 * eight-argument constructor passes its arguments to the six-argument one and then adds the
 * background resources. onTick and onFinish update the view first and then call the optional
 * listener.
 */
package com.quaronor.rancher.utils

import android.content.Context
import android.os.CountDownTimer
import android.widget.TextView
import com.quaronor.rancher.R

/**
 * 倒计时轮询器
 */
class SimpleCountDownTimer : CountDownTimer {
    private var textView: TextView? = null
    private var textColor: Int = 0
    private var finishTextColor: Int = 0
    private var tickBackgroundRes: Int = 0
    private var finishBackgroundRes: Int = 0
    private var context: Context
    private var finishTextRes: Int = 0
    private var retryFormatRes: Int = 0
    private var enabled = false
    private var listener: TimerCallback? = null

    constructor(
        context: Context, millisInFuture: Long, countDownInterval: Long,
        textView: TextView, textColor: Int, finishTextColor: Int, tickBackgroundRes: Int,
        finishBackgroundRes: Int
    ) : this(
        context,
        millisInFuture,
        countDownInterval,
        textView,
        textColor,
        finishTextColor
    ) {
        this.tickBackgroundRes = tickBackgroundRes
        this.finishBackgroundRes = finishBackgroundRes
    }

    /**
     * textColor and finishTextColor are colour resource ids passed to resources.getColor. A value
     * of 0 selects the defaults.
     */
    constructor(
        context: Context, millisInFuture: Long, countDownInterval: Long,
        textView: TextView, textColor: Int, finishTextColor: Int
    ) : super(millisInFuture, countDownInterval) {
        this.context = context
        this.textView = textView
        this.textColor = textColor
        this.finishTextColor = finishTextColor
        // 备份原始内容
        textView.tag = textView.text
    }

    override fun onFinish() {
        // Both constructors set textView, so this assertion does not fail here.
        textView!!.isEnabled = true
        val resources = context.resources

        // 按钮文字
        textView!!.text = resources.getString(
            if (finishTextRes == 0)
                R.string.get_code
            else
                finishTextRes
        )

        // 文字颜色
        textView!!.setTextColor(
            resources.getColor(
                if (finishTextColor == 0)
                    R.color.color_fff
                else
                    finishTextColor
            )
        )

        // 按钮背景
        if (finishBackgroundRes != 0) {
            textView!!.setBackgroundResource(finishBackgroundRes)
        }

        listener?.onFinished()
    }

    /**
     * 重写父类方法
     */
    override fun onTick(millisUntilFinished: Long) {
        // enabled stays false within this class, so the view is disabled while counting and
        // enabled again only in onFinish.
        textView!!.isEnabled = enabled
        //设置倒计时时间
        val resources = context.resources

        //按钮文字
        var retryFormat = resources.getString(
            if (retryFormatRes == 0)
                R.string.seconds_later_retry
            else
                retryFormatRes
        )

        // The format string must accept one integer argument. Division truncates, so 59,999 ms
        // remaining shows 59.
        retryFormat = String.format(retryFormat, millisUntilFinished / 1000)
        // 按钮文字
        textView!!.text = retryFormat

        // 文字颜色
        textView!!.setTextColor(
            resources.getColor(
                if (textColor == 0)
                    R.color.c_999999
                else
                    textColor
            )
        )

        // 按钮背景
        if (tickBackgroundRes != 0) {
            textView!!.setBackgroundResource(tickBackgroundRes)
        }

        // The listener runs after the view has been updated for this tick.
        listener?.onTicked(millisUntilFinished)
    }


    interface TimerCallback {
        /**
         * 计时finish  ，中途打断，不调用该方法
         */
        fun onFinished()

        /**
         * 定时回调该方法
         *
         * @param millisUntilFinished 距离结束时间 ,单位毫秒
         */
        fun onTicked(millisUntilFinished: Long)
    }
}
