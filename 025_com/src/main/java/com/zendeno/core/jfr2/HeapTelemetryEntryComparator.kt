package com.zendeno.core.jfr2

/**
 * Compares the time value of a [HeapTelemetryEntry] with another [HeapTelemetryEntry].
 */
class HeapTelemetryEntryComparator<T> : Comparator<HeapTelemetryEntry> {
    override fun compare(s1: HeapTelemetryEntry, s2: HeapTelemetryEntry): Int {
        // Sorting by time alone; entries with equal time count as equal.
        return s1.time.compareTo(s2.time)
    }
}
