/*
 * Orders JFR chunks by the start of their time range, compared as epoch nanoseconds.
 */
package com.zendeno.core.recording

import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.internal.ChunkInfo

class ChunkStartComparator<T> : Comparator<ChunkInfo> {
    override fun compare(ci1: ChunkInfo, ci2: ChunkInfo): Int = compareValues(ci1.chunkRange.start.longValueIn(UnitLookup.EPOCH_NS), ci2.chunkRange.start.longValueIn(UnitLookup.EPOCH_NS))
}
