package com.zendeno.core.recording

import com.zendeno.agent.util.collections.IntList
import com.zendeno.agent.util.stats.HistogramSink
import com.zendeno.core.event.EventValueAccessor
import com.zendeno.core.event.JfrEventTiming
import com.zendeno.core.snapshot.telemetry.RecordingStore
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField
import java.util.concurrent.TimeUnit

/**
 * Builds per-second telemetry series from JFR events and hands the finished arrays to the store.
 */
internal class TelemetryRecorder(val store: RecordingStore) {
    /**
     * Gathers throwable counts per second; error throw times go to the scratch sink, count events
     * become entries resolved in resolveValue.
     */
    internal class ThrowableRateCollector(
        private val scratch: HistogramSink,
        private val recorder: TelemetryRecorder,
        private val entries: MutableList<ExceptionEntry>,
        private val exceptionCounts: IntList,
        private val errorCounts: IntList,
        private val timeslice: Int,
    ) : SinkHandler() {
        override fun createCallback(
            eventName: String,
            fields: List<ValueField>,
        ): ((Array<Any?>) -> Unit)? {
            val timing = JfrEventTiming.fromFields(fields)
            // Error throw events only carry a time, so they need no count accessor.
            if (eventName == "jdk.JavaErrorThrow") {
                if (!timing.hasStartTime()) return null
                return { objects -> recordQuantity(timing, objects) }
            }

            val throwableCount =
                EventValueAccessor.fromAttribute(
                    JdkAttributes.EXCEPTION_THROWABLES_COUNT,
                    fields,
                )
            // Without a start time or a count field the event type is skipped entirely.
            if (!timing.hasStartTime() || throwableCount == null) return null

            return { objects -> recordInterval(throwableCount, timing, objects) }
        }

        private fun recordQuantity(
            timing: JfrEventTiming,
            objects: Array<Any?>,
        ) {
            val value = timing.getStartTime(objects) ?: return
            scratch.record(recorder.timeRange().relativeTime(value))
        }

        private fun recordInterval(
            throwableCount: EventValueAccessor,
            timing: JfrEventTiming,
            objects: Array<Any?>,
        ) {
            val count = EventTimeExtractor.extractTime(throwableCount, objects)
            val timestamp = timing.getStartTime(objects) ?: return
            entries.add(
                ExceptionEntry(
                    recorder.timeRange().relativeTime(timestamp),
                    count,
                ),
            )
        }

        /**
         * Returns null when no count events were seen; otherwise fills both lists in place and
         * returns them as the pair.
         */
        override fun resolveValue(): Pair<IntList, IntList>? {
            if (entries.isEmpty()) return null

            val result = exceptionCounts to errorCounts
            if (entries.size > 1) {
                // Deltas below are only meaningful once entries are in time order.
                entries.sortWith(ExceptionEntryComparator())
            }

            // Turn the cumulative throwable counts into per-entry deltas
            var previous = entries.first().exceptionCount
            entries.forEach { entry ->
                val current = entry.exceptionCount
                entry.exceptionCount = current - previous
                // A drop in the running total yields a negative delta, which is clamped to zero
                // rather than subtracted.
                if (entry.exceptionCount < 0L) {
                    entry.exceptionCount = 0L
                }
                previous = current
            }

            recorder.accumulateExceptions(entries, scratch)
            // The first entry only sets the baseline, so errors attributed to it are dropped.
            entries.first().errorCount = 0L

            // Take the errors out of the exception counts, carrying any deficit to the next entry
            var overflow = 0L
            entries.forEach { entry ->
                val next = entry.exceptionCount - entry.errorCount * 2 - overflow
                if (next < 0L) {
                    overflow = -next
                    entry.exceptionCount = 0L
                } else {
                    overflow = 0L
                    entry.exceptionCount = next
                }
            }

            entries.forEach { entry ->
                val elapsedNanos = entry.time - recorder.timeRange().start
                // Round to the nearest second
                var index = (elapsedNanos / 1_000_000_000L).toInt()
                // Example: 2.6 s elapsed gives index 3, 2.4 s gives index 2.
                if (elapsedNanos % 1_000_000_000L >= 500_000_000L) {
                    index++
                }

                // Entries rounding to a second at or past timeslice are dropped; the lists must
                // hold at least timeslice slots.
                if (index < timeslice) {
                    exceptionCounts[index] = exceptionCounts[index] + entry.exceptionCount.toInt()
                    errorCounts[index] = errorCounts[index] + entry.errorCount.toInt()
                }
            }

            return result
        }
    }

