/*
 * Holds one message with its times as strings, a status code and id; Serializable so MsgListBean
 * can serialize its list.
 */
package com.quaronor.rancher.bean

import java.io.Serializable

data class MsgBean(
    var create_time: String,
    var read_time: String,
    var receive_time: String,
    var title: String,
    var content: String,
    var status: Int,
    var id: Int

) : Serializable
