/*
 * Caps a numeric EditText at maxAmount after every edit; only afterTextChanged does any work.
 */
package com.quaronor.rancher.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.math.BigDecimal

/**
 * Keeps the amount typed into editText within maxAmount: an entry above it is replaced by
 * maxAmount itself, with the cursor at its end. Text that is not yet a number (empty, ".") is left
 * as it is.
 */
class AmountTextWatcher(private val editText: EditText, private val maxAmount: Double) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val amount = s?.toString()?.toDoubleOrNull() ?: return
        if (amount > maxAmount) {
            // Setting the text runs this again, now with an amount that is not above the maximum.
            val max = BigDecimal.valueOf(maxAmount).stripTrailingZeros().toPlainString()
            editText.setText(max)
            // The cursor goes after the last digit so typing continues at the end.
            editText.setSelection(max.length)
        }
    }
}
