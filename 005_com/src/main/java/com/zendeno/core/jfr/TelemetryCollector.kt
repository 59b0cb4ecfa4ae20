/*
 * Registers collectors for JFR telemetry events (heap, metaspace, CPU load, thread and
 * class-loading statistics, garbage collection, exceptions) with the registry, and has them fill a
 * TelemetryData built over the given database. Handlers turn each event's timestamp into an offset
 * from settings.startTime, skip events without one, and add one entry per event to a list that the
 * collector owns. On flush, the list is sorted by time and split into parallel Int arrays, which
 * go to a sink setter. Nothing is registered until enableTelemetry runs. The offset, scaling and
 * series helpers are internal so that the collectors, which get this instance, can share them.
 */
package com.zendeno.core.jfr

import com.zendeno.agent.util.collection.ints.HistogramBuckets
import com.zendeno.core.base.EventType
import com.zendeno.core.client.ProfileDatabase
import com.zendeno.core.snapshot.TelemetryData
import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.util.collection.longs.SampleCounterImpl
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class TelemetryCollector(
    sink: ProfileDatabase,
    internal val settings: SnapshotReader,
    private val recorder: EventFilterRegistry
) {

    /**
     * The property reuses the constructor parameter's name; member code that says sink means this
     * TelemetryData, which is reset as soon as it is built.
     */
    val sink: TelemetryData = TelemetryData(sink).apply { reset() }

    /** Register telemetry event collectors. Returns an exception summary collector. */
    fun enableTelemetry(): EventHandler<Pair<HistogramBuckets, HistogramBuckets>?> {
        // With telemetry off, nothing is registered at all, including the exception collector.
        if (EventType.TELEMETRY !in settings.enabledProbes) return NoOpProbe

        subscribeHeapSummary()
        subscribeMetaspace()
        subscribeCpuLoad()
        subscribeThreadStatistics()
        subscribeClassLoading()
        subscribeGarbageCollection()

        // The exception collector is registered last and returned; it is NoOpProbe if only the
        // exceptions probe is off.
        return subscribeExceptions()
    }

    private fun subscribeHeapSummary() {
        recorder.register("jdk.GCHeapSummary", HeapUsageCollector(this))
    }

    private fun subscribeMetaspace() {
        recorder.register("jdk.MetaspaceSummary", MetaspaceCollector(this))
    }

    private fun subscribeCpuLoad() {
        // Shared by every handler created for jdk.CPULoad and by flush, so all readings end up in
        // one series.
        val readings = mutableListOf<CpuEntry>()

        recorder.register("jdk.CPULoad", object : Collector() {
            override fun createHandler(event: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val times = EventTimes.factory.createTimes(fields)
                val user = TypedFieldAccessor.factory.forAttribute(JdkAttributes.JVM_USER, fields)
                val system = TypedFieldAccessor.factory.forAttribute(JdkAttributes.JVM_SYSTEM, fields)
                val machine = TypedFieldAccessor.factory.forAttribute(JdkAttributes.MACHINE_TOTAL, fields)
                // The event layout must have a start time and all three load fields; otherwise no
                // handler is built for it.
                return if (times.hasStartTime() && user != null && system != null && machine != null) {
                    CpuEventHandler(this@TelemetryCollector, times, readings, user, system, machine)
                } else null
            }

            override fun flush() {
                if (readings.isNotEmpty()) {
                    // Kotlin's sortWith is stable, so readings with equal times keep their arrival
                    // order.
                    if (readings.size > 1) readings.sortWith(CpuEntryComparator())
                    val timestamps = IntArray(readings.size)
                    val jvm = IntArray(readings.size)
                    val machine = IntArray(readings.size)
                    readings.forEachIndexed { i, entry ->
                        timestamps[i] = entry.time
                        jvm[i] = entry.process
                        machine[i] = entry.system
                    }
                    // The jvm array holds user plus system load, and machine holds the machine
                    // total, both scaled as in scaledQuantity.
                    sink.setCpuStats(timestamps, jvm, machine)
                }
            }
        })
    }

    private fun subscribeThreadStatistics() {
        recorder.register("jdk.JavaThreadStatistics", ThreadStatisticsCollector(this))
    }

    private fun subscribeClassLoading() {
        recorder.register("jdk.ClassLoadingStatistics", ClassLoadingCollector(this))
    }

    class ClassLoadingCollector(private val collector: TelemetryCollector) : Collector() {
        /**
         * Filled by ClassLoadingHandler and consumed by flush, which sorts and filters it in place
         * through toSeriesArrays.
         */
        val samples = mutableListOf<Pair<Long, Int>>()

        override fun createHandler(event: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
            val times = EventTimes.factory.createTimes(fields)
            val loaded = TypedFieldAccessor.factory.forAttribute(JdkAttributes.CLASSLOADER_LOADED_COUNT, fields)
            val unloaded = TypedFieldAccessor.factory.forAttribute(JdkAttributes.CLASSLOADER_UNLOADED_COUNT, fields)
            return if (times.hasStartTime() && loaded != null && unloaded != null) {
                ClassLoadingHandler(collector, times, this, loaded, unloaded)
            } else null
        }

        override fun flush() {
            if (samples.isEmpty()) return
            val (timeSeries, countSeries) = collector.toSeriesArrays(samples)
            collector.sink.setClassStats(timeSeries, countSeries)
        }

        private class ClassLoadingHandler(
            private val collector: TelemetryCollector,
            private val times: EventTimes,
            private val parent: ClassLoadingCollector,
            private val loaded: TypedFieldAccessor<IQuantity>,
            private val unloaded: TypedFieldAccessor<IQuantity>
        ) : (Array<Any?>) -> Unit {
            override fun invoke(fields: Array<Any?>) {
                collector.nonNegativeOffset(times.getStartTime(fields))
                    .takeIf { it != -1L }
                    ?.let {
                        // Net count for the sample: the loaded value minus the unloaded value,
                        // both read through QuantityReader.scaled.
                        val delta = QuantityReader.scaled(loaded, fields) - QuantityReader.scaled(unloaded, fields)
                        parent.samples.add(it to delta)
                    }
            }
        }
    }

    private fun subscribeExceptions(): EventHandler<Pair<HistogramBuckets, HistogramBuckets>?> {
        if (EventType.EXCEPTIONS_PROBE !in settings.enabledProbes) return NoOpProbe

        // One bucket per whole second of the recording plus one: a 2.5 s span (2_500_000_000 ns)
        // truncates to 2 s and gives 3 buckets.
        val bucketCount = TimeUnit.NANOSECONDS.toSeconds(settings.endTime - settings.startTime).toInt() + 1
        val exceptionCounts = HistogramBuckets(bucketCount)
        val errorCounts = HistogramBuckets(bucketCount)
        // Adds a zero for each of the bucketCount slots, so both histograms begin with one entry
        // per second.
        repeat(bucketCount) {
            exceptionCounts.add(0)
            errorCounts.add(0)
        }
        val sampleTimes = SampleCounterImpl()
        val timeline = mutableListOf<ExceptionEntry>()

        // One collector instance handles both event types, so they share the timeline and the
        // histograms.
        return recorder.registerAll(
            listOf("jdk.ExceptionStatistics", "jdk.JavaErrorThrow"),
            ThrowCountCollector(sampleTimes, this, timeline, exceptionCounts, errorCounts, bucketCount)
        )
    }

    /**
     * Adds each timestamp to the error count of the first entry that is not earlier than it.
     * A timestamp smaller than its predecessor restarts the search at the first entry.
     */
    internal fun bucketExceptions(frequency: List<ExceptionEntry>, timestamps: SampleCounterImpl) {
        // frequency must not be empty, because frequency[0] is read at once; timestamps should be
        // ascending to avoid rescans.
        var i = 0
        var current = frequency[0]
        var duration = 0L
        // Timestamps later than the last entry land on this local sentinel, so they are not
        // counted. Example: entry times [10, 20] and timestamps 5, 15, 25, 12 give entry 10 one
        // count and entry 20 two; the 25 goes to the sentinel, and the 12 restarts the scan and
        // reaches 20.
        val sentinel = ExceptionEntry(Long.MAX_VALUE, 0)

        for (t in timestamps) {
            if (t < duration) {
                i = 0
                current = frequency[0]
            }
            duration = t
            while (current.time < t) {
                current = if (++i == frequency.size) sentinel else frequency[i]
            }
            current.errorCount += 1
        }
    }

    /**
     * errorCount is changed in place by bucketExceptions; since it is a var in a data class,
     * equality and hashCode change along with it.
     */
    data class ExceptionEntry(val time: Long, var exceptionCount: Long, var errorCount: Long = 0)

    private fun subscribeGarbageCollection() {
        recorder.register("jdk.GarbageCollection", GcPauseCollector(this))
    }

    /**
     * Timestamps are fixed steps of 100 per index rather than read from the samples; each value is
     * divided by 1000 and truncated, so [2500, 999] gives times [0, 100] and intervals [2, 0].
     */
    fun recordSamples(samples: LongArray) {
        val timestamps = IntArray(samples.size)
        val intervals = IntArray(samples.size)
        samples.forEachIndexed { index, record ->
            timestamps[index] = (100 * index)
            intervals[index] = (record / 1000).toInt()
        }
        sink.setThroughputStats(timestamps, intervals)
    }

    internal fun scaledQuantity(field: TypedFieldAccessor<IQuantity>, fields: Array<Any?>): Int {
        // A missing value counts as 0.0; the value is scaled by 10,000 and truncated, so 0.1234
        // becomes 1234.
        return ((field.read(fields)?.doubleValue() ?: 0.0) * 10_000).toInt()
    }

    internal fun microseconds(field: TypedFieldAccessor<IQuantity>, fields: Array<Any?>): Int {
        // Integer division truncates: 1_500_999 ns gives 1500.
        return (QuantityReader.nanos(field, fields) / 1000).toInt()
    }

    /**
     * Shifts the end time index by the GC cause: samples taken before a GC move back
     * by 5, but not below [gen0Start]; samples taken after a GC move forward by 5.
     */
    internal fun adjustedGcIndex(
        fields: Array<Any?>,
        times: EventTimes,
        cause: TypedFieldAccessor<String>,
        gen0Start: Int
    ): Int {
        // A -1 (no end stamp) is returned unchanged, so a missing time is never shifted into a
        // valid index.
        val index = relativeOffset(times.getEndTime(fields))
        if (index == -1) return index
        // With index 3 and gen0Start 0, "Before GC" gives max(0, -2) = 0. A null cause or any
        // other text leaves the index as it is.
        return when (cause.read(fields)) {
            "Before GC" -> max(gen0Start, index - 5)
            "After GC" -> index + 5
            else -> index
        }
    }

    /** Sorts the samples by time and splits them into time and value arrays. */
    internal fun toSeriesArrays(samples: MutableList<Pair<Long, Int>>): Pair<IntArray, IntArray> {
        // Example: times [-5, -2, 3] contain two negatives, so both go; [-5, 3] keeps -5; [-5, 0]
        // drops -5 because a sample sits at 0.
        if (samples.size > 1) samples.sortWith(PairTimeComparator())
        // negative times are kept only as a single start value when no sample lies exactly at the start
        if (samples.count { it.first == 0L } != 0 || samples.count { it.first < 0L } > 1) {
            val negativeTime: (Pair<Long, Int>) -> Boolean = NegativeTimeFilter
            // removeIf changes the caller's list, not a copy.
            samples.removeIf(negativeTime)
        }
        val timeSeries = IntArray(samples.size)
        val valueSeries = IntArray(samples.size)
        samples.forEachIndexed { i, sample ->
            timeSeries[i] = QuantityReader.toInt(sample.first)
            valueSeries[i] = sample.second
        }
        return timeSeries to valueSeries
    }

    /** Offset of [stamp] from the recording start, clamped at 0; -1 if there is no stamp. */
    internal fun nonNegativeOffset(stamp: IQuantity?): Long {
        // An event 3 units before the start gives max(-3, 0) = 0, so early events are kept at
        // offset 0 and -1 only ever means that no stamp was given.
        return stamp?.let { max(settings.toRelativeTime(it) - settings.startTime, 0L) } ?: -1L
    }

    /** Offset of [stamp] from the recording start as an index; -1 if there is no stamp. */
    fun relativeOffset(stamp: IQuantity?): Int {
        // Unlike nonNegativeOffset, this is not clamped, so events before the start give negative
        // indices.
        return stamp?.let { QuantityReader.toInt(settings.toRelativeTime(it) - settings.startTime) } ?: -1
    }

    private data class GCEvent(val ms10Time: Int, val sum: Int, val name: String)

    private class CpuEventHandler(
        private val collector: TelemetryCollector,
        private val times: EventTimes,
        private val readings: MutableList<CpuEntry>,
        private val user: TypedFieldAccessor<IQuantity>,
        private val system: TypedFieldAccessor<IQuantity>,
        private val machine: TypedFieldAccessor<IQuantity>
    ) : (Array<Any?>) -> Unit {
        override fun invoke(fields: Array<Any?>) {
            // Events with no start stamp add no reading.
            collector.relativeOffset(times.getStartTime(fields))
                .takeIf { it != -1 }
                ?.let {
                    readings.add(
                        CpuEntry(
                            it,
                            collector.scaledQuantity(user, fields) + collector.scaledQuantity(system, fields),
                            collector.scaledQuantity(machine, fields)
                        )
                    )
                }
        }
    }

    /**
     * Creates no field handlers and completes with null, so a caller gets no exception histograms
     * when the probe is off.
     */
    object NoOpProbe : EventHandler<Pair<HistogramBuckets, HistogramBuckets>?>() {
        override fun createHandler(event: String, fields: List<ValueField>): Nothing? = null

        override fun complete(): Nothing? = null
    }
}
