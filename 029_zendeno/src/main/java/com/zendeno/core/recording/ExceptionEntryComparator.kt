/*
 * Orders exception entries by their time value, earliest first.
 */
package com.zendeno.core.recording

class ExceptionEntryComparator : Comparator<TelemetryRecorder.ExceptionEntry> {
    override fun compare(o1: TelemetryRecorder.ExceptionEntry, o2: TelemetryRecorder.ExceptionEntry): Int {
        // Entries with equal times compare as zero, so ties are not broken.
        return compareValues(o1.time, o2.time)
    }
}
