package com.quaronor.rancher.bean

import com.quaronor.rancher.adapter.MyOrderShopCostAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import java.io.Serializable

data class KeyValue(
    var key: String?,
    var value: String?,
    var type: String?
) : MultiItemEntity, Serializable {
    /**
     * A null or empty type maps to TYPE_KEY_VALUE; any other type must parse as an Int, or toInt
     * throws NumberFormatException.
     */
    override fun getItemType(): Int {
        return when {
            type.isNullOrEmpty() -> MyOrderShopCostAdapter.TYPE_KEY_VALUE
            else -> type!!.toInt()
        }
    }

    /**
     * Body properties are left out of equals, hashCode, toString and copy.
     */
    var keyColor: Int = 0
    var valueColor: Int = 0
    var link: String = ""

    /**
     * Empty type gives TYPE_KEY_VALUE; a null color throws NullPointerException.
     */
    constructor(key: String?, value: String?, keyColor: Int?, valueColor: Int?) : this(key, value, "") {
        this.keyColor = keyColor!!
        this.valueColor = valueColor!!
    }

    /**
     * keyColor stays 0; a null link or valueColor throws.
     */
    constructor(key: String?, value: String?, link: String?, valueColor: Int?) : this(key, value, "") {
        this.link = link!!
        this.valueColor = valueColor!!
    }
}
