/*
 * Orders HomeDataSort items by ascending sort value, with one shared instance in the companion.
 */
package com.quaronor.rancher.fragment

import com.quaronor.rancher.bean.HomeDataSort
import java.util.Comparator

internal class SortComparator : Comparator<HomeDataSort> {
    override fun compare(o1: HomeDataSort, o2: HomeDataSort): Int {
        return compareSort(o1, o2)
    }

    fun compareSort(o1: HomeDataSort, o2: HomeDataSort): Int {
        // Both sort values must be non-null, or the !! throws a NullPointerException.
        return o1.sort!!.compareTo(o2.sort!!)
    }

    companion object {
        val comparator = SortComparator()
    }
}
