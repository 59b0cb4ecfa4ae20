/*
 * Orders call trees by value, largest first; equal values compare equal, and other types fail the
 * cast.
 */
package com.zendeno.core.calltree

import com.zendeno.core.model.CallTreeNode2 as CallTree

internal class CallTreeValueComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val v1 = (o2 as CallTree).value
        val v2 = (o1 as CallTree).value
        return compareValues(v1, v2)
    }
}
