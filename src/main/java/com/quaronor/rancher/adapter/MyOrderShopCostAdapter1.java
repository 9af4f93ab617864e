/*
 * Renders order cost rows from KeyValue items in three registered styles. Red and gray rows share
 * one layout and differ only in text color. The summary row has its own layout and also fills the
 * count, total and discount texts from the adapter's fields.
 */
package com.quaronor.rancher.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.quaronor.rancher.R;
import com.quaronor.rancher.bean.KeyValue;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class MyOrderShopCostAdapter1 extends BaseMultiItemQuickAdapter {
    private String count;
    private String discount;
    private String total;
    private Context context;

    public MyOrderShopCostAdapter1(Context context, List<KeyValue> data) {
        super(data);
        this.context = context;
        addItemType(TYPE_RED, R.layout.item_shop_info0_layout);
        addItemType(TYPE_SUMMARY, R.layout.item_shop_info2_layout);
        addItemType(TYPE_GRAY, R.layout.item_shop_info0_layout);
    }

    protected void bindItem(BaseViewHolder holder, KeyValue item) {
        holder.setText(R.id.tv_key,item.getKey());
        holder.setText(R.id.tv_value,item.getValue());
        if (TYPE_GRAY == holder.getItemViewType()) {
            holder.setTextColor(R.id.tv_key, ContextCompat.getColor(context, R.color.c999999));
            holder.setTextColor(R.id.tv_value, ContextCompat.getColor(context, R.color.c999999));
        }
        if (TYPE_RED == holder.getItemViewType()) {
            holder.setTextColor(R.id.tv_key, ContextCompat.getColor(context, R.color.cFF373C));
            holder.setTextColor(R.id.tv_value, ContextCompat.getColor(context, R.color.cFF373C));
        }
        if (TYPE_SUMMARY == holder.getItemViewType()){
            // Fields are joined as-is: count "3", total "59.00" and discount "5.00" render 共3件商品,
            // ￥59.00 and (已优惠￥5.00).
            holder.setText(R.id.tv_my_order_count,"共" + count + "件商品");
            holder.setText(R.id.tv_my_order_total,"￥" + total);
            holder.setText(R.id.tv_my_order_dis_p," (已优惠￥" + discount + ")");
        }
        // Runs after the type colors, so a nonzero per-item color overrides them, and 0 means no
        // override. Only rows with a value color register a click on tv_value.
        if (item.getValueColor() != 0){
            holder.setTextColor(R.id.tv_value, item.getValueColor());
            holder.addOnClickListener(R.id.tv_value);
        }
        if (item.getKeyColor() != 0)
            holder.setTextColor(R.id.tv_key, item.getKeyColor());
    }

    @Override
    protected void convert(BaseViewHolder holder, Object item) {
        bindItem(holder, (KeyValue) item);
    }


    /**
     * View type ids passed to addItemType and compared against holder.getItemViewType() in
     * bindItem.
     */
    public static int TYPE_GRAY = 1;
    public static int TYPE_RED = 2;
    public static int TYPE_SUMMARY = 3;
    public static int TYPE_OTHER = 4;
}
