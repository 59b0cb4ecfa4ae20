/*
 * Orders ExceptionEntry values by their time alone, in ascending order.
 */
package com.zendeno.core.recording

internal class LongKeyComparator<T> : Comparator<ExceptionEntry> {
    override fun compare(o1: ExceptionEntry, o2: ExceptionEntry): Int =
        compareValues(o1.time, o2.time)
}
