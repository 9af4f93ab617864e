/*
 * Supplies TabGroupView with one inflated view per TabBean. count follows the list's current size,
 * and getView builds the view for one position. The icon is loaded through Glide with a
 * placeholder, and the label is taken from textId.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.TabBean
import com.quaronor.rancher.widget.TabGroupView

class BottomTabAdapter(private val mContext: Context, private var mData: ArrayList<TabBean>) : TabGroupView.TabAdapter {
    override val count: Int get() = mData.size

    override fun getView(position: Int, group: ViewGroup): View {
        val bottomTabBean = mData[position]
        // Inflated with the group as parent but not attached, so layout params come from the group
        // and the caller adds the view.
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.layout_bottom_tab_defalut, group, false)
        // Only position 0 uses iconId. With three tabs, position 0 loads iconId and positions 1
        // and 2 load unIconId. The adapter keeps no selection state of its own.
        val defaultImage = if (position == 0) {
            bottomTabBean.iconId
        } else {
            bottomTabBean.unIconId
        }
        Glide.with(mContext).load(defaultImage)
                .placeholder(R.mipmap.default_f)
                .into(itemView.findViewById<ImageView>(R.id.bottom_tab_icon))
        with(itemView.findViewById<TextView>(R.id.bottom_tab_text)) {
            text = bottomTabBean.textId
        }
        return itemView
    }
}
