/*
 * Empty BaseQuickAdapter subclass: convert does nothing, and onBindViewHolder is overridden
 * without calling the superclass, so rows bind no data.
 */
package com.quaronor.rancher.base.baseFragment;

import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class BaseAdapter1 extends BaseQuickAdapter {

    @Override
    protected void convert(BaseViewHolder helper, Object item) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
