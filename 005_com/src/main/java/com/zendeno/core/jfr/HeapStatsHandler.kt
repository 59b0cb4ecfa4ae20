/*
 * Handles each heap statistics row by writing into the collector's shared fields. It tracks the
 * smallest and largest GC id and keeps only the rows belonging to those ids.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.field.accessor.TypedFieldAccessor
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.unit.IQuantity

internal class HeapStatsHandler(
    private val minAccessor: TypedFieldAccessor<IQuantity>,
    private val collector: HeapStatsCollector,
    private val snapshot: SnapshotReader,
    private val times: EventTimes,
    private val typeAccessor: TypedFieldAccessor<IMCType>,
    private val countAccessor: TypedFieldAccessor<IQuantity>,
    private val heapAccessor: TypedFieldAccessor<IQuantity>,
) : (Array<Any?>) -> Unit {

    override fun invoke(os: Array<Any?>) {
        // A row without a GC id is ignored.
        val gcId = minAccessor[os]?.longValue() ?: return
        // On the first row, both this branch and the next one fire, so minTime and maxTime start
        // with the same id.
        if (collector.minTime == -1L || collector.minTime > gcId) {
            collector.minTime = gcId
            collector.heapAtMin = snapshot.toRelativeTime(times, os, -1L)
            collector.minTimeHeapStats.clear()
        }
        if (collector.maxTime < gcId) {
            collector.maxTime = gcId
            collector.heapAtMax = snapshot.toRelativeTime(times, os, -1L)
            collector.maxTimeHeapStats.clear()
        }
        // A row can land in both maps when it belongs to both extremes; for example, ids 3, 5 and
        // 4 put 3 in both maps, then 5 replaces the max map, and 4 is kept in neither.
        if (collector.maxTime == gcId) {
            HeapStatsCollector.addHeapSample(
                typeAccessor, countAccessor, heapAccessor, os,
                collector.maxTimeHeapStats,
            )
        }
        if (collector.minTime == gcId) {
            HeapStatsCollector.addHeapSample(
                typeAccessor, countAccessor, heapAccessor, os,
                collector.minTimeHeapStats,
            )
        }
    }
}
