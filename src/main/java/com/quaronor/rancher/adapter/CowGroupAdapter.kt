/*
 * Binds one FeedDatas per row: an image loaded by Glide with a placeholder, text labels, and two
 * figures whose last character is shrunk through SpanUtils. Each row also gets a sex icon, a
 * new-customer badge and a divider. adapterType, set by the owner, only decides whether the herd
 * count is shown.
 */
package com.quaronor.rancher.adapter

import android.view.View
import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.FeedDatas
import com.quaronor.rancher.utils.SpanUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CowGroupAdapter(layoutResId: Int):BaseQuickAdapter<Any, BaseViewHolder>(layoutResId) {

    /**
     * 列表类型，为3时显示qun_counts
     */
    var adapterType:Int = 0

    override fun convert(holder: BaseViewHolder, item: Any){
        bindGroupItem(holder, item as FeedDatas)
    }

    protected fun bindGroupItem(holder: BaseViewHolder, datas: FeedDatas) {
        Glide.with(mContext)
                .load(datas.littleImagePath)
                .placeholder(R.mipmap.default_f)
                .into(holder.getView<ImageView>(R.id.littleImagePath))
        holder.setText(R.id.producttypestr, datas.productTypeStr)
        // A null or empty label hides the view, but its text is still set on the next line.
        if (null == datas.investedPointLabel || datas.investedPointLabel!!.isEmpty()) {
            holder.setVisible(R.id.sy, false)
        } else {
            holder.setVisible(R.id.sy, true)
        }
        holder.setText(R.id.sy, datas.investedPointLabel)
        holder.setText(R.id.limitDayLable, datas.limitDayLabel)
        holder.setText(R.id.nhxx, datas.annualizedLabel)
        var annualizedLen = datas.annualizedStr!!.length

        var limitLen = datas.limitDayStr!!.length
        // annualizedStr and limitDayStr must be non-null. Their last character is shrunk: for
        // "8%", annualizedLen = 2, so "%" is drawn at 0.4 size.
        holder.setText(R.id.xnl, SpanUtils.setRelativeSize(datas.annualizedStr!!, 0.4f, annualizedLen - 1, annualizedLen))
        // limitDayStr gets the same shrinking at 0.6 on its last character: a 3-character string
        // spans indices 2 to 3.
        holder.setText(R.id.yq, SpanUtils.setRelativeSize(datas.limitDayStr!!, 0.6f, limitLen - 1, limitLen))

        if (adapterType == 3) {
            holder.setVisible(R.id.qun_counts, true)
            holder.setText(R.id.qun_counts,datas.bullsCountStr)
        } else {
            holder.setVisible(R.id.qun_counts, false)
        }
        holder.setText(R.id.total_amount, datas.buttonLabel)

        val sex = holder.getView<View>(R.id.iv_cow_sex) as ImageView
        // Only sex values 1 and 0 set the icon; any other value leaves the background the recycled
        // view already had.
        if (datas.sex == 1) {
            sex.setBackgroundResource(R.mipmap.cow)
        }
        if(datas.sex == 0){
            sex.setBackgroundResource(R.mipmap.bull)
        }
        // The badge shows only when noob equals 1; null or any other value hides it.
        if (null == datas.noob || datas.noob != 1) {
            holder.setVisible(R.id.iv_new_customer, false)
        } else {
            holder.setVisible(R.id.iv_new_customer, true)
        }
        // The divider is hidden only on the last row: with 5 items, position 4 hides it.
        if (holder.position == mData.size-1) {
            holder.setVisible(R.id.tv_line, false)
        } else {
            holder.setVisible(R.id.tv_line, true)
        }
    }
}
