/*
 * Orders CPU entries by ascending time offset before the arrays are built.
 */
package com.zendeno.core.jfr

class CpuEntryComparator : Comparator<CpuEntry> {
    override fun compare(a: CpuEntry, b: CpuEntry): Int = a.time.compareTo(b.time)
}
