/*
 * Counts down on an optional TextView. On each tick it shows the remaining time split into units,
 * and at the end it restores a finish label, colour and background. The base CountDownTimer calls
 * onTick and onFinish. Each of them updates the TextView, if one was given, and then notifies the
 * optional listener. formatTime reuses one StringBuffer, so each call overwrites the text from the
 * call before. The unit lengths are based on a fixed one-second interval and do not depend on
 * countDownInterval.
 */
package com.quaronor.rancher.utils

import android.content.Context
import android.os.CountDownTimer
import android.widget.TextView
import com.quaronor.rancher.R
import kotlin.math.pow

/**
 * 倒计时轮询器
 */
class FormattedCountDownTimer(private val context: Context, millisInFuture:
Long, countDownInterval:Long) : CountDownTimer(millisInFuture, countDownInterval) {
    /**
     * Only the secondary constructor sets this. With the primary constructor, ticks skip the UI
     * and only reach the listener.
     */
    private var textView:TextView? = null
    /**
     * textColor holds a colour resource id, not an ARGB value, because it is passed to
     * resources.getColor. A value of 0 selects c_999999.
     */
    var textColor:Int = 0
    private var finishTextColor:Int = 0
    private var tickBackgroundRes:Int = 0
    private var finishBackgroundRes:Int = 0
    var finishTextRes:Int = 0
    /**
     * This stays false within this class, so the view is disabled on every tick and enabled again
     * in onFinish.
     */
    private var enabled:Boolean = false
    var listener:FormatTimerCallback? = null
    private var padWithZero:Boolean = false
    /**
     * When separator is empty, formatTime uses the 时/分/秒 suffixes and leaves out days.
     */
    private var separator:String = ""
    var suffix:String = ""
    private val intervalMillis:Long = 1000L

    private val dayMillis: Int = 86400000
    val hourMillis = dayMillis / 24
    val minuteMillis = hourMillis / 60

    /**
     * The units work out to 86,400,000, 3,600,000, 60,000 and 1,000 ms. hourMillis and
     * minuteMillis hold the same values but are not used by formatTime.
     */
    val dayUnit:Long = (24 * 60.toDouble().pow(2) * intervalMillis).toLong()
    val hourUnit:Long = (60.toDouble().pow(2) * intervalMillis).toLong()
    val minuteUnit:Long = 60 * intervalMillis
    val secondUnit = intervalMillis
    private val builder = StringBuffer()

    constructor(context: Context, millisInFuture: Long,
                countDownInterval: Long, textView:TextView)
            : this(context, millisInFuture, countDownInterval) {
        this.textView = textView
        // Stores the original text in the tag before the first tick replaces it.
        textView.tag = textView.text
    }

    /**
     * Uses integer division with no padding, so 125,000 ms at minuteUnit gives "2" plus the
     * suffix. Below one unit it gives "00" plus the suffix when padWithZero is set, and ""
     * otherwise.
     */
    private fun formatUnit(value:Long, unit:Long, unitSuffix:String):String {
        return if (value >= unit) {
            "${value / unit}$unitSuffix"
        } else if (padWithZero) {
            "00$unitSuffix"
        } else ""
    }


    /**
     * Example with an empty separator: 3,725,000 ms gives "1时2分5秒". With this rule, 90,000,000 ms
     * (25 hours) shows only "1时", because days are dropped.
     */
    private fun formatTime(millis:Long):StringBuffer {
        if (separator.isNotEmpty()) {
            builder.delete(0, builder.length)

            builder.append(formatUnit(millis, dayUnit, separator))
            builder.append(formatUnit(millis % dayUnit, hourUnit, separator))
            builder.append(formatUnit(millis % hourUnit, minuteUnit, separator))
            builder.append(formatUnit(millis % minuteUnit, secondUnit, ""))
        } else {
            builder.delete(0, builder.length)

            builder.append(formatUnit(millis % dayUnit, hourUnit, "时"))
            builder.append(formatUnit(millis % hourUnit, minuteUnit, "分"))
            builder.append(formatUnit(millis % minuteUnit, secondUnit, "秒"))
        }

        return builder
    }

    /**
     * A value of 0 for finishTextRes or finishTextColor falls back to get_code and color_fff. Both
     * fields are resource ids.
     */
    override fun onFinish() {
        if (textView != null) {
            textView!!.isEnabled = true
            val resources = context.resources

            textView!!.text = resources.getString(
                if (finishTextRes == 0)
                    R.string.get_code
                else
                    finishTextRes)

            textView!!.setTextColor(
                resources.getColor(
                    if (finishTextColor==0)
                        R.color.color_fff
                    else
                        finishTextColor)
            )

            if (finishBackgroundRes != 0) {
                textView!!.setBackgroundResource(finishBackgroundRes)
            }
        }


        // The listener is called after the view update, and it is still called when there is no
        // TextView.
        listener?.onFinished()
    }

    /**
     * 重写父类方法
     */
    override fun onTick(millisUntilFinished: Long) {
        if (textView != null) {
            textView!!.isEnabled = enabled

            // 按钮文字
            textView!!.text = formatTime(millisUntilFinished).toString() + suffix

            val resources = context.resources

            // 文字颜色
            textView!!.setTextColor(
                resources.getColor(
                    if (textColor == 0)
                        R.color.c_999999
                    else
                        textColor)
            )

            // 按钮背景
            if (tickBackgroundRes != 0) {
                textView!!.setBackgroundResource(tickBackgroundRes)
            }
        }

        listener?.onTicked(millisUntilFinished)

    }


    interface FormatTimerCallback {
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
