/*
 * Orders CPU samples by ascending time only, ignoring the process and system values.
 */
package com.zendeno.core.recording

internal class CpuEntryComparator<T> : Comparator<CpuEntry> {
    override fun compare(o1: CpuEntry, o2: CpuEntry): Int =
        compareValues(o1.time, o2.time)
}
