/*
 * Wraps one page of MsgBean items with page counts and an unread total.
 */
package com.quaronor.rancher.bean

import java.io.Serializable
import java.util.ArrayList

/**
 * Plain class, so equality compares references, not fields.
 */
class MsgListBean(
    var pages: Int,
    var count: Int,
    var page: Int,
    var unReadCount: Int,
    var list: ArrayList<MsgBean>

) : Serializable
