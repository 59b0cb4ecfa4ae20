/*
 * Predicate that matches time-value pairs whose time, the first value, is negative.
 */
package com.zendeno.core.jfr

internal object NegativeTimeFilter : (Pair<Long, Int>) -> Boolean {
    override fun invoke(it: Pair<Long, Int>): Boolean = (it.first < 0)
}
