/*
 * Maps a channel id string to a fixed label using an exact string match, and falls back to
 * "Other".
 */
package com.quaronor.rancher.utils

class ChannelUtils {

    companion object {
        fun channelName(channelId: String): String {
            val channelName: String
            // Matching is on the exact text, so ids such as "1", "14", "02" or " 2" all give
            // "Other".
            when (channelId) {
                "0" -> channelName = "Guanwang"
                "2" -> channelName = "Ali"
                "3" -> channelName = "Tencent"
                "4" -> channelName = "Huawei"
                "5" -> channelName = "Vivo"
                "6" -> channelName = "Oppo"
                "7" -> channelName = "Meizu"
                "8" -> channelName = "Liantong"
                "9" -> channelName = "Lianxiang"
                "10" -> channelName = "Baidu"
                "11" -> channelName = "Xiaomi"
                "12" -> channelName = "360Channel"
                "13" -> channelName = "Julian"
                "18" -> channelName = "yingyongbaotg1"
                "19" -> channelName = "toufangcs1"
                else -> channelName = "Other"
            }
            return channelName
        }
    }
}
