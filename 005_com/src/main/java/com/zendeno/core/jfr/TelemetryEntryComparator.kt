/*
 * Orders TelemetryEntry values by ascending time.
 */
package com.zendeno.core.jfr

class TelemetryEntryComparator : Comparator<TelemetryEntry> {
    override fun compare(left: TelemetryEntry, right: TelemetryEntry): Int {
        return left.time.compareTo(right.time)
    }
}
