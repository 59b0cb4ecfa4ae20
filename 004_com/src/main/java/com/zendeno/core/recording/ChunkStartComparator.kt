/*
 * Orders flight recording chunks by their start instant, converted to epoch nanoseconds.
 */
package com.zendeno.core.recording

import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.internal.ChunkInfo

class ChunkStartComparator<T> : Comparator<ChunkInfo> {
    override fun compare(a: ChunkInfo, b: ChunkInfo): Int {
        // Long.compareTo avoids the overflow that subtracting two epoch values could hit.
        return (a.chunkRange.start as IQuantity).longValueIn(UnitLookup.EPOCH_NS)
            .compareTo((b.chunkRange.start as IQuantity).longValueIn(UnitLookup.EPOCH_NS))
    }
}
