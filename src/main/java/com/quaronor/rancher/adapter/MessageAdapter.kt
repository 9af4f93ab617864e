/*
 * Binds message rows whose content can slide aside to reveal a delete action, turning each MsgBean
 * into name, content, time and an icon. The adapter listens to every row's SlidingButtonView and
 * keeps at most one open row in slidingButton. When another row opens, or the content is tapped,
 * that open row is closed first. Content taps with no open row go to listener.onItemButtonClick,
 * and delete taps go to listener.onItemButtonLongClick. listener must be set before any tap, since
 * both calls use !!.
 */
package com.quaronor.rancher.adapter

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.MsgBean
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.widget.SlidingButtonView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.OnItemButtonListener

class MessageAdapter(layoutResId: Int): BaseQuickAdapter<Any, BaseViewHolder>(layoutResId),
    SlidingButtonView.SlidingButtonListener {
    /**
     * The one row whose menu is open, or null when none is; set by setSlidingView and cleared by
     * closeSlidingButton.
     */
    private var slidingButton: SlidingButtonView? = null

    /**
     * Call only after hasSlidingButton returns true, otherwise the !! throws.
     */
    private fun closeSlidingButton() {
        slidingButton!!.closeMenu()
        slidingButton = null
    }

    private fun hasSlidingButton(): Boolean {
        return slidingButton != null
    }

    override fun setSlidingView(view: View) {
        this.slidingButton = view as SlidingButtonView
    }

    override fun onOtherSlidingButtonOpened(slidingButtonView: SlidingButtonView) {
        // Closes the remembered row only when it is a different view from the one now opening, so
        // at most one menu stays open.
        if (hasSlidingButton() && slidingButton !== slidingButtonView) {
            closeSlidingButton()
        }
    }

    public override fun convert(holder: BaseViewHolder?, item: Any?) {
        // Every item must be a MsgBean or null; any other type throws ClassCastException here.
        convertMessage(holder, item as MsgBean?)
    }

    protected fun convertMessage(holder: BaseViewHolder?, bean: MsgBean?){
        // A local: the field tracks only the row the user slid open (setSlidingView).
        val slidingButton = holder?.getView(R.id.sb) as SlidingButtonView?
        slidingButton!!.setSlidingButtonListener(this)
        holder!!.addOnClickListener(R.id.layout_content)
        val layoutParams = holder.getView<RelativeLayout>(R.id.layout_content).layoutParams
        // The content width is the screen width minus 30dp; for example, if getScreenWidth gives
        // 1080 and dpToPx gives 90, the width is 990.
        layoutParams.width = AppUtils.getScreenWidth(mContext) - AppUtils.dpToPx(mContext, 30f)
        holder.getView<RelativeLayout>(R.id.layout_content).setOnClickListener { view ->
            if (hasSlidingButton()) {
                closeSlidingButton()
            } else {
                // The position is read when the tap happens, not at bind time, so it follows later
                // inserts or removals.
                val position = holder.position
                listener!!.onItemButtonClick(view, position)
            }
        }
        holder.getView<TextView>(R.id.tv_delete).setOnClickListener { view ->
            val position = holder.position
            listener!!.onItemButtonLongClick(view, position)
        }
        val iconRes: Int
        // Status 0 gets the darker colours and the messge_new icon; any other status, or a null
        // bean, gets grey text and messge_old.
        if (bean != null&&bean.status == 0) {
            holder?.setTextColor(R.id.tv_messege_name,
                ContextCompat.getColor(mContext, R.color.c323232))
            holder?.setTextColor(R.id.tv_messege_content,
                ContextCompat.getColor(mContext, R.color.c666666))
            holder?.setTextColor(R.id.tv_messege_time,
                ContextCompat.getColor(mContext, R.color.c666666))
            iconRes = R.mipmap.messge_new
        } else {
            holder?.setTextColor(R.id.tv_messege_name,
                ContextCompat.getColor(mContext, R.color.c999999))
            holder?.setTextColor(R.id.tv_messege_content,
                ContextCompat.getColor(mContext, R.color.c999999))
            holder?.setTextColor(R.id.tv_messege_time,
                ContextCompat.getColor(mContext, R.color.c999999))
            iconRes = R.mipmap.messge_old
        }
        holder?.setImageDrawable(R.id.msg_icon, ContextCompat.getDrawable(mContext, iconRes))
        holder.setText(R.id.tv_messege_name,bean!!.title)
        holder?.setText(R.id.tv_messege_content,bean.content)
        holder?.setText(R.id.tv_messege_time,bean.receive_time)
    }

    var listener:OnItemButtonListener?=null
}