    /**
     * Sums GC pause time per collector name per second and writes a thinned series to the store.
     */
    internal class GcPauseCollector(
        private val recorder: TelemetryRecorder,
    ) : VoidValue() {
        val gcNames = HashSet<String>()
        val pauses = mutableListOf<GcEvent>()

        override fun createCallback(
            eventName: String,
            fields: List<ValueField>,
        ): ((Array<Any?>) -> Unit)? {
            val timing = JfrEventTiming.fromFields(fields)
            val nameAccessor = EventValueAccessor.fromAttribute(JdkAttributes.GC_NAME, fields)
            val pauseAccessor = EventValueAccessor.fromAttribute(JdkAttributes.GC_SUM_OF_PAUSES, fields)
            if (!timing.hasStartTime() || nameAccessor == null || pauseAccessor == null) return null
            return { objects -> recordPause(timing, nameAccessor, pauseAccessor, objects) }
        }

        private fun recordPause(
            timing: JfrEventTiming,
            nameAccessor: EventValueAccessor,
            pauseAccessor: EventValueAccessor,
            objects: Array<Any?>,
        ) {
            val relativeTime = recorder.relativeTime(timing.getStartTime(objects))
            // Events that relativeTime maps to -1 are ignored.
            if (relativeTime == -1) return

            val gcName = nameAccessor.getValue(objects) as String?
            val pause = pauseAccessor.getValue(objects) as IQuantity?
            val micros = pause?.longValueIn(UnitLookup.MICROSECOND) ?: 0L
            // Pauses with no name or under one microsecond add nothing.
            if (gcName == null || micros == 0L) return

            pauses.add(GcEvent(relativeTime, micros.toInt(), gcName))
            gcNames.add(gcName)
        }

        override fun onFinish() {
            if (gcNames.isEmpty()) return

            val seconds =
                TimeUnit.NANOSECONDS.toSeconds(recorder.timeRange().end - recorder.timeRange().start).toInt() + 1
            val series = Array(gcNames.size) { IntArray(seconds) }
            pauses.forEach { pause ->
                val index = gcNames.indexOfFirst { it == pause.name }
                if (index > -1) {
                    // ms10Time / 100 turns hundredths of a second into a second index, e.g. 1234
                    // goes to second 12.
                    series[index][pause.ms10Time / 100] += pause.sum
                }
            }

            val current = IntArray(gcNames.size)
            val allowed = BooleanArray(seconds)
            for (second in 0 until seconds) {
                // Scale the column down so that its total stays within 1,000,000
                val total = series.sumOf { values -> values[second].toLong() }.toInt()
                // Example: totals of 1,500,000 us scale every row by 2/3, keeping the column at
                // 1,000,000 or less.
                if (total > 1_000_000) {
                    val factor = 1_000_000.0 / total
                    series.forEach { values ->
                        values[second] = (values[second] * factor).toInt()
                    }
                }

                // Keep the first second, every non-empty second and its neighbours
                val hasWindow = fillColumn(current, series, second)
                // Neighbours of busy seconds are kept so a series drops back to zero around each
                // pause instead of interpolating across gaps.
                if (second == 0 || hasWindow) {
                    allowed[second] = true
                    if (hasWindow) {
                        // Marking second + 1 ahead is safe because that column is visited next;
                        // marking second - 1 relies on it not having been emitted yet, which holds
                        // since output runs in a second pass.
                        if (second + 1 < allowed.size) allowed[second + 1] = true
                        if (second > 0) allowed[second - 1] = true
                    }
                }
            }

            val times = IntArray(allowed.count(true::equals))
            val values = Array(gcNames.size) { IntArray(times.size) }
            var outputIndex = 0
            for (second in 0 until seconds) {
                // Recomputed for every second because allowed is only final after the first loop;
                // the values match since scaling already happened.
                fillColumn(current, series, second)
                if (!allowed[second]) continue

                // Times are written in hundredths of a second, the unit ms10Time uses.
                times[outputIndex] = second * 100
                for (row in values.indices) {
                    values[row][outputIndex] = current[row]
                }
                outputIndex++
            }

            recorder.store.write(times, gcNames.toTypedArray(), values)
        }

        private fun fillColumn(
            current: IntArray,
            series: Array<IntArray>,
            second: Int,
        ): Boolean {
            series.indices.forEach { row ->
                current[row] = series[row][second] / 100
            }
            return current.any { it > 0 }
        }
    }

