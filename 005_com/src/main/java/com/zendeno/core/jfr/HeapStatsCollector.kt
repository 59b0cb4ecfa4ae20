/*
 * Collects per-class heap statistics for the smallest and the largest GC id seen in a recording.
 * HeapStatsHandler updates the public fields and maps row by row. finish then adds timeline
 * markers and pushes either a single class set or a pair of class sets to the snapshot's stack
 * recorder. finish does nothing unless some row carried a GC id.
 */
package com.zendeno.core.jfr

import com.zendeno.core.snapshot.IndexedEntry
import com.zendeno.core.snapshot.SelectedClassesResponse
import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.model.ClassData
import com.zendeno.core.model.TimelineMarker
import com.zendeno.core.model.BookmarkType
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class HeapStatsCollector(private val snapshot: SnapshotReader) : Collector() {
    /**
     * -1 means no row yet; HeapStatsHandler stores GC ids in minTime and maxTime, and the relative
     * times of those rows in heapAtMin and heapAtMax.
     */
    var minTime: Long = -1
    var heapAtMin: Long = -1
    var maxTime: Long = -1
    var heapAtMax: Long = -1
    /**
     * Keyed by class, these maps are cleared whenever a new smaller or larger GC id appears, so
     * each one holds rows of a single id.
     */
    val minTimeHeapStats = HashMap<IMCType, ClassData>()
    val maxTimeHeapStats = HashMap<IMCType, ClassData>()

    override fun createHandler(
        eventType: String,
        schema: List<ValueField>,
    ): ((Array<Any?>) -> Unit)? {
        val minAccessor: TypedFieldAccessor<IQuantity>? =
            TypedFieldAccessor.forAttribute(
                JdkAttributes.GC_ID,
                schema,
            )
        val times: EventTimes = EventTimes.createTimes(schema)
        val typeAccessor: TypedFieldAccessor<IMCType>? =
            TypedFieldAccessor.forAttribute(
                JdkAttributes.OBJECT_CLASS,
                schema,
            )
        val countAccessor: TypedFieldAccessor<IQuantity>? =
            TypedFieldAccessor.forAttribute(
                JdkAttributes.COUNT,
                schema,
            )
        val heapAccessor: TypedFieldAccessor<IQuantity>? =
            TypedFieldAccessor.forAttribute(
                JdkAttributes.HEAP_TOTAL,
                schema,
            )
        // Returns null, meaning no handler for this event type, when any of the four fields is
        // absent from the schema or the schema has no start time.
        if (minAccessor == null || typeAccessor == null || countAccessor == null || heapAccessor == null) return null
        if (!times.hasStartTime()) return null
        return HeapStatsHandler(
            snapshot = snapshot,
            times = times,
            minAccessor = minAccessor,
            typeAccessor = typeAccessor,
            countAccessor = countAccessor,
            heapAccessor = heapAccessor,
            collector = this,
        )
    }

    override fun finish() {
        // maxTime is still -1 when no row had a GC id, so no markers or statistics are produced.
        if (maxTime <= -1L) return
        // markers are only added when the statistics lie more than one second from the recording's edges
        val hasAllocationWindow = snapshot.endTime - snapshot.startTime - heapAtMax > 1_000_000_000L
        val hasZeroDurationMark: Boolean
        // When only one GC id was seen, minTime is reset to -1, which suppresses the first marker
        // and later selects the single-set IndexedEntry path.
        if (minTime == maxTime) {
            minTime = -1
            hasZeroDurationMark = hasAllocationWindow
        } else {
            // Either condition adds both markers; for example, heapAtMin of 2_000_000_000 is
            // enough even when the end window is short.
            hasZeroDurationMark = hasAllocationWindow || heapAtMin > 1_000_000_000L
            if (hasZeroDurationMark) {
                snapshot.threadListOf().add(
                    TimelineMarker(
                        BookmarkType.JFR_FIRST_HEAP_STATS,
                        heapAtMin.toAbsoluteTime(),
                    ),
                )
            }
        }
        if (hasZeroDurationMark) {
            snapshot.threadListOf().add(
                TimelineMarker(
                    BookmarkType.JFR_LAST_HEAP_STATS,
                    heapAtMax.toAbsoluteTime(),
                ),
            )
        }
        val last = HashSet<Any>()
        snapshot.fillTypeStatsOf(this.maxTimeHeapStats, last)
        // Execution reaches this branch only through the single-id reset above, because the first
        // row that sets maxTime also sets minTime.
        if (minTime == -1L) {
            snapshot.stackRecorderOf().add(
                IndexedEntry(
                    last,
                    0,
                ),
            )
        } else {
            val first = HashSet<Any>()
            snapshot.fillTypeStatsOf(this.minTimeHeapStats, first)
            snapshot.stackRecorderOf().add(
                SelectedClassesResponse(
                    last,
                    first,
                    0,
                ),
            )
        }
    }

    companion object {
        internal fun addHeapSample(
            typeAccessor: TypedFieldAccessor<IMCType>,
            countAccessor: TypedFieldAccessor<IQuantity>,
            heapAccessor: TypedFieldAccessor<IQuantity>,
            row: Array<Any?>,
            statsMap: HashMap<IMCType, ClassData>,
        ) {
            // A row without a class is skipped; a missing count becomes 0, and so does the rest of
            // the row.
            val type = typeAccessor[row] ?: return
            val instanceCount = countAccessor[row]?.longValue() ?: 0L
            val bytes: Long = heapAccessor.longOf(row)
            if (instanceCount <= 0L || bytes <= 0L) return
            // Several rows for the same class at the same GC id add up in one ClassData.
            statsMap.getOrPut(type) { ClassData() }.add(bytes, instanceCount)
        }
    }
}
