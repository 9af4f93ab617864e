/*
 * Provides a quantity stepper by inflating add and reduce buttons around a count label into this
 * LinearLayout. Each click changes the count unless needRequest is set, then passes the resulting
 * text to the AddCallback or ReduceCallback registered through setAddCall or setReduceCall. The
 * label's text is the only place the count is stored, and getAmount, getText and setAmount read
 * and write it directly.
 */
package com.quaronor.rancher.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import kotlinx.android.synthetic.main.view_car_cal_layout.view.*
import unnamed.AddCallback
import unnamed.ReduceCallback

class GoodsCarUtils : LinearLayout {

    constructor(context: Context) : super(context)

    lateinit var addListener: AddCallback

    lateinit var reduceListener: ReduceCallback

    /**
     * When true, clicks leave the count as it is and only report the current text, so the count
     * changes only through setAmount.
     */
    var needRequest: Boolean = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Only this constructor inflates the layout and assigns tv_amount. The one-argument
        // constructor builds no child views.
        initView()
    }

    private lateinit var tv_amount: TextView

    fun initView() {
        val inflate = View.inflate(context, R.layout.view_car_cal_layout, this)
        val addCar = inflate.findViewById<LinearLayout>(R.id.ll_car_add)
        val reduceCar = inflate.findViewById<LinearLayout>(R.id.ll_car_reduce)
        tv_amount = inflate.findViewById(R.id.tv_car_amount)
        reduceCar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!needRequest) {
                    // Only a positive number is decremented, so "3" becomes "2", while empty text
                    // or "0" ends as "0"; the count never goes below zero.
                    if (tv_amount.text.toString() != "" && tv_amount.text.toString().toInt() > 0) {
                        var i = tv_amount.text.toString().toInt()
                        tv_amount.text = "${--i}"
                    } else {
                        tv_amount.text = "0"
                    }
                }
                // This runs on every click, including when needRequest is set. reduceListener must
                // be assigned by then, because reading an unset lateinit field throws.
                reduceListener.onReduce(tv_amount.text.toString())
            }
        })
        addCar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!needRequest) {
                    if (tv_amount.text.toString() == "") {
                        tv_amount.text = "0"
                    } else {
                        var i = tv_amount.text.toString().toInt()
                        tv_amount.text = "${++i}"
                    }
                }
                addListener.onAdd(tv_amount.text.toString())

            }

        })
    }

    fun setAddCall(addListener: AddCallback) {
        this.addListener = addListener
    }

    fun setReduceCall(reduceListener: ReduceCallback) {
        this.reduceListener = reduceListener
    }

    fun setEnable(enabled: Boolean) {
        tv_car_add.isEnabled = enabled
        tv_car_reduce.isEnabled = enabled
        ll_car_reduce.isEnabled = enabled
        ll_car_add.isEnabled = enabled
    }

    fun getAmount(): String = tv_amount.text.toString()

    fun getText(): String = tv_car_amount.text.toString()

    fun setAmount(str: String) {
        tv_car_amount.text = str
    }
}
