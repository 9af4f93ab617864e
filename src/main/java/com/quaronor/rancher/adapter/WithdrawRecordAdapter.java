/*
 * Adapter for withdrawal records. Each list item is cast to WithdrawRecordBean and passed, with
 * its holder, to bindRecord.
 */
package com.quaronor.rancher.adapter;

import com.quaronor.rancher.bean.WithdrawRecordBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public final class WithdrawRecordAdapter extends BaseQuickAdapter {
    protected void bindRecord(BaseViewHolder holder, WithdrawRecordBean item) {

    }

    @Override
    public void convert(BaseViewHolder holder, Object item) {
        bindRecord(holder, (WithdrawRecordBean) item);
    }
}
