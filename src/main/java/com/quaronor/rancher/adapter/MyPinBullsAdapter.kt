/*
 * Binds each of a user's pin orders into a list row and runs a payment countdown on the row for
 * each unpaid order. convert fills the labelled text lines, then switches on orderStatus to choose
 * between the payment controls, the pin progress panels and the dividend line. For status 0 it
 * creates a FormattedCountDownTimer on the row's VH. The timer's ticks write the time left into
 * stay_time, and when it finishes it removes the row. payDeadlines keeps each order's deadline
 * across rebinds, and each started timer is also put into the caller's timers array. A timer is
 * cancelled when its row is recycled and at the start of each bind, so one holder never drives two
 * countdowns.
 */
package com.quaronor.rancher.adapter

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.os.SystemClock
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.MyCowBean
import com.quaronor.rancher.utils.FormattedCountDownTimer
import com.quaronor.rancher.utils.GenderUtil
import com.quaronor.rancher.utils.SpanUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * The caller supplies timers, and every countdown this adapter starts is added to it. It must be
 * non-null once a status-0 order with a positive lockTime is bound, because the put below uses !!.
 */
class MyPinBullsAdapter(layoutResId: Int, private val timers: SparseArray<CountDownTimer>?) :
    BaseQuickAdapter<MyCowBean, MyPinBullsAdapter.VH>(layoutResId) {
    /**
     * Holds the countdown currently driving this row, so the recycle hook and the next convert on
     * the same holder can cancel it.
     */
    public class VH(view: View) : BaseViewHolder(view) {
        var timer: FormattedCountDownTimer? = null
    }

    /** When each unpaid order (by order number) stops waiting for payment, so a rebind shows what is left. */
    private val payDeadlines = HashMap<String?, Long>()

    /**
     * Returns how many whole units fit in time, padded to two digits. With unit 60, a time of 125
     * gives "02", 720 gives "12", and 45 gives "00" because it is below the unit. Three or more
     * digits are returned unpadded.
     */
    private fun formatTimeUnit(time: Long, unit: Long): String {
        if (time >= unit) {
            val formatStr = (time / unit).toString()
            if (formatStr.length == 1) return "0$formatStr"
            return formatStr
        }
        return "00"
    }

    /** A row scrolled out into the pool has no position: its countdown stops, and starts again at the next bind. */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.timer?.cancel()
    }

    @SuppressLint("SetTextI18n")
    override fun convert(helper: VH?, item: MyCowBean?) {
        // Each line is the bean's label, a colon, then its value. item and its sex must be
        // non-null, since sex!! throws otherwise.
        helper?.setText(R.id.create_date, item?.orderTimeLable + ":" + item?.createDateStr)
        helper?.setText(R.id.cow_bull_tv, item?.sexLable + ":" + GenderUtil.getGenderLabel(item?.sex!!))
        helper?.setText(R.id.order_no, item?.orderNoLable + ":" + item?.orderNo)
        helper?.setText(R.id.rate, item?.pinRateStr + ":" + item?.pinRateLable)
        helper?.setText(R.id.ear_numner, item?.earNumberLable + ":" + item?.earNumber)
        helper?.setText(R.id.amount, item?.amountStr)
        helper?.setText(R.id.order_des, item?.orderStatusStr)
        Glide.with(mContext)
            .load(item?.path)
            .placeholder(R.mipmap.default_f)
            .into(helper?.getView<ImageView>(R.id.bfm_cow_iv))
        // Both buttons get fixed text and are registered as child clicks, so paying and cancelling
        // are handled by the adapter's item-child click listener, not by this class.
        helper?.setText(R.id.go_pay, "付款")!!.addOnClickListener(R.id.go_pay)
        helper?.setText(R.id.cancel_order, "取消订单")!!.addOnClickListener(R.id.cancel_order)
        // A recycled holder may still own a running timer. Cancelling it before any status is bound
        // stops it writing to this row's stay_time view or removing this row.
        helper?.timer?.cancel()
        // Only status 4 shows the dividend line.
        helper?.setVisible(R.id.tv_divide, false)
        // A null bean throws here. Only statuses 0, 1, 2 and 4 change which views are visible.
        when (item!!.orderStatus) {
            0 -> {
                helper?.setVisible(R.id.go_pay, true)
                helper?.setVisible(R.id.cancel_order, true)
                helper?.setVisible(R.id.ll_pay_time, true)
                helper?.setText(R.id.tv_stayTime, item.remainPayTimeLable + ":")
                helper?.setVisible(R.id.fl_pin_end, false)
                helper?.setVisible(R.id.fl_pin_ing, false)
                // lockTime is in seconds from the first bind. For example, 90 becomes a 90000 ms
                // countdown that ticks every 1000 ms; a later bind counts down only what is left (at
                // least 1 ms, so an expired order is removed by the timer, not during the bind).
                if (item.lockTime!! > 0) {
                    // getOrPut stores a deadline only at the first bind of an order number, and
                    // every later bind reuses it, so scrolling never restarts the countdown.
                    val deadline = payDeadlines.getOrPut(item.orderNo) { SystemClock.elapsedRealtime() + item.lockTime!! * 1000L }
                    helper?.timer = FormattedCountDownTimer(mContext, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L), 1000L)
                    helper?.timer!!.listener = object : FormattedCountDownTimer.FormatTimerCallback {
                        override fun onFinished() {
                            // When the countdown ends, the row is dropped from the adapter's data
                            // at the holder's current position.
                            remove(helper!!.position)
                        }

                        override fun onTicked(time: Long) {
                            // Each field is the remainder below the next larger unit, divided by
                            // its own unit. For example, minutes = (time % hourUnit) / minuteUnit,
                            // padded by formatTimeUnit.
                            val hours = formatTimeUnit(
                                time % helper!!.timer!!.dayUnit,
                                helper!!.timer!!.hourUnit
                            )
                            // A zero hour field is left out, so shorter times read as
                            // minutes:seconds.
                            val hoursHead = if (hours != "00") "$hours:" else ""
                            val minutes = formatTimeUnit(
                                time % helper!!.timer!!.hourUnit,
                                helper!!.timer!!.minuteUnit
                            )
                            val seconds = formatTimeUnit(
                                time % helper!!.timer!!.minuteUnit,
                                helper!!.timer!!.secondUnit
                            )
                            helper.setText(R.id.stay_time, "$hoursHead$minutes:$seconds")
                        }

                    }
                    helper?.timer!!.start()
                    // The key is the stay_time view's hash, so rebinding the same row replaces its
                    // earlier entry instead of adding a second one.
                    timers!!.put(helper!!.getView<TextView>(R.id.stay_time).hashCode(), helper.timer!!)

                } else {
                    // With no lock time left, the row gets a fixed zero display and no timer.
                    helper?.setText(R.id.stay_time, "00:00")
                }
            }

            // Statuses 1 and 2 hide the payment controls and show both pin panels, which hold the
            // bought amount and the interest, each as a label then a value.
            1, 2 -> {
                helper?.setVisible(R.id.go_pay, false)
                helper?.setVisible(R.id.cancel_order, false)
                helper?.setVisible(R.id.ll_pay_time, false)
                helper?.setVisible(R.id.fl_pin_end, true)
                helper?.setVisible(R.id.fl_pin_ing, true)
                helper?.setText(R.id.tv1_1, item.pinBuyedAmountLable)
                helper?.setText(R.id.tv1_2, item.pinBuyedAmount)
                helper?.setText(R.id.tv2_1, item.pinInterestAmountLable)
                helper?.setText(R.id.tv2_2, item.pinInterestAmount)
            }
            4 -> {
                helper?.setVisible(R.id.go_pay, false)
                // The dividend line shows the residue-point label, with the value highlighted in
                // colour #EE4035 by SpanUtils.
                helper?.setVisible(R.id.tv_divide, true)
                helper?.setText(
                    R.id.tv_divide,
                    SpanUtils.highlightParam(
                        item.pinResiduePointLable!!,
                        item.pinResiduePoint.toString(),
                        "#EE4035",
                        5
                    )
                )
                helper?.setVisible(R.id.cancel_order, false)
                // Status 4 keeps the payment-time block visible but starts no timer. Any timer
                // inherited from an earlier bind was already cancelled above.
                helper?.setVisible(R.id.ll_pay_time, true)
                helper?.setVisible(R.id.fl_pin_end, false)
                helper?.setVisible(R.id.fl_pin_ing, false)
            }

        }


    }
}
