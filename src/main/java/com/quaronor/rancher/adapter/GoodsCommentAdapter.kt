/*
 * Binds FeedDatas items into compact cards: a thumbnail, the ear number with its label, title,
 * rate, term, the amount with a claim suffix, a sex icon and the newcomer badge.
 */
package com.quaronor.rancher.adapter

import android.view.View
import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.FeedDatas
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class GoodsCommentAdapter(layoutId: Int) :
  BaseQuickAdapter<FeedDatas, BaseViewHolder>(layoutId) {
  override fun convert(helper: BaseViewHolder?, item: FeedDatas?) {
    Glide.with(mContext)
      .load(item?.littleImagePath)
      .into(helper?.getView<ImageView>(R.id.littleImagePath))
    helper?.setText(R.id.tv_number, "耳标号:" + item?.ear_number)
    helper?.setText(com.gyf.barlibrary.R.id.title, item?.title)
    helper?.setText(R.id.nhxx, item?.nhxx)
    helper?.setText(R.id.annualizedStr, item?.annualizedStr)
    helper?.setText(R.id.limitDayStr, item?.limitDayStr)
    helper?.setText(R.id.total_amount, item?.total_amount.toString()+"元认领")
    // helper must be non-null here; casting a null view reference fails.
    var ivImage = helper?.getView<View>(R.id.iv_sex) as ImageView
    // A sex of 1 sets the cow background and 0 the bull background; any other value keeps the
    // background the reused view already had.
    if (item?.sex==1){
      ivImage.setBackgroundResource(R.mipmap.cow)

    }
    if (item?.sex==0){
      ivImage.setBackgroundResource(R.mipmap.bull)
    }
    // The badge is set visible or hidden on every bind, so reused rows never keep it by mistake.
    if (item?.noob == 1) {// 新客标签
      helper?.setVisible(R.id.iv_new_customer, true)
    } else {
      helper?.setVisible(R.id.iv_new_customer, false)
    }

  }


}
