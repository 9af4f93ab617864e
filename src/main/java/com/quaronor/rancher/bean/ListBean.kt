/*
 * Generic paged list with three Int counters; it is Serializable, so elements of T must be
 * serializable too.
 */
package com.quaronor.rancher.bean

import java.io.Serializable
import java.util.ArrayList

data class ListBean<T>(
        val pages: Int, //总页数
        val count: Int, //总条数
        val page: Int,//当前页
        var list: ArrayList<T>//数据
) : Serializable
