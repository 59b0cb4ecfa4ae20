/*
 * Orders IndexedSample values by ascending index, for sorting samples into index order.
 */
package com.zendeno.core.recording

internal class EntryComparator : Comparator<TelemetryRecorder.IndexedSample> {
    override fun compare(
        left: TelemetryRecorder.IndexedSample,
        right: TelemetryRecorder.IndexedSample,
    ): Int = compareValues(left.index, right.index)
}
