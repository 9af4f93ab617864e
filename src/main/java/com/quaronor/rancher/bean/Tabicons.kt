/*
 * Holds eight nullable string fields; as a Serializable data class, equality, hashCode and copy()
 * take all eight into account.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class Tabicons(var key: String?, var headerTitle: String?, var subtitle: String?, var shopIcons: String?, var id: String?,
                    var path: String?, var pathGray: String?, var title: String?) : Serializable {
}
