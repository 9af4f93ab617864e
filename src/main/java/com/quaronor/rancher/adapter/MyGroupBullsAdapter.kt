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
    protected fun bindItem(b: VH?, bean: MyCowBean?) {
        b?.setText(R.id.order_no, "${bean?.orderNoLable}:${bean?.orderNo}")
        b?.setText(R.id.order_des, bean?.orderStatusStr)
        // bean must be non-null here; the !! throws on a null item.
        b?.setText(R.id.sex, "${bean?.sexLable}:${bean!!.sexStr}")
        b?.setText(R.id.cowNum, "${bean?.totalCountLabel}:${bean?.totalCountStr}")
        b?.setText(R.id.zhouqi, "${bean?.termLabel}:${bean?.termStr}")
        b?.setText(R.id.tv41_key, "${bean?.orderTimeLable}:${bean?.createDateStr}")

        Glide.with(mContext).load(bean?.path).placeholder(R.mipmap.default_f).into(b?.getView<ImageView>(R.id.img))

        //付款
        b?.setText(R.id.go_pay, "付款")!!.addOnClickListener(R.id.go_pay)
        //取消订单
        b?.setText(R.id.cancel_order, "取消订单")!!.addOnClickListener(R.id.cancel_order)
        //利息金额
        b?.setText(R.id.tv_lirui, "${bean?.interestAmountLabel}:")
        //利息金额结果
        b?.setText(R.id.tv_lirui_value, bean?.interestAmountStr)
        //总金额
        b?.setText(R.id.tv_zijin, "${bean?.totalAmountLabel}:")
        //总金额结果
        b?.setText(R.id.tv_zijin_value, bean?.amountStr)


        /**
         * orderStatus 为 0 时显示付款按钮和付款倒计时，lockTime 为剩余付款秒数
         */
        // Holders are recycled, so the previous row's countdown is cancelled first, whatever this
        // row's status; otherwise it would keep writing into this row and its finish would remove it.
        if (b!!.timer != null) {
            b.timer!!.cancel()
        }
        when (bean!!.orderStatus) {

            0 -> {
                b?.setVisible(R.id.go_pay, true)
                b?.setVisible(R.id.cancel_order, true)
                b?.setVisible(R.id.ll_pay_time, true)
                // Replaces the order-time text set above with the remaining-pay-time label.
                b?.setText(R.id.tv41_key, "${bean.remainPayTimeLable}: ")
                // lockTime must be non-null for status 0; it is in seconds from the first bind, so
                // 90 becomes a 90000 ms countdown ticking each second, and a later bind counts down
                // only what is left (at least 1 ms, so an expired order is removed by the timer, not
                // during the bind).
                if (bean.lockTime!! > 0) {
                    val deadline = payDeadlines.getOrPut(bean.orderNo) { SystemClock.elapsedRealtime() + bean.lockTime!! * 1000L }
                    b.timer = FormattedCountDownTimer(this@MyGroupBullsAdapter.mContext, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L), 1_000L)
                    b.timer!!.listener = object : FormattedCountDownTimer.FormatTimerCallback {
                        override fun onTicked(l: Long) {
                            // Days are dropped by the modulo. For 1 h 2 min 5 s left the text is
                            // 01:02:05; under an hour the hour part is left out, giving 02:05.
                            val hours = "${formatUnit(l % b.timer!!.dayUnit, b.timer!!.hourUnit)}:"
                            val minutes = formatUnit(l % b.timer!!.hourUnit, b.timer!!.minuteUnit)
                            val seconds = formatUnit(l % b.timer!!.minuteUnit, b.timer!!.secondUnit)
                            var hours1 = if (hours == "00:") "" else hours
                            b.setText(R.id.tv41, "$hours1$minutes:$seconds")
                        }

                        override fun onFinished() {
                            this@MyGroupBullsAdapter.remove(b.position)
                        }
                    }
                    b.timer!!.start()
                    // The same recycled TextView gives the same key, so a rebind replaces the
                    // earlier timer entry.
                    val key = b.getView<TextView>(R.id.tv41).hashCode()
                    timers!!.put(key, b.timer!!)

                } else {
                    // Zero or negative time starts no timer and shows a fixed 00:00.
                    b?.setText(R.id.tv41, "00:00")
                }
            }

            // Paid states hide every payment control and the status time.
            1, 100 -> {
                b?.setVisible(R.id.ll_pay_time, false)
                b?.setVisible(R.id.tv_order_status_time, false)
                b?.setVisible(R.id.go_pay, false)
                b?.setVisible(R.id.cancel_order, false)
            }

            2 -> {
                b?.setVisible(R.id.ll_pay_time, false)
                b?.setVisible(R.id.tv_order_status_time, true)
                b?.setVisible(R.id.go_pay, false)
                b?.setVisible(R.id.cancel_order, false)
                b?.setText(R.id.tv_order_status_time, "${bean.sellDateLable}:${bean.updateDateStr}")
            }
        }


    }

    /**
     * Whole count of l1 in l, padded to two digits (5 gives "05", 123 stays "123"); less than one
     * unit gives "00".
     */
    private fun formatUnit(l: Long, l1: Long): String {
        if (l >= l1) {
            val l2 = l / l1
            if (l2.toString().length == 1) {
                return "0$l2"
            }
            return "$l2"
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
