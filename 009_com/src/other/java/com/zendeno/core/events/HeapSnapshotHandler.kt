/*
 * Collects per-class instance counts and heap totals into one TimedClassCounts bucket per garbage
 * collection id, then publishes them as snapshots sorted by time. The callback keeps lastGcId and
 * currentBucket, so consecutive rows of the same collection reuse a bucket without a map lookup.
 * cache holds every bucket by id, so a collection id that shows up again later still lands in its
 * first bucket. flush turns the cache into ClassCountSnapshot values, ordered by time, on the
 * loader's root node.
 */
package com.zendeno.core.events

import com.zendeno.core.events.SnapshotLoader.TimedClassCounts
import com.zendeno.core.gc.reader.EventValueAccessor
import com.zendeno.core.gc.reader.EventValueSetAccessor
import com.zendeno.core.heap.ClassStats
import com.zendeno.core.source.model.heap.ClassCountSnapshot
import com.zendeno.core.util.collections.primitive.LongObjectHashMap
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class HeapSnapshotHandler(private val loader: SnapshotLoader) : EventHandler() {

    val cache: LongObjectHashMap<TimedClassCounts> = LongObjectHashMap()
    /**
     * -1 marks that no bucket has been chosen yet.
     */
    var lastGcId: Long = -1
    var currentBucket: TimedClassCounts = TimedClassCounts(0)

    override fun filter(s: String, list: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val gcIdAccessor = EventValueAccessor.create(JdkAttributes.GC_ID, list)
        val valueSetAccessor = EventValueSetAccessor.create(list)
        val classAccessor = EventValueAccessor.create(JdkAttributes.OBJECT_CLASS, list)
        val countAccessor = EventValueAccessor.create(JdkAttributes.COUNT, list)
        val heapAccessor = EventValueAccessor.create(JdkAttributes.HEAP_TOTAL, list)

        // All four fields and a start time are required; otherwise the event type gets no
        // callback.
        return if (gcIdAccessor != null && classAccessor != null && countAccessor != null
            && heapAccessor != null && valueSetAccessor.hasStartTime()
        ) {
            { values ->
                val gcId = gcIdAccessor.read(values) as IQuantity?
                if (gcId != null) {
                    val id = gcId.longValue()
                    val type = classAccessor.read(values) as IMCType?
                    if (type != null) {
                        val count = (countAccessor.read(values) as IQuantity?)
                            ?.longValue() ?: 0L
                        val heap = GcUtils.readLong(heapAccessor, values)
                        if (count > 0 && heap > 0) {
                            // One bucket per garbage collection
                            if (id != lastGcId) {
                                lastGcId = id
                                var bucket = cache.get(id)
                                if (bucket == null) {
                                    bucket = TimedClassCounts(
                                        loader.relativeTime(valueSetAccessor, values, 0) / 1000
                                    )
                                    cache.put(id, bucket)
                                }
                                currentBucket = bucket
                            }
                            val target = currentBucket.classCounts()
                            // Each row becomes its own ClassStats, carrying the row's heap total
                            // as its size, and is appended to the bucket's list.
                            val lightweight = ClassStats(loader.resolveType(type))
                            lightweight.setSizeAndCount(heap, count)
                            target.add(lightweight)
                        }
                    }
                }
            }
        } else null
    }

    override fun flush() {
        loader.rootNode.setSnapshots(cache.values().map { x -> ClassCountSnapshot(x.time(), x.classCounts()) }
            .sortedBy { it.time() }
        )
    }

}
