/*
 * Orders time-value pairs by ascending time, ignoring the Int value.
 */
package com.zendeno.core.jfr

class PairTimeComparator : Comparator<Pair<Long, Int>> {
    override fun compare(x: Pair<Long, Int>, y: Pair<Long, Int>): Int = x.first.compareTo(y.first)
}
