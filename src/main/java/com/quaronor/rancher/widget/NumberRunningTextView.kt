/*
 * Animates a numeric text from zero over one second; text that does not parse as a number is set
 * unchanged.
 */
package com.quaronor.rancher.widget

import android.animation.ValueAnimator
import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import java.math.BigDecimal

/**
 * A TextView for amounts: setNumberString counts up from zero to the number, keeping its decimals
 * and thousands separators, and ends on the given string itself.
 */
class NumberRunningTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var animator: ValueAnimator? = null

    fun setNumberString(number: String?) {
        // Cancelling the running animation keeps an older number from overwriting the new one.
        animator?.cancel()
        // Commas are removed before parsing, so "1,234.50" becomes 1234.50.
        val target = number?.replace(",", "")?.toBigDecimalOrNull()
        if (target == null) {
            text = number
            return
        }
        // The scale keeps the target's decimals, such as 2 for 1234.50; a negative scale from
        // exponent notation becomes 0.
        val scale = target.scale().coerceAtLeast(0)
        val grouped = number.contains(",")
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            addUpdateListener {
                // Each frame shows the target times the fraction, cut down to that scale: at 0.5,
                // 1234.50 shows 617.25.
                val value = target.multiply(BigDecimal(it.animatedValue.toString())).setScale(scale, BigDecimal.ROUND_DOWN)
                // %,.Nf groups digits with the default locale's separators.
                text = if (grouped) String.format("%,." + scale + "f", value) else value.toPlainString()
                if (it.animatedFraction >= 1f) text = number
            }
            start()
        }
    }
}
