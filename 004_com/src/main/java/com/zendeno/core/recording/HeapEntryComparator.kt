/*
 * Orders heap samples by ascending time only, ignoring the total and free amounts.
 */
package com.zendeno.core.recording

internal class HeapEntryComparator<T> : Comparator<HeapTelemetryEntry> {
    override fun compare(o1: HeapTelemetryEntry, o2: HeapTelemetryEntry): Int =
        compareValues(o1.time, o2.time)
}
