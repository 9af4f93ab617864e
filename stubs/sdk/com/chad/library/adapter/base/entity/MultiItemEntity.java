// Stand-in for BaseRecyclerViewAdapterHelper's MultiItemEntity (not served here): an item that
// names its own view type, read by BaseMultiItemQuickAdapter to pick the row layout.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
