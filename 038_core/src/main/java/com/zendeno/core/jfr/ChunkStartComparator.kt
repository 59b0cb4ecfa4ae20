/*
 * Orders JFR chunk infos by chunk start in epoch nanoseconds, ascending; each argument is cast to
 * ChunkInfo, so other types throw.
 */
package com.zendeno.core.jfr

import kotlin.comparisons.compareValues
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.internal.ChunkInfo

class ChunkStartComparator<T> : Comparator<T> {
  override fun compare(first: T, second: T): Int {
    return compareValues(
      (first as ChunkInfo).chunkRange.start.longValueIn(UnitLookup.EPOCH_NS),
      (second as ChunkInfo).chunkRange.start.longValueIn(UnitLookup.EPOCH_NS)
    )
  }
}