    data class HeapTelemetryEntry(val time: Int, val total: Int, val free: Int)

    internal class HeapUsageCollector(
        private val recorder: TelemetryRecorder,
    ) : VoidValue() {
        var heapUsed: Long = 0L
        val samples = mutableListOf<HeapTelemetryEntry>()

        override fun createCallback(
            eventName: String,
            fields: List<ValueField>,
        ): ((Array<Any?>) -> Unit)? {
            // Each callback keeps its own lastGcId, fed back from recordSample's return value.
            var lastGcId = 0
            val timing = JfrEventTiming.fromFields(fields)
            val gcId = EventValueAccessor.fromAttribute(JdkAttributes.GC_WHEN, fields)
            val used = EventValueAccessor.fromAttribute(JdkAttributes.HEAP_USED, fields)
            val committed = EventValueAccessor.fromAttribute(JdkAttributes.GC_HEAPSPACE_COMMITTED, fields)
            val reserved = EventValueAccessor.fromAttribute(JdkAttributes.GC_HEAPSPACE_RESERVED, fields)
            if (gcId == null || !timing.hasStartTime() || used == null || committed == null) return null

            return { objects ->
                lastGcId = recordSample(
                    timing = timing,
                    gcIdAccessor = gcId,
                    lastGcId = lastGcId,
                    usedAccessor = used,
                    committedAccessor = committed,
                    reservedAccessor = reserved,
                    objects = objects,
                )
            }
        }

        private fun recordSample(
            timing: JfrEventTiming,
            gcIdAccessor: EventValueAccessor,
            lastGcId: Int,
            usedAccessor: EventValueAccessor,
            committedAccessor: EventValueAccessor,
            reservedAccessor: EventValueAccessor?,
            objects: Array<Any?>,
        ): Int {
            val fallbackTime = recorder.adjustGcIndex(objects, timing, gcIdAccessor, lastGcId)
            if (fallbackTime != -1) {
                val used = recorder.toMillis(usedAccessor, objects)
                val committed = recorder.toMillis(committedAccessor, objects)
                // Free is committed minus used, stored beside committed as the total.
                samples.add(HeapTelemetryEntry(fallbackTime, committed, committed - used))
            }

            val reserved = reservedAccessor?.getValue(objects) as IQuantity?
            heapUsed = reserved?.longValueIn(UnitLookup.BYTE) ?: 0L

            // The recorded time becomes the new lastGcId; when nothing was recorded the previous
            // one is kept.
            return if (fallbackTime != -1) fallbackTime else lastGcId
        }

        override fun onFinish() {
            if (samples.isEmpty()) return
            if (samples.size > 1) {
                // Samples arrive in event order; the store receives them sorted by time.
                samples.sortWith(TimeComparator())
            }

            val times = IntArray(samples.size)
            val totals = IntArray(samples.size)
            val free = IntArray(samples.size)
            samples.forEachIndexed { index, sample ->
                times[index] = sample.time
                totals[index] = sample.total
                free[index] = sample.free
            }

            recorder.store.writeHeap(times, totals, free, heapUsed)
        }

        internal class TimeComparator : Comparator<HeapTelemetryEntry> {
            override fun compare(
                left: HeapTelemetryEntry,
                right: HeapTelemetryEntry,
            ): Int = compareValues(left.time, right.time)
        }
    }
}
