/*
 * Binds FeedDatas items into list rows, picking which count, description and tag views appear from
 * the constructor's type string and from the row position. Each convert call first hides the
 * optional views, then shows only what the current type and item need, because row views are
 * reused between items. Hosting code sets the mode, more-footer text, background and show-more
 * flag through setters; these only store values, so the list must be refreshed for them to take
 * effect. The moreShown flag is shared by all rows and changes as rows bind, so where the footer
 * appears depends on bind order.
 */
package com.quaronor.rancher.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.FeedDatas
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SpanUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 *饲料牛适配器
 */
class FeedCowAdapter(layoutId: Int, private val type: String?) :
    BaseQuickAdapter<FeedDatas, BaseViewHolder>(layoutId) {

    /**
     * While false, the more footer stays hidden in every row, even in the second mode.
     */
    private var showMore = false
    private var backgroundRes = 0

    /**
     * Values meant for setMode; the default mode 0 matches neither, so neither mode branch runs
     * until setMode is called.
     */
    companion object {
        private var modeFirst = 1
        private var modeSecond = 2
        fun getModeFirst(): Int = modeFirst
        fun getModeSecond(): Int = modeSecond
    }

    private var mode = 0
    fun setBackgroundRes(backgroundRes: Int) {
        this.backgroundRes = backgroundRes
    }

    /**
     * Type "1" shows the buy-point count and, for a newcomer item at position 0, the tag strips;
     * "0" shows only the description; "3" shows the bull count and hides the description; any
     * other type leaves all five reset views hidden.
     */
    override fun convert(helper: BaseViewHolder?, item: FeedDatas?) {
        var ivImage = helper?.getView<ImageView>(R.id.littleImagePath)
        Glide.with(mContext)
            .load(item?.littleImagePath)
            .placeholder(R.mipmap.default_f)
            .into(ivImage)

        // Reset before the type switch so a reused row keeps nothing shown for an earlier item or
        // type.
        helper!!.setVisible(R.id.qun_counts, false)
        helper.setVisible(R.id.pin_counts, false)
        helper.setVisible(R.id.ll_cow_des, false)
        helper.setVisible(R.id.ll_pin_content_tag_bottom, false)
        helper.setVisible(R.id.ll_pin_content_tag_top, false)
        when (type) {
            "1" -> {
                if (item!!.enabelBuyPointStr != null && item.enabelBuyPointStr!!.isNotEmpty()) {
                    helper.setVisible(R.id.pin_counts, true)
                    helper.setText(R.id.pin_counts, item.enabelBuyPointStr)
                }
                helper.setVisible(R.id.ll_cow_des, true)

                // Only the row at position 0 can carry the newcomer tags.
                when (helper.position) {
                    0 -> {
                        if (item.noob == 1) {// 新客标签
                            helper.setVisible(R.id.ll_pin_content_tag_bottom, true)
                            helper.setVisible(R.id.ll_pin_content_tag_top, true)
                            helper.setText(R.id.pin_tag_title_top, item.topTip)
                            helper.setText(R.id.pin_tag_title_bottom, item.bottomTip)
                            if (item.tagImagePaths != null && item.tagImagePaths!!.isNotEmpty()) {
                                // A rebind replaces the tag images of the earlier bind.
                                helper.getView<LinearLayout>(R.id.ll_new_tag).removeAllViews()
                                for (path in item.tagImagePaths!!) {
                                    val img = ImageView(mContext)
                                    // Each tag image is 72 by 17 dp, converted to pixels for its
                                    // layout params.
                                    val width = AppUtils.dpToPx(mContext!!, 72f)
                                    val height = AppUtils.dpToPx(mContext!!, 17f)
                                    img.layoutParams = LinearLayout.LayoutParams(width, height)
                                    Glide.with(mContext!!).load(path).into(img)
                                    helper.getView<LinearLayout>(R.id.ll_new_tag).addView(img)
                                }
                            }
                        }
                    }

                }
            }
            "0" -> {
                helper.setVisible(R.id.ll_cow_des, true)
            }
            "3" -> {
                helper.setVisible(R.id.qun_counts, true)
                helper.setText(R.id.qun_counts, item!!.bullsCountStr)
                helper.setVisible(R.id.ll_cow_des, false)
            }
        }

        if (modeFirst == mode) {
            helper.setVisible(R.id.moreLabel, true)
            helper.setVisible(R.id.insurance_img, false)

        }
        if (modeSecond == mode) {
            helper.setVisible(R.id.insurance_img, true)
            helper.setVisible(R.id.moreLabel, false)

            helper.setText(R.id.tv_down_more, moreText)
            helper.setBackgroundRes(R.id.ll_more_contain, backgroundRes)
            if (showMore) {
                // Example with 10 rows bound in order 0 to 9: position 3 shows the footer and sets
                // moreShown, and position 9 shows it again and clears the flag, so the next pass
                // starts over. If position 3 rebinds while the flag is still set, the footer is
                // hidden there.
                if (!moreShown && helper.position == 3) {
                    helper.setVisible(R.id.ll_more_contain, true)
                    helper.setText(R.id.tv_down_more, moreText)
                    helper.setBackgroundRes(R.id.ll_more_contain, backgroundRes)

                    moreShown = true
                } else if (moreShown && helper.position == data.size - 1) {
                    moreShown = false
                    helper.setVisible(R.id.ll_more_contain, true)
                    helper.setText(R.id.tv_down_more, moreText)
                    helper.setBackgroundRes(R.id.ll_more_contain, backgroundRes)
                } else {
                    helper.setVisible(R.id.ll_more_contain, false)
                }
            } else {
                helper.setVisible(R.id.ll_more_contain, false)
            }

        }

        // Clicks on these four child views reach the adapter's child click listener together with
        // the row position.
        helper.addOnClickListener(R.id.moreLabel)
        helper.addOnClickListener(R.id.vLook)
        helper.addOnClickListener(R.id.ll_more_contain)
        helper.addOnClickListener(R.id.bt_bbqrzqr)

        var insuranceImg = helper.getView<ImageView>(R.id.insurance_img)
        // The insurance image is loaded in every mode; only its visibility depends on the mode.
        GlideHelper.loadImage(mContext!!, insuranceImg, item!!.insuranceImagePath);

        if (item.tagImagePath != null && item.tagImagePath!!.isNotEmpty()) {
            GlideHelper.loadImage(
                mContext!!,
                helper.getView<ImageView>(R.id.iv_cow_type),
                item.tagImagePath
            )
            helper.setVisible(R.id.iv_cow_type, true)
        } else {
            helper.setVisible(R.id.iv_cow_type, false)
        }

        helper.setText(R.id.producttypestr, item.productTypeStr)
        helper.setText(R.id.limitDayLable, item.limitDayLabel)
        // INVISIBLE rather than GONE keeps the label's space in the layout when it has no text.
        if (item.moreLabel != null && item.moreLabel!!.isNotEmpty()) {
            helper.setText(R.id.moreLabel, item.moreLabel)
            helper.getView<TextView>(R.id.moreLabel).visibility = View.VISIBLE
        } else {
            helper.getView<TextView>(R.id.moreLabel).visibility = View.INVISIBLE
        }

        helper.setText(R.id.nhxx, item.annualizedLabel)

        // The span covers the last character. For "12%" the length is 3, giving the range 2 to 3.
        // annualizedStr must be non-null here or the !! throws.
        val annualizedLength = item.annualizedStr!!.length
        val limitDayLength = item.limitDayStr.length
        helper.setText(
            R.id.annualizedStr,
            SpanUtils.setRelativeSize(item.annualizedStr!!, 0.6f, annualizedLength - 1, annualizedLength)
        )
        helper.setText(
            R.id.limitDayStr,
            SpanUtils.setRelativeSize(item.limitDayStr!!, 0.6f, limitDayLength - 1, limitDayLength)
        )

        helper.setText(R.id.total_amount, item.buttonLabel)
        if (item.sexImagePath != null && item.sexImagePath!!.isNotEmpty()) {
            Glide.with(mContext).load(item.sexImagePath).into(helper.getView<ImageView>(R.id.iv_sex))
            helper.setVisible(R.id.iv_sex, true)
        } else {
            helper.setVisible(R.id.iv_sex, false)
        }


        // The newcomer badge is hidden on every row, whatever the item's noob value.
        helper.setVisible(R.id.iv_new_customer, false)
    }

    private var moreText = ""
    fun setMoreText(moreText: String) {
        this.moreText = moreText
    }

    fun setShowMore(show: Boolean) {
        this.showMore = show
    }

    /**
     * Set when the footer first shows at position 3 and cleared when it shows at the last
     * position; setMoreShown lets callers reset it between passes.
     */
    private var moreShown = false
    fun isMoreShown(): Boolean {
        return moreShown
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    public fun setMoreShown(shown: Boolean) {
        this.moreShown = shown
    }
}
