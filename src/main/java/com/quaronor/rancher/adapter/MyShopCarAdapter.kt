/*
 * Binds shopping-cart rows, each with an image, name, unit, price, a count stepper, a selection
 * icon and a delete button revealed by sliding the row. Count taps never change the bean here:
 * each accepted tap posts a MyGoodsBeanTag event with the new count and sets the shared updating
 * flag, so every stepper ignores taps until setUpdating(false) is called. The slidingButton field
 * holds the one row recorded as open; opening another row closes it first, and a content tap while
 * it is set only closes it. Content and delete taps go to the listener from setItemClickListener,
 * which must be set before the first tap.
 */
package com.quaronor.rancher.adapter

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.MyGoodsBean
import com.quaronor.rancher.bean.MyGoodsBeanTag
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.GoodsCarUtils
import com.quaronor.rancher.widget.SlidingButtonView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import org.greenrobot.eventbus.EventBus
import unnamed.AddCallback
import unnamed.OnItemButtonListener
import unnamed.ReduceCallback

class MyShopCarAdapter(layoutResId: Int) : BaseQuickAdapter<MyGoodsBean, BaseViewHolder>(layoutResId), SlidingButtonView.SlidingButtonListener {
    /**
     * Row recorded as slid open, or null; set by setSlidingView and cleared only by
     * closeSlidingButton.
     */
    private var slidingButton: SlidingButtonView? = null
    /**
     * One flag for the whole adapter, not per row: a pending change on any row blocks the steppers
     * of all rows.
     */
    private var updating: Boolean = false
    private var editMode: Boolean = false

    /**
     * 判断是否有侧滑按钮打开
     */
    private fun isSlidingButtonOpen(): Boolean {
        // True whenever a row is recorded, whatever the state of that row's view.
        return slidingButton != null
    }

    /**
     * 记录打开的侧滑按钮
     */
    override fun setSlidingView(slidingButtonView: View) {
        // The cast throws ClassCastException if any other kind of View is passed.
        slidingButton = slidingButtonView as SlidingButtonView
    }

    /**
     * 关闭其他已打开的侧滑按钮
     */
    override fun onOtherSlidingButtonOpened(slidingButtonView: SlidingButtonView) {
        //判断是否有侧滑按钮打开
        if (isSlidingButtonOpen() && slidingButton != slidingButtonView) {
            // Closes the recorded row before the newly opened one is stored through
            // setSlidingView.
            closeSlidingButton()
        }
    }

