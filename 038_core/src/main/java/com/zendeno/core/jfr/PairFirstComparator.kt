/*
 * Orders Pair values in ascending order of their Int first component.
 */
package com.zendeno.core.jfr

class PairFirstComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        val first = (o as Pair<Int, *>).first
        val second = (o1 as Pair<Int, *>).first
        return first.compareTo(second)
    }
}
