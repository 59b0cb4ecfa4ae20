package com.zendeno.core.jfr2

/**
 * Compares the first value of a pair with another pair that has the same type of value.
 */
class PairFirstComparator<T> : Comparator<Pair<Int, *>> {
    override fun compare(p1: Pair<Int, *>, p2: Pair<Int, *>): Int {
        // Only first is compared, so pairs with equal first values count as equal whatever their
        // second value is.
        return p1.first.compareTo(p2.first)
    }
}
