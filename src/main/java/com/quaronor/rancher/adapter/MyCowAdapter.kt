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
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MyCowAdapter(layoutResId: Int, private val timers: SparseArray<CountDownTimer>?) : BaseQuickAdapter<MyCowBean, MyCowAdapter.VH>(
  layoutResId
) {

  class VH(view: View) : BaseViewHolder(view) {
    var timer: FormattedCountDownTimer? = null
  }

  /** When each unpaid order (by order number) stops waiting for payment, so a rebind shows what is left. */
  private val payDeadlines = HashMap<String?, Long>()

  /**
   * Returns the whole number of units in curMills, zero-padded to two digits, or "00" when below
   * one unit. Three or more digits pass through unpadded. Example: 125000 with unit 60000 gives
   * "02".
   */
  private fun formatTimeUnit(curMills: Long, unit: Long): String {
    if (curMills >= unit) {
      val curTime = curMills / unit
      return if (curTime.toString().length == 1) {
        "0$curTime"
      } else {
        curTime.toString()
      }
    }
    return "00"
  }

  /**
   * Cancels every timer registered through convert. Does nothing on a null or empty array. Entries
   * stay in the array after cancelling.
   */
  fun cancelAll() {
    if (timers?.size()==0) return

    for (i in 0 until (timers?.size() ?: 0)) {
      if (timers?.get(timers.keyAt(i)) != null)
        timers[timers.keyAt(i)].cancel()//如果有timer按key取出并取消
    }
  }

  /** A row scrolled out into the pool has no position: its countdown stops, and starts again at the next bind. */
  override fun onViewRecycled(holder: VH) {
    super.onViewRecycled(holder)
    holder.timer?.cancel()
  }

  @SuppressLint("SetTextI18n")
  override fun convert(helper: VH?, bean: MyCowBean?) {
    helper?.setText(R.id.order_no, bean?.orderNoLable + ":" + bean?.orderNo)
    helper?.setText(R.id.order_des, bean?.orderStatusStr)
    // bean and its sex must be non-null here, or !! throws.
    helper?.setText(R.id.sex, bean?.sexLable + ":" +  GenderUtil.getGenderLabel(bean?.sex!!))
    var earNumber = bean?.earNumber
    helper?.setVisible(R.id.ear_numner, earNumber!=null && earNumber.isNotEmpty())
    helper?.setText(R.id.ear_numner, bean?.earNumberLable + ":" + bean?.earNumber)
    helper?.setText(R.id.dead_time, bean?.termLabel + ":" +  bean?.termStr)
    // Cleared so that a recycled row shows no countdown left over from an earlier bean.
    helper?.setText(R.id.stay_time, "")
    helper?.setText(R.id.lable_interestAmount, bean?.interestAmountLabel + ":")
    helper?.setText(R.id.interestAmount, bean?.interestAmountStr)
    helper?.setText(R.id.lable_amount, bean?.totalAmountLabel + ":")
    helper?.setText(R.id.amount, bean?.amountStr)

    Glide.with(mContext).load(bean?.path).placeholder(R.mipmap.default_f).into(helper?.getView<ImageView>(R.id.image))
    helper?.setText(R.id.go_pay, "付款")
    helper!!.addOnClickListener(R.id.go_pay)
    helper?.setText(R.id.cancel_order, "取消订单")
    helper.addOnClickListener(R.id.cancel_order)
    helper?.setText(R.id.sale_interest, bean?.interestAmountLabel + ":" + bean?.interestAmountStr)
    helper?.setVisible(R.id.sale_time, false)
    // Only a sold order of project type 2 changes these two, so every other row puts them back.
    helper?.setVisible(R.id.sale_interest, false)
    helper?.setVisible(R.id.ll_interest, true)
    // A recycled holder may still run the previous bean's timer. Stop it before this row is bound,
    // whatever its status, so it no longer writes into this row or removes it.
    helper?.timer?.cancel()
    if (bean!!.orderStatus == 0) {
      helper?.setVisible(R.id.go_pay, true)
      helper?.setVisible(R.id.cancel_order, true)
      helper?.setVisible(R.id.ll_pay_time, true)
      helper?.setText(R.id.pay_time, bean.remainPayTimeLable + ": ")
      if (bean?.lockTime!! > 0) {
        // lockTime is taken as seconds from the first bind, ticking once per second. Example: 90
        // gives 90000 ms; a later bind counts down only what is left of it (at least 1 ms, so an
        // order already past its deadline is removed by the timer, not during the bind).
        val deadline = payDeadlines.getOrPut(bean.orderNo) { SystemClock.elapsedRealtime() + bean.lockTime!! * 1000L }
        helper.timer = FormattedCountDownTimer(mContext, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L), 1000)
        helper.timer?.listener = object : FormattedCountDownTimer.FormatTimerCallback {
          override fun onFinished() {
            // Removes whatever item the holder is at when time runs out.
            remove(helper.position)
          }

          override fun onTicked(formatedRemainTime: Long) {
            val hours = "${formatTimeUnit(formatedRemainTime % helper.timer!!.dayUnit, helper.timer!!.hourUnit)}:"
            val mins = "${formatTimeUnit(formatedRemainTime % helper.timer!!.hourUnit, helper.timer!!.minuteUnit)}"
            val seconds  = "${formatTimeUnit(formatedRemainTime % helper.timer!!.minuteUnit, helper.timer!!.secondUnit)}"

            //小时为0时不显示
            helper.setText(R.id.stay_time, (if(hours != "00:") hours else "" ) + mins + ":" + seconds)
          }

        }
        helper.timer?.start()
        // Keyed by the row's TextView, so a recycled row replaces its own entry instead of adding
        // one. Requires a non-null timers array.
        timers!!.put(helper.getView<TextView>(R.id.stay_time).hashCode(), helper.timer!!)
      } else {
        // A non-positive lockTime shows a stopped clock and starts no timer.
        helper?.setText(R.id.stay_time, "00:00")
      }

    } else if (bean?.orderStatus == 2) {
      if (bean?.projectType == 2 && bean?.projectId == -1) {
        helper?.setVisible(R.id.sale_interest, true)
        helper?.setVisible(R.id.ll_interest, false)
        helper?.setVisible(R.id.sale_time, false)
      } else {
        helper?.setVisible(R.id.sale_interest, false)
        helper?.setVisible(R.id.ll_interest, true)
        helper?.setVisible(R.id.sale_time, true)
        helper?.setText(R.id.sale_time, "${bean.sellDateLable}:" + bean.updateDateStr)
      }
      helper?.setVisible(R.id.ll_pay_time, false)
      helper?.setVisible(R.id.go_pay, false)
      helper?.setVisible(R.id.cancel_order, false)
    } else {
      helper?.setVisible(R.id.ll_pay_time, false)
      helper?.setVisible(R.id.go_pay, false)
      helper?.setVisible(R.id.cancel_order, false)
    }
  }
}
