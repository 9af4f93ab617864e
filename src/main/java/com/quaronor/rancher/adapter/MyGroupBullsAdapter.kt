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
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * timers must be non-null whenever a status-0 order with positive lockTime is bound; each started
 * countdown is stored there, keyed by its row's countdown TextView.
 */
class MyGroupBullsAdapter(layoutResId: Int, private val timers: SparseArray<CountDownTimer>?) : BaseQuickAdapter<Any?, MyGroupBullsAdapter.VH>(layoutResId) {

    /** When each unpaid order (by order number) stops waiting for payment, so a rebind shows what is left. */
    private val payDeadlines = HashMap<String?, Long>()

    override fun convert(helper: VH?, item: Any?) {
        bindItem(helper, item as MyCowBean?)
    }

    /** A row scrolled out into the pool has no position: its countdown stops, and starts again at the next bind. */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.timer?.cancel()
    }

    @SuppressLint("SetTextI18n")
    protected fun bindItem(helper: VH?, bean: MyCowBean?) {
        helper?.setText(R.id.order_no, "${bean?.orderNoLable}:${bean?.orderNo}")
        helper?.setText(R.id.order_des, bean?.orderStatusStr)
        // bean must be non-null here; the !! throws on a null item.
        helper?.setText(R.id.sex, "${bean?.sexLable}:${bean!!.sexStr}")
        helper?.setText(R.id.cowNum, "${bean?.totalCountLabel}:${bean?.totalCountStr}")
        helper?.setText(R.id.zhouqi, "${bean?.termLabel}:${bean?.termStr}")
        helper?.setText(R.id.tv41_key, "${bean?.orderTimeLable}:${bean?.createDateStr}")

        Glide.with(mContext).load(bean?.path).placeholder(R.mipmap.default_f).into(helper?.getView<ImageView>(R.id.img))

        //付款
        helper?.setText(R.id.go_pay, "付款")!!.addOnClickListener(R.id.go_pay)
        //取消订单
        helper?.setText(R.id.cancel_order, "取消订单")!!.addOnClickListener(R.id.cancel_order)
        //利息金额
        helper?.setText(R.id.tv_lirui, "${bean?.interestAmountLabel}:")
        //利息金额结果
        helper?.setText(R.id.tv_lirui_value, bean?.interestAmountStr)
        //总金额
        helper?.setText(R.id.tv_zijin, "${bean?.totalAmountLabel}:")
        //总金额结果
        helper?.setText(R.id.tv_zijin_value, bean?.amountStr)


        /**
         * orderStatus 为 0 时显示付款按钮和付款倒计时，lockTime 为剩余付款秒数
         */
        // Holders are recycled, so the previous row's countdown is cancelled first, whatever this
        // row's status; otherwise it would keep writing into this row and its finish would remove it.
        if (helper!!.timer != null) {
            helper.timer!!.cancel()
        }
        when (bean!!.orderStatus) {

            0 -> {
                helper?.setVisible(R.id.go_pay, true)
                helper?.setVisible(R.id.cancel_order, true)
                helper?.setVisible(R.id.ll_pay_time, true)
                // Replaces the order-time text set above with the remaining-pay-time label.
                helper?.setText(R.id.tv41_key, "${bean.remainPayTimeLable}: ")
                // lockTime must be non-null for status 0; it is in seconds from the first bind, so
                // 90 becomes a 90000 ms countdown ticking each second, and a later bind counts down
                // only what is left (at least 1 ms, so an expired order is removed by the timer, not
                // during the bind).
                if (bean.lockTime!! > 0) {
                    val deadline = payDeadlines.getOrPut(bean.orderNo) { SystemClock.elapsedRealtime() + bean.lockTime!! * 1000L }
                    helper.timer = FormattedCountDownTimer(this@MyGroupBullsAdapter.mContext, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L), 1_000L)
                    helper.timer!!.listener = object : FormattedCountDownTimer.FormatTimerCallback {
                        override fun onTicked(remainTime: Long) {
                            // Days are dropped by the modulo. For 1 h 2 min 5 s left the text is
                            // 01:02:05; under an hour the hour part is left out, giving 02:05.
                            val hours = "${formatUnit(remainTime % helper.timer!!.dayUnit, helper.timer!!.hourUnit)}:"
                            val minutes = formatUnit(remainTime % helper.timer!!.hourUnit, helper.timer!!.minuteUnit)
                            val seconds = formatUnit(remainTime % helper.timer!!.minuteUnit, helper.timer!!.secondUnit)
                            var hoursHead = if (hours == "00:") "" else hours
                            helper.setText(R.id.tv41, "$hoursHead$minutes:$seconds")
                        }

                        override fun onFinished() {
                            this@MyGroupBullsAdapter.remove(helper.position)
                        }
                    }
                    helper.timer!!.start()
                    // The same recycled TextView gives the same key, so a rebind replaces the
                    // earlier timer entry.
                    val key = helper.getView<TextView>(R.id.tv41).hashCode()
                    timers!!.put(key, helper.timer!!)

                } else {
                    // Zero or negative time starts no timer and shows a fixed 00:00.
                    helper?.setText(R.id.tv41, "00:00")
                }
            }

            // Paid states hide every payment control and the status time.
            1, 100 -> {
                helper?.setVisible(R.id.ll_pay_time, false)
                helper?.setVisible(R.id.tv_order_status_time, false)
                helper?.setVisible(R.id.go_pay, false)
                helper?.setVisible(R.id.cancel_order, false)
            }

            2 -> {
                helper?.setVisible(R.id.ll_pay_time, false)
                helper?.setVisible(R.id.tv_order_status_time, true)
                helper?.setVisible(R.id.go_pay, false)
                helper?.setVisible(R.id.cancel_order, false)
                helper?.setText(R.id.tv_order_status_time, "${bean.sellDateLable}:${bean.updateDateStr}")
            }
        }


    }

    /**
     * Whole count of unit in time, padded to two digits (5 gives "05", 123 stays "123"); less than one
     * unit gives "00".
     */
    private fun formatUnit(time: Long, unit: Long): String {
        if (time >= unit) {
            val count = time / unit
            if (count.toString().length == 1) {
                return "0$count"
            }
            return "$count"
        }
        return "00"
    }

    /**
     * timer is the countdown currently driving this holder's row, if any.
     */
    class VH(view: View) : BaseViewHolder(view) {
        var timer: FormattedCountDownTimer? = null
    }

}
