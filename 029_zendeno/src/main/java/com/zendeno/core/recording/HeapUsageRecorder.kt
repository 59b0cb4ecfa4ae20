/*
 * Groups per-class heap usage events into one batch per GC id and publishes the batches when
 * parsing ends. The callback skips events with no GC id or class, or whose count or heap total is
 * not positive, and appends a ClassStats to the current batch. lastGcId and current act as a
 * one-entry cache, so runs of events from the same GC skip the map lookup. onFinish turns every
 * batch into a ClassCountData.Entry, sorts them and stores the list in the reader's resources.
 */
package com.zendeno.core.recording

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import com.zendeno.core.data.ClassCountData
import com.zendeno.core.heap2.ClassStats
import com.zendeno.core.recording.JfrSnapshotReader.ClassCountBatch
import com.zendeno.core.event.EventValueAccessor
import com.zendeno.core.event.JfrEventTiming
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class HeapUsageRecorder(private val outer: JfrSnapshotReader) : VoidValue() {
    val summaries = Long2ObjectOpenHashMap<ClassCountBatch>()
    /**
     * Starts at -1, so the first accepted event with any other id loads a batch.
     */
    var lastGcId: Long = -1
    var current = ClassCountBatch(0)
    override fun createCallback(eventType: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val gcIdAccessor = EventValueAccessor.fromAttribute(JdkAttributes.GC_ID, fields)
        val timing = JfrEventTiming.fromFields(fields)
        val typeAccessor = EventValueAccessor.fromAttribute(JdkAttributes.OBJECT_CLASS, fields)
        val countAccessor = EventValueAccessor.fromAttribute(JdkAttributes.COUNT, fields)
        val usedAccessor = EventValueAccessor.fromAttribute(JdkAttributes.HEAP_TOTAL, fields)
        // All of these attributes and a start time are required; otherwise this event type gets no
        // callback.
        if (gcIdAccessor == null || typeAccessor == null || countAccessor == null || usedAccessor == null || !timing.hasStartTime()) return null
        return { values ->
            val gcId = gcIdAccessor.getValue(values) as IQuantity?
            if (gcId != null) {
                val gcLong = gcId.longValue()
                val type = typeAccessor.getValue(values) as IMCType?
                if (type != null) {
                    val count = countAccessor.getValue(values) as IQuantity?
                    val countLong = count?.longValue() ?: 0
                    val usedLong = usedAccessor.longValue(values)
                    if (countLong > 0 && usedLong > 0) {
                        if (gcLong != lastGcId) {
                            lastGcId = gcLong
                            // A GC id seen earlier, but not just before, reuses its existing batch
                            // instead of starting a new one.
                            var batch = summaries.get(gcLong)
                            if (batch == null) {
                                // The batch time is the event's start relative to the snapshot,
                                // divided by 1000, taken from the first event of that GC.
                                batch = ClassCountBatch(outer.relativeStartTime(timing, values, 0) / 1000)
                                summaries.put(gcLong, batch)
                            }
                            current = batch
                        }
                        current.classCounts.add(ClassStats(outer.typeRef(type)).apply {
                            addCounts(usedLong, countLong)
                        })
                    }
                }
            }
        }
    }

    override fun onFinish() {
        outer.resources.filters = summaries.values.map { ClassCountData.Entry(it.time, it.classCounts) }.sortedWith(ByTimestampComparator<ClassCountData.Entry>())
    }
}
