/*
 * Builds a two-level list where each outer row is one FeedTypeData group, shown in a nested
 * RecyclerView driven by its own FeedCowAdapter. The feedType chosen through setFeedType decides
 * whether a group is capped at four rows with a show-more toggle or shown whole, and
 * setListDisabled blanks every row. Clicks inside a child list either open ClaimDetailActivity
 * with the item's id and total amount, or flip the toggle through updateChildList. Each bound row
 * also gets a sticky-header tag from comparing its title with the previous row's, and the
 * companion getters expose two of those tag values.
 */
package com.quaronor.rancher.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.ClaimDetailActivity
import com.quaronor.rancher.bean.FeedDatas
import com.quaronor.rancher.bean.FeedTypeData
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * appContext starts ClaimDetailActivity, spanCount goes to each child adapter's setMode, and datas
 * is the outer list of groups.
 */
class CowAdapter(private val appContext: Context,
                 private val layoutResId: Int,
                 private val spanCount: Int,
                 private val datas: MutableList<FeedTypeData>)
    :BaseQuickAdapter<Any, BaseViewHolder>(layoutResId, datas) {

    /**
     * When true, bindFeedType clears each row instead of building its child list; this only
     * affects rows bound after setListDisabled.
     */
    private var listDisabled = false
    /**
     * 设置当前类型，决定子列表的填充方式
     */
    private var feedType:Int = 0

    /**
     * Fills a fresh child adapter once and needs data.data to be non-null. With more than
     * MAX_VISIBLE_ITEMS entries, only the first four are added and the expand control is shown;
     * otherwise all entries are added and the control is hidden. For 6 entries, entries 0 to 3 are
     * shown.
     */
    private fun bindChildItems(adapter: FeedCowAdapter, data: FeedTypeData) {
        if (data.data!!.size > MAX_VISIBLE_ITEMS) {
            val list = ArrayList<FeedDatas>(MAX_VISIBLE_ITEMS)
            list.clear()
            data.data!!.forEach {
                if (list.size < MAX_VISIBLE_ITEMS) {
                    list.add(it)
                }
            }
            adapter.setShowMore(true)
            adapter.setMoreText("显示更多")
            adapter.setBackgroundRes(R.mipmap.down_more)
            adapter.addData(list)
        } else {
            adapter.setShowMore(false)
            adapter.addData(data.data!!)
        }
    }

    /**
     * Replaces the child's rows: collapsed keeps the first four of list and expanded adds all of
     * it. The control's text and arrow then change, and a full notifyDataSetChanged redraws the
     * child.
     */
    private fun updateChildList(expanded: Boolean, list: ArrayList<FeedDatas>, adapter: FeedCowAdapter) {
        adapter.data.clear()
        val resId: Int
        if (!expanded) {
            val shownList = ArrayList<FeedDatas>(MAX_VISIBLE_ITEMS)
            list.forEach {
                if (shownList.size < MAX_VISIBLE_ITEMS) {
                    shownList.add(it)
                }
            }
            adapter.addData(shownList)
            adapter.setMoreText("显示更多")
            resId = R.mipmap.down_more
        } else {
            adapter.addData(list)
            adapter.setMoreText("隐藏更多")
            resId = R.mipmap.up_less
        }
        adapter.setBackgroundRes(resId)
        adapter.notifyDataSetChanged()
    }

    /**
     * Read at bind time, so only rows bound after this call use the new type.
     */
    fun setFeedType(type:Int){
        feedType = type
    }

    override fun convert(holder: BaseViewHolder, item: Any){
        bindFeedType(holder, item as FeedTypeData)
    }

    protected fun bindFeedType(holder: BaseViewHolder, typeData: FeedTypeData) {
        // Rows with null or empty data, or any row while the list is disabled, get no content: the
        // holder's earlier child list, title and tag are cleared.
        if (typeData.data != null && typeData.data!!.isNotEmpty() && !listDisabled) {
            // A new child adapter is made on every bind, so a child list's expanded state is lost
            // once its row is rebound.
            val childAdapter = FeedCowAdapter(R.layout.item_feed_cow_layout, feedType.toString())

            childAdapter.setMode(spanCount)
            childAdapter.data.clear()
            holder.getView<RecyclerView>(R.id.rv_list_type).layoutManager = LinearLayoutManager(mContext)
            holder.getView<RecyclerView>(R.id.rv_list_type).adapter = childAdapter
            recyclerViews.add(holder.getView<RecyclerView>(R.id.rv_list_type))
            holder.getView<RecyclerView>(R.id.rv_list_type).scrollToPosition(0)
            childAdapter.bindToRecyclerView(holder.getView(R.id.rv_list_type))
            // Types 0 and 3 cap the group at four rows, type 1 shows all rows with no toggle, and
            // any other type leaves the child list empty.
            if(feedType == 0){
                bindChildItems(childAdapter, typeData)
            }
            if(feedType == 3){
                bindChildItems(childAdapter, typeData)
            }
            if(feedType == 1){
                childAdapter.setShowMore(false)
                childAdapter.addData(typeData.data!!)
            }
            childAdapter.onItemChildClickListener = OnItemChildClickListener { adapter, view, position ->
                if(null != mData && mData.size != 0){
                    if(view.id == R.id.bt_bbqrzqr){
                        val intent = Intent(appContext, ClaimDetailActivity::class.java)
                        val feedDatas = childAdapter.getItem(position) as FeedDatas
                        intent.putExtra("projectId", feedDatas.id)
                        intent.putExtra("tag", "cowList1")
                        intent.putExtra("totalAmount", feedDatas.total_amount)
                        appContext.startActivity(intent)
                    }
                    if (view.id == R.id.ll_more_contain) {
                        // The flag is set true when the child shows at most MAX_VISIBLE_ITEMS
                        // rows, and isMoreShown() is passed as expanded. A collapsed list showing
                        // 4 of 6 entries therefore asks for all 6.
                        childAdapter.setMoreShown(childAdapter.data.size <= MAX_VISIBLE_ITEMS)
                        childAdapter.getViewByPosition(position, R.id.ll_more_contain).visibility = View.GONE
                        updateChildList( childAdapter.isMoreShown(),typeData.data!! ,childAdapter)
                    }
                }
            }
            // Position 0 gets headerTagFirst, and each later row compares its title with the
            // previous outer item's title. Titles A, A, B give tags 1, 3, 2.
            if (holder.position == 0) {
                holder.setVisible(R.id.iv_sticky_header_view1, true)
                if (null != typeData.title) {
                    if (typeData.title!!.isNotEmpty()) {
                        holder.setVisible(R.id.tvStickyHeaderView, true)
                        holder.setText(R.id.tvStickyHeaderView, typeData.title)
                    } else {
                        holder.setVisible(R.id.tvStickyHeaderView, false)//标题
                    }
                } else {
                    holder.setVisible(R.id.tvStickyHeaderView, false)//标题
                }
                holder.itemView.tag = headerTagFirst//标记为首个条目
            } else {
                holder.setVisible(R.id.iv_sticky_header_view1, false)
                //设置标题，非首个吸顶项需要设置头部
                if (typeData.title != (getItem(holder.position - 1)!! as FeedTypeData).title) {
                    //此item需要设置头部，并且标记有头部
                    holder.setVisible(R.id.tvStickyHeaderView, true)
                    holder.setText(R.id.tvStickyHeaderView, typeData.title)
                    holder.itemView.tag = headerTagChanged  //标记为头部不相同
                } else {
                    //此item不需要设置头部，并且标记无头部
                    holder.setVisible(R.id.tvStickyHeaderView, false)
                    holder.itemView.tag = headerTagNone
                }
            }
            //设置contentDescription
            holder.itemView.contentDescription = typeData.title

        } else {
            holder.getView<RecyclerView>(R.id.rv_list_type).adapter = null
            holder.setVisible(R.id.iv_sticky_header_view1, false)
            holder.setVisible(R.id.tvStickyHeaderView, false)
            holder.itemView.tag = headerTagNone
        }

    }


    fun setListDisabled(disabled: Boolean) {
        this.listDisabled = disabled
    }


    private val recyclerViews: ArrayList<RecyclerView> = ArrayList()
    /**
     * The header tags are mutable companion values shared by every instance, and MAX_VISIBLE_ITEMS
     * is the cap used by both child-list helpers.
     */
    companion object {
        private val MAX_VISIBLE_ITEMS = 4
        //头部标志类型
        private var headerTagFirst = 1//头部标志类型，首个条目
        private var headerTagChanged = 2//头部标志类型,非首个有不同内容
        private var headerTagNone = 3//头部标志类型，无内容
        fun getHeaderTagNone(): Int {
            return headerTagNone
        }
        fun getHeaderTagChanged(): Int {
            return headerTagChanged
        }



    }
}