    override fun convert(holder: BaseViewHolder?, item: MyGoodsBean) {
        // item.path must be non-null; the !! throws otherwise.
        GlideHelper.loadImage(mContext, holder?.getView(R.id.iv_pic), item.path!!)
        // A local: the field tracks only the row the user slid open (setSlidingView).
        val slidingButton = holder?.getView<SlidingButtonView>(R.id.sb)
        // Routes this row's slide callbacks to setSlidingView and onOtherSlidingButtonOpened
        // above.
        slidingButton!!.setSlidingButtonListener(this)
        holder?.setText(R.id.tv_goods_name, item.goodsName)
        holder?.setText(R.id.tv_stockUnit, item.stockUnit)
        holder?.setText(R.id.tv_price, item.salingPriceStr)
        // Delete and choose taps also reach the base adapter's child-click listener.
        holder?.addOnClickListener(R.id.tv_delete)!!.addOnClickListener(R.id.iv_choose)

        val utils = holder?.getView<GoodsCarUtils>(R.id.tv_count)
        utils!!.needRequest = true
        // Only the displayed count is set; item.goodsCount keeps its loaded value until the list
        // data is replaced.
        utils.setAmount(item.goodsCount.toString())

        utils.setReduceCall(object : ReduceCallback {
            override fun onReduce(amount: String) {
                Log.i("tag21", "------")
                // Example: two quick minus taps at count 3 post one event for 2, because the first
                // tap sets updating.
                if (isUpdating()) {
                    return
                }
                val utils1 = holder?.getView<GoodsCarUtils>(R.id.tv_count)
                // A count of "1" is the floor: the display is reset to 1, a toast shows and no
                // event is posted.
                if (utils1!!.getAmount() == "1") {
                    ToastUtil.showToast(mContext, "不能再减少啦！")
                    utils1.setAmount("1")
                    return
                }

                setUpdating(true)
                // The new count comes from the bound item, not the stepper text: goodsCount 3
                // posts 2, with the row's current position, goods id, selection flag and code
                // 100004.
                EventBus.getDefault().post(MyGoodsBeanTag(holder!!.position, item.goodsId, item.isSelected, item.goodsCount - 1, 100004))
            }
        })
        utils?.setAddCall(object : AddCallback {
            override fun onAdd(amount: String) {
                Log.i("tag21", "+++++")
                if (isUpdating()) {
                    return
                }

                val utils1 = holder?.getView<GoodsCarUtils>(R.id.tv_count)
                // parseInt throws NumberFormatException if the amount text is not an integer; at
                // 99 or above the display is clamped to 99 and nothing is posted.
                if (Integer.parseInt(utils1!!.getAmount()) >= 99) {
                    utils1.setAmount("99")
                    ToastUtil.showToast(mContext, "不能再添加啦！")
                    return
                }

                setUpdating(true)
                // Example: goodsCount 5 posts 6 with code 10003.
                EventBus.getDefault().post(MyGoodsBeanTag(holder!!.position, item.goodsId, item.isSelected, item.goodsCount + 1, 10003))

            }
        })
        // Only isSelected == 1 shows the chosen icon; any other value shows the unchosen one.
        if (item.isSelected == 1) {
            holder!!.getView<ImageView>(R.id.iv_select).background = mContext.getDrawable(R.mipmap.choose_pay)
        } else {
            holder!!.getView<ImageView>(R.id.iv_select).background = mContext.getDrawable(R.mipmap.unchoose_pay)
        }
        val contentLayout = holder!!.getView<RelativeLayout>(R.id.layout_content)
        val layoutParams = contentLayout.layoutParams
        // Example: a 1080 px screen at density 3 gives 1080 - 90 = 990 px for the content width.
        layoutParams.width = AppUtils.getScreenWidth(mContext) - AppUtils.dpToPx(mContext, 30f)
        holder.getView<RelativeLayout>(R.id.layout_content).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // While a row is recorded, a content tap only closes it and never reaches the item
                // listener.
                if (isSlidingButtonOpen()) {
                    closeSlidingButton()
                } else {
                    val position = holder.position
                    // position is read at tap time, so it reflects moves since binding; a null
                    // listener throws here.
                    itemClickListener!!.onItemButtonClick(v, position)
                }
            }
        })

        holder.getView<TextView>(R.id.tv_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val position = holder.position
                // The delete tap is reported as onItemButtonLongClick with the row position, and
                // the recorded row is left open.
                itemClickListener!!.onItemButtonLongClick(v, position)
            }
        })
    }

    private var itemClickListener: OnItemButtonListener? = null

    /**
     * 设置子项点击监听
     *
     * @param itemClickListener
     */
    fun setItemClickListener(itemClickListener: OnItemButtonListener) {
        this.itemClickListener = itemClickListener
    }

    /**
     * Must be reset to false once the posted change is handled, or every stepper stays locked.
     */
    fun setUpdating(updating: Boolean) {
        this.updating = updating
    }

    fun isUpdating(): Boolean {
        return updating
    }

    fun getItemClickListener(): OnItemButtonListener? {
        return itemClickListener
    }

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    /**
     * After this, isSlidingButtonOpen is false, so the next content tap reaches the item listener.
     */
    fun closeSlidingButton() {
        // Does nothing to the rows when none was slid open (a delete tapped without sliding).
        slidingButton?.closeMenu()
        slidingButton = null
    }
}
