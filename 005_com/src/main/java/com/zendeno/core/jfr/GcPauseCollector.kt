/*
 * Collects GC pause events into per-second pause totals for each collector name and hands them to
 * telemetry.sink. Handlers from createHandler append a GcEvent for each usable row and record its
 * name. flush then builds a names-by-seconds matrix, scales down overfull seconds, keeps only the
 * first second and seconds at or next to activity, and calls setGcStats with parallel arrays.
 * flush should run only after all rows have been handled.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.field.accessor.TypedFieldAccessor
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField
import java.util.concurrent.TimeUnit

class GcPauseCollector(private val telemetry: TelemetryCollector) : Collector() {
    val names = HashSet<String>()
    val entries: MutableList<GcEvent> = ArrayList()
    override fun createHandler(eventName: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val times = EventTimes.factory.createTimes(fields)
        val nameAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_NAME, fields)
        val pauseAccessor = TypedFieldAccessor.factory.forAttribute(JdkAttributes.GC_SUM_OF_PAUSES, fields)
        // Returns no handler when the event has no start time, GC name or pause sum, so such
        // events are skipped entirely.
        if (!times.hasStartTime() || nameAccessor == null || pauseAccessor == null) return null
        return { row ->
            val index = telemetry.relativeOffset(times.getStartTime(row))
            // Rows for which relativeOffset returns -1 are dropped, as are rows with no name or a
            // missing or zero pause.
            if (index != -1) {
                val name = nameAccessor.get(row)
                val pause = pauseAccessor.get(row)
                val micros = pause?.longValueIn(UnitLookup.MICROSECOND) ?: 0L
                if (name != null && micros != 0L) {
                    entries.add(GcEvent(index, micros.toInt(), name))
                    names.add(name)
                }
            }
        }
    }

    override fun flush() {
        if (names.isEmpty()) return
        // Counts the whole seconds of the recording and adds one, so a 2.4 s recording gives 3
        // columns.
        val seconds = TimeUnit.NANOSECONDS.toSeconds(telemetry.recorder.endTime - telemetry.recorder.startTime).toInt() + 1
        val matrix = Array(names.size) { IntArray(seconds) }
        for (entry in entries) {
            var index = -1
            // Rows follow the iteration order of names, which is also the order
            // names.toTypedArray() gives at the end, so output row j belongs to the j-th name.
            names.forEachIndexed { i, name ->
                if (name == entry.name) index = i
            }
            if (index > -1) {
                // For example, ms10Time 2350 goes to column 23, and events for the same name in
                // one second are summed.
                val col = entry.ms10Time / 100
                matrix[index][col] += entry.sum
            }
        }
        val totals = IntArray(names.size)
        val active = BooleanArray(seconds)
        for (i in 0 until seconds) {
            val sum = matrix.sumOf { it[i] }
            // cap the total pause time of one second at one second
            if (sum > 1000000) {
                // Every collector in that second is scaled by the same ratio: a total of 1,500,000
                // gives a ratio of about 0.667, so 900,000 becomes 600,000.
                val ratio = 1.0E6 / sum
                for (j in totals.indices) {
                    matrix[j][i] = (matrix[j][i] * ratio).toInt()
                }
            }
            val hasActivity = hasPositive(totals, matrix, i)
            // keep the first second and every active second together with its neighbours
            if (i != 0 && !hasActivity) continue
            active[i] = true
            if (hasActivity) {
                if (i + 1 < active.size) active[i + 1] = true
                if (i > 0) active[i - 1] = true
            }
        }
        val count = active.count { it }
        val indices = IntArray(count)
        val values = Array(names.size) { IntArray(count) }
        var bucket = 0
        for (second in 0 until seconds) {
            // Called only to refill totals for this second; its result is ignored.
            hasPositive(totals, matrix, second)
            if (active[second]) {
                indices[bucket] = second * 100
                for (j in values.indices) {
                    values[j][bucket] = totals[j]
                }
                bucket++
            }
        }
        telemetry.sink.setGcStats(indices, names.toTypedArray(), values)
    }

    private fun hasPositive(
        totals: IntArray, matrix: Array<IntArray>, index: Int
    ): Boolean {
        for (j in matrix.indices) {
            // Integer division by 100 turns any cell below 100 into zero, so a second whose pauses
            // are all that small counts as inactive.
            totals[j] = matrix[j][index] / 100
        }
        return totals.any { it > 0 }
    }
}
