package com.zendeno.core.jfr2

/**
 * Compares the time value of a [NonHeapTelemetryEntry] with another [NonHeapTelemetryEntry].
 */
class NonHeapTelemetryEntryComparator<T> : Comparator<NonHeapTelemetryEntry> {
    override fun compare(v1: NonHeapTelemetryEntry, v2: NonHeapTelemetryEntry): Int {
        // Time is the only key; entries sharing a time compare as equal.
        return v1.time.compareTo(v2.time)
    }
}
