/*
 * Turns heap summary rows into time-ordered samples for telemetry.sink. Each handler from
 * createHandler gets a time index from telemetry.adjustedGcIndex. It stores committed as the
 * total, stores committed minus used as free, and tracks the reserved size. flush then sorts the
 * samples and passes parallel arrays, together with that size, to setHeapStats.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.field.accessor.TypedFieldAccessor
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class HeapUsageCollector(private val telemetry: TelemetryCollector) : Collector() {
    val samples: MutableList<HeapTelemetryEntry> = ArrayList()
    /**
     * Set on every handled row, including dropped ones, to the reserved size in bytes, or to 0
     * when that field is absent, so the last row handled wins.
     */
    var endTime = 0L
    override fun createHandler(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val times = EventTimes.factory.createTimes(fields)
        val whenAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_WHEN, fields)
        val usedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.HEAP_USED, fields)
        val committedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_HEAPSPACE_COMMITTED, fields)
        val reservedAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_HEAPSPACE_RESERVED, fields)
        // State kept per handler: the index of the last kept sample, passed to adjustedGcIndex for
        // the next row.
        var lastIndex = 0
        // The reserved field is optional; without the other three fields or a start time, the
        // event gets no handler.
        if (whenAccessor == null || !times.hasStartTime() || usedAccessor == null || committedAccessor == null) return null
        return { row ->
            val index = telemetry.adjustedGcIndex(row, times, whenAccessor, lastIndex)
            if (index != -1) {
                val used = telemetry.microseconds(usedAccessor, row)
                val committed = telemetry.microseconds(committedAccessor, row)
                // For example, committed 512 and used 300 give total 512 and free 212.
                samples.add(HeapTelemetryEntry(index, committed, committed - used))
                lastIndex = index
            }
            endTime = reservedAccessor?.get(row)?.longValueIn(UnitLookup.BYTE) ?: 0L
        }
    }

    override fun flush() {
        if (samples.isEmpty()) return
        if (samples.size > 1) {
            // Sorting keeps the arrays in time order even when rows arrive out of order.
            samples.sortBy { it.time }
        }
        val times = IntArray(samples.size)
        val total = IntArray(samples.size)
        val free = IntArray(samples.size)
        samples.forEachIndexed { index, sample ->
            times[index] = sample.time
            total[index] = sample.total
            free[index] = sample.free
        }
        telemetry.sink.setHeapStats(times, total, free, endTime)
    }
}
