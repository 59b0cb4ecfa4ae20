/*
 * Orders non-heap samples by ascending time only, ignoring the four committed and used values.
 */
package com.zendeno.core.recording

internal class NonHeapEntryComparator<T> : Comparator<NonHeapTelemetryEntry> {
    override fun compare(o1: NonHeapTelemetryEntry, o2: NonHeapTelemetryEntry): Int =
        compareValues(o1.time, o2.time)
}
