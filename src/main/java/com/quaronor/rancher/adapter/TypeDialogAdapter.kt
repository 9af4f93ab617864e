/*
 * Builds a filter dialog list where each SubTitles group shows its title above a four-column grid
 * of options run by a nested DataDialogAdapter. Choices are kept per group in selectedParams. They
 * are seeded from options whose selectTag is "1" when the group binds, then changed by taps in the
 * grid. A tap on an unselected option clears the other options' selectTag.
 */
package com.quaronor.rancher.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.SubTitle
import com.quaronor.rancher.bean.SubTitles
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 筛选 item
 */

class TypeDialogAdapter(layoutResId: Int) : BaseQuickAdapter<SubTitles, BaseViewHolder>(layoutResId) {
    /**
     * Maps each group's parameter name to the id of its chosen option; a group with nothing chosen
     * has no key.
     */
    private var selectedParams: HashMap<String, String> = HashMap()
    override fun convert(helper: BaseViewHolder, item: SubTitles?) {
        bindSubTitles(helper, item!!)
    }

    protected fun bindSubTitles(helper: BaseViewHolder, item: SubTitles) {
        helper.setText(R.id.tv_type, item.title)
        if (item.subTitles != null && item.subTitles!!.size > 0) {
            for (subTitle in item.subTitles!!) {
                if ("1" == subTitle.selectTag) {//选中
                    // If several options arrive marked "1", the last one in the list wins the map
                    // entry.
                    selectedParams[item.parameter!!] = subTitle.id.toString()
                }
            }
            val rvData = helper.getView<RecyclerView>(R.id.rv_list_data)
            // A new grid layout manager and DataDialogAdapter are created on every bind, so the
            // grid is rebuilt from item.subTitles each time the row is shown.
            val gridLayoutManager = GridLayoutManager(mContext, 4)
            rvData.layoutManager = gridLayoutManager
            val dataAdapter = DataDialogAdapter(R.layout.item_dialog_data_layout, item.parameter!!)
            helper.addOnClickListener(R.id.tv_item)
            dataAdapter.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, tempPosition ->
                if (view.id == R.id.tv_item) {
                    val subTitle = dataAdapter.getItem(tempPosition) as SubTitle
                    if ("1" == subTitle.selectTag) {//已选中
                        selectedParams.remove(item.parameter!!)
                        subTitle.selectTag = "0"
                        dataAdapter.notifyDataSetChanged()
                    } else {//未选中
                        // Example: with options A, B and C and B selected, tapping C sets A and B
                        // to "0", marks C "1" and stores C's id in selectedParams.
                        for ((position) in dataAdapter.data.withIndex()) {
                            if (position != tempPosition) {
                                (dataAdapter.data[position] as SubTitle).selectTag = "0"
                            }
                        }
                        // The tapped option is looked up through mData at the holder's position at
                        // tap time, not through the bound item.
                        mData[helper.position].subTitles!![tempPosition].selectTag = "1"
                        selectedParams.put(dataAdapter.typeId!!, mData[helper.position].subTitles!![tempPosition].id!!)
                        dataAdapter.notifyDataSetChanged()
                    }
                }
            }
            rvData.adapter = dataAdapter
            dataAdapter.addData(item.subTitles!!)
        }
    }
}
