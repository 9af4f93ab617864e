/*
 * Binds each KeyValue item's key and value into the tv_key and tv_value text views of the row
 * layout passed to the constructor.
 */
package com.quaronor.rancher.adapter;

import com.quaronor.rancher.R;
import com.quaronor.rancher.bean.KeyValue;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public final class KeyValueAdapter extends BaseQuickAdapter {
    public KeyValueAdapter(int layoutResId) {
        super(layoutResId);
    }

    protected void bindKeyValue(BaseViewHolder holder, KeyValue item) {
        if (holder != null) {
            // A null item sets both texts to null instead of throwing.
            holder.setText(R.id.tv_key, item != null ? item.getKey() : null);
        }


        if (holder != null) {
            holder.setText(R.id.tv_value, item != null ? item.getValue() : null);
        }

    }

    @Override
    public void convert(BaseViewHolder holder, Object item) {
        bindKeyValue(holder, (KeyValue) item);
    }
}
