/*
 * Orders pairs by their first number truncated to Int, so first values 1.2 and 1.8 compare as
 * equal.
 */
package com.zendeno.core.recording

internal class PairFirstComparator<T> : Comparator<Pair<Number, T>> {
    override fun compare(o1: Pair<Number, T>, o2: Pair<Number, T>): Int =
        compareValues(o1.first.toInt(), o2.first.toInt())
}
