package com.zendeno.core.jfr2

/**
 * Compares the time value of a [CpuEntry] with another [CpuEntry].
 */
class CpuEntryComparator<T> : Comparator<CpuEntry> {
    override fun compare(m1: CpuEntry, m2: CpuEntry): Int {
        // Orders by time only; entries with the same time compare as equal.
        return m1.time.compareTo(m2.time)
    }
}
