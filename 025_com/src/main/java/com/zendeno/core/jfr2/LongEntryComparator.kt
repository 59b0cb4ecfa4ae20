package com.zendeno.core.jfr2

import com.zendeno.core.jfr2.JfrMetricsCollector.ExceptionEntry

/**
 * Compares the time value of a [ExceptionEntry] with another [ExceptionEntry].
 */
internal class LongEntryComparator<T> : Comparator<ExceptionEntry> {
    override fun compare(a1: ExceptionEntry, a2: ExceptionEntry): Int {
        // Orders entries by time alone, so equal times compare equal whatever the other fields
        // hold.
        return a1.time.compareTo(a2.time)
    }
}
