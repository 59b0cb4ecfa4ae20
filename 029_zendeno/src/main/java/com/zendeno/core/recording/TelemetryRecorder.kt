/*
 * Turns JFR events from a snapshot into telemetry series and hands them to a SeriesWriter.
 * buildHandler registers one handler per JDK event name on the HandlerRegistry. Each handler
 * builds a per-event callback from the field metadata and gathers samples while events stream in;
 * in its onFinish it sorts them and writes plain arrays to store. Most times become indices in
 * hundredths of a second since snapshotStart, but exception and error counts go into buckets of
 * whole seconds. Only the exception handler is handed back to the caller: its resolveValue returns
 * those per-second counts, and the other handlers deliver their results only through store.
 */
package com.zendeno.core.recording

import it.unimi.dsi.fastutil.ints.IntArrayList
import it.unimi.dsi.fastutil.ints.IntList
import it.unimi.dsi.fastutil.longs.LongArrayList as HistogramSink
import com.zendeno.core.analysis.JfrAnalysis
import com.zendeno.core.config.DebugFlags
import com.zendeno.core.config.EventKind
import com.zendeno.core.data.SeriesWriter
import com.zendeno.core.event.EventValueAccessor
import com.zendeno.core.event.JfrEventTiming
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Nanoseconds as an index in hundredths of a second; truncates, and negative values give 0.
 */
private fun Long.nanosToIndex(): Int {
    // Example: 2_345_678_901 ns gives 2_345_678_901 / 10_000_000 = 234, which is 2.34 s; the Int
    // conversion happens before the sign check.
    val index = (this / 1000 / 1000 / 10).toInt()
    return if (index < 0) 0 else index
}

/*
 * The two halves merged into this file imported IntList and HistogramSink from other packages
 * under the same simple names, and the first half took a RecordingStore as its store; Kotlin
 * allows one import per name, and the store is now the SeriesWriter below, so these imports are
 * kept as text only:
import it.unimi.dsi.fastutil.ints.IntList
import com.zendeno.agent.util.longs.HistogramSink
import com.zendeno.core.snapshot.telemetry.RecordingStore
 */

class TelemetryRecorder(
    analysis: JfrAnalysis,
    internal val context: JfrSnapshotReader,
    private val eventStream: HandlerRegistry
) {

    /*
     * The first half declared the class as below, with the store as its constructor property;
     * the constructor above and the store property below replace that, so it is kept as text
     * only:
internal class TelemetryRecorder(val store: RecordingStore) {
     */

    val store: SeriesWriter = SeriesWriter(analysis).also {
        // The initializer runs while the recorder is constructed, so the writer is initialized
        // before any registered handler can write to it.
        it.initialize()
    }

    /**
     * Without TELEMETRY in the snapshot no handler is registered and EmptyHandler comes back;
     * otherwise the result is whatever buildExceptionHandler returns, which may also be
     * EmptyHandler.
     */
    fun buildHandler(): SinkHandler<Pair<IntList, IntList>?> {
        if (!context.eventTypes.contains(EventKind.TELEMETRY)) {
            return EmptyHandler
        }

        registerHeapSummary()
        registerMetaspace()
        registerCpuLoad()
        // Despite its name this call only registers the jdk.JavaThreadStatistics collector during
        // setup; it does not run at the end of parsing.
        onFinish()
        registerClassLoading()
        registerGarbageCollection()

        val telemetryHandler = buildExceptionHandler()

        return telemetryHandler
    }

    private fun registerClassLoading(){
        eventStream.register("jdk.ClassLoadingStatistics", ClassLoadingHandler())
    }

    private fun onFinish() {
        eventStream.register("jdk.JavaThreadStatistics", ThreadStatisticsCollector(this))
    }

    private fun buildExceptionHandler(): SinkHandler<Pair<IntList, IntList>?> {

        if (!context.eventTypes.contains(EventKind.EXCEPTIONS_PROBE)) {
            return EmptyHandler
        }

        // One bucket per whole second plus one, e.g. a 2.7 s snapshot gives toSeconds = 2, so 3
        // buckets indexed 0 to 2.
        val seconds = TimeUnit.NANOSECONDS.toSeconds(context.snapshotEnd - context.snapshotStart).toInt() + 1
        val exceptionsCount = IntArrayList(seconds)

        val errorsCount = IntArrayList(seconds)
        // Both lists are pre-filled with zeros because resolveValue updates them by index with get
        // and set, which needs existing elements.
        repeat(seconds) {
            exceptionsCount.add(0)
            errorsCount.add(0)
        }
        val accumulator = HistogramSink()
        val exceptions = ArrayList<ExceptionEntry>()
        // One collector handles both event names: error throws add their timestamps to
        // accumulator, and statistics events add cumulative counts to exceptions.
        val telemetryHandler = eventStream.register(
            listOf("jdk.ExceptionStatistics", "jdk.JavaErrorThrow"),
            ThrowableRateCollector(accumulator, this, exceptions, exceptionsCount, errorsCount, seconds)
        )
        return telemetryHandler
    }

    /**
     * Requires a non-empty exceptions list sorted by time, which resolveValue ensures; accumulator
     * holds error timestamps in the same absolute nanoseconds as ExceptionEntry.time.
     */
    internal fun accumulateExceptions(exceptions: MutableList<ExceptionEntry>, accumulator: HistogramSink) {
        var i = 0
        var next = exceptions[i]
        // sentinel for times after the last entry
        val exception = ExceptionEntry(Long.MAX_VALUE, 0)
        var previousTime = 0L
        // Each error time is charged to the first entry whose time is at or after it, using a
        // forward-only cursor that is reset when times decrease.
        for (j in 0 until accumulator.size) {
            val time = accumulator.getLong(j)
            // times went backwards, so start searching from the first entry again
            if (time < previousTime) {
                i = 0
                next = exceptions[0]
            }
            previousTime = time
            var nextTime = next.time
            // Example: entries at 10, 20, 30 and errors at 5, 15, 35 give one error each to the
            // entries at 10 and 20, while 35 runs past the end onto the sentinel.
            while (nextTime < time) {
                i += 1
                next = if (i == exceptions.size)
                    exception
                else
                    exceptions[i]
                nextTime = next.time
            }
            // Errors that land on the sentinel are counted on that local object only, so they
            // never reach any entry.
            next.errorCount++
            next.errorCount
        }
    }

    private fun registerGarbageCollection() {


        eventStream.register("jdk.GarbageCollection", GcPauseCollector(this))
    }


    private fun registerCpuLoad() {
        val cpuLoad = ArrayList<CpuEntry>()
        // Collects one CpuEntry per jdk.CPULoad event and writes the three series in a single call
        // when the stream finishes.
        eventStream.register("jdk.CPULoad", object : VoidValue() {
            override fun createCallback(name: String, metadata: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val timing = JfrEventTiming.fromFields(metadata)
                val user = EventValueAccessor.fromAttribute(
                    JdkAttributes.JVM_USER,
                    metadata
                )
                val system = EventValueAccessor.fromAttribute(
                    JdkAttributes.JVM_SYSTEM,
                    metadata
                )
                val machine = EventValueAccessor.fromAttribute(
                    JdkAttributes.MACHINE_TOTAL, metadata
                )
                // If the start time or any of the three load fields is missing, no callback is
                // built for this event type.
                return if (timing.hasStartTime() && user != null && system != null && machine != null) {
                    { data: Array<Any?> ->
                        val time = relativeTime(timing.getStartTime(data))
                        // relativeTime returns -1 only when the start time is null.
                        if (time != -1) {
                            // Example: user 0.12 and system 0.03 give process 1200 + 300 = 1500,
                            // and a machine total of 0.5 gives system 5000.
                            cpuLoad.add(
                                CpuEntry(
                                    time = time,
                                    process = scaledQuantity(user, data) + scaledQuantity(system, data),
                                    system = scaledQuantity(machine, data)
                                )
                            )
                        }
                    }
                } else null
            }

            override fun onFinish() {
                if (cpuLoad.isNotEmpty()) {
                    if (cpuLoad.size > 1) {
                        // Sorting makes the written arrays ascend in time, since they are filled
                        // in list order.
                        cpuLoad.sortWith(CpuEntryComparator())
                    }
                    val time = IntArray(cpuLoad.size)
                    val process = IntArray(cpuLoad.size)
                    val system = IntArray(cpuLoad.size)
                    cpuLoad.forEachIndexed { i, e ->
                        time[i] = e.time
                        process[i] = e.process
                        system[i] = e.system
                    }
                    store.writeCpuLoad(time, process, system)
                }

            }
        })
    }

    private fun registerHeapSummary() {
        eventStream.register("jdk.GCHeapSummary", HeapUsageCollector(this))
    }

    private fun registerMetaspace() {
        eventStream.register("jdk.MetaspaceSummary", MetaspaceCollector(this))
    }

    /**
     * Sample i is placed at time i * 100, the scale the GC series use for whole seconds (second *
     * 100), so samples sit one second apart.
     */
    fun recordSamples(samples: LongArray) {
        val time = IntArray(samples.size)
        val cpu = IntArray(samples.size)
        samples.forEachIndexed { i, e ->
            val ms100s = i*100
            time[i] = ms100s
            // Each value is divided by 1000 with truncation, e.g. 123_456 becomes 123.
            cpu[i] = (e/1000).toInt()
        }
        store.writeCpuSamples(time, cpu)
    }


    // moves "Before GC" samples 5 units back (not before previous) and "After GC" samples 5 units forward
    internal fun adjustGcIndex(
        data: Array<Any?>,
        timing: JfrEventTiming,
        name: EventValueAccessor<String>,
        previous: Int
    ): Int {
        // This is an index in hundredths of a second from snapshotStart, or -1 when the end time
        // is missing.
        val i: Int = relativeTime(timing.getEndTime(data))
        if (i == -1) {
            return i
        }
        val organizationStr: String? = name.getValue(data)
        // Example: i = 120 and previous = 118 give 118 for "Before GC" and 125 for "After GC"; any
        // other value leaves 120.
        return when (organizationStr) {
            "Before GC" -> max(previous, i - 5)
            "After GC" -> i + 5
            else -> i
        }

    }

    internal fun scaledQuantity(
        accessor: EventValueAccessor<IQuantity>,
        data: Array<Any?>
    ): Int {
        // A fraction is scaled by 10000 and truncated, e.g. 0.25347 becomes 2534; a missing value
        // counts as 0.
        return ((accessor.getValue(data)?.doubleValue() ?: 0.0) * 10000).toInt()
    }

    fun relativeTime(time: IQuantity?): Int {

        return if (time != null) {
            // The quantity is converted by context to absolute nanoseconds and then made relative
            // to snapshotStart.
            val nanos = context.toNanos(time)
            val reference = context.snapshotStart
            val value = nanos - reference

            // nanosToIndex raises negative values to 0, so -1 can only come from a null time.
            value.nanosToIndex()
        } else -1
    }

    /**
     * Returns relative nanoseconds without turning them into an index; times before snapshotStart
     * become 0 and a null time gives -1.
     */
    internal fun clampedRelativeNanos(time: IQuantity?): Long {
        return if (time != null) {
            val current = context.toNanos(time)
            val reference = context.snapshotStart
            (current - reference).coerceAtLeast(0)
        } else -1
    }

    /**
     * The accessor's long value is divided by 1000 and truncated to Int.
     */
    internal fun toMillis(accessor: EventValueAccessor<IQuantity>, data: Array<Any?>) =
        (accessor.longValue(data) / 1000).toInt()

    /**
     * Sorts the (relative nanos, value) pairs in place by time and splits them into parallel
     * arrays of hundredth-second indices and values.
     */
    internal fun splitPairs(samples: MutableList<Pair<Long, Int>>): Pair<IntArray, IntArray> {
        if (samples.size > 1) {
            samples.sortWith(PairTimeComparator())
        }
        // entries without a time (-1) are dropped if some entry sits at zero or more than one is missing
        val atZero = samples.count { pair -> pair.first == 0L }
        // Example: times [-1, 0, 5_000_000_000] have atZero = 1, so -1 is removed and the result
        // is times [0, 500]; a lone -1 with nothing at zero is kept and becomes index 0.
        val hasNegative = (atZero != 0) || samples.count { pair ->
            pair.first < 0
        } > 1
        if (hasNegative) {
            samples.removeIf { pair -> pair.first < 0 }
        }
        val time = IntArray(samples.size)
        val usage = IntArray(samples.size)
        samples.forEachIndexed { index, pair ->
            time[index] = pair.first.nanosToIndex()
            usage[index] = pair.second
        }
        return Pair(time, usage)
    }


    /**
     * Records, for each jdk.ClassLoadingStatistics event, the loaded count minus the unloaded
     * count, keyed by relative nanoseconds.
     */
    inner class ClassLoadingHandler() : VoidValue() {
        val samples = ArrayList<Pair<Long, Int>>()

        override fun createCallback(name: String, metadata: List<ValueField>): ((Array<Any?>) -> Unit)? {
            val timing = JfrEventTiming.fromFields(metadata)
            val totalLoaded = EventValueAccessor.fromAttribute(
                JdkAttributes.CLASSLOADER_LOADED_COUNT, metadata
            )
            // Despite its name this accessor reads the unloaded count, which is subtracted from
            // the loaded total.
            val currentLoaded = EventValueAccessor.fromAttribute(
                JdkAttributes.CLASSLOADER_UNLOADED_COUNT, metadata
            )
            if (timing.hasStartTime() && totalLoaded != null && currentLoaded != null) {
                return { data: Array<Any?> ->
                    val time = clampedRelativeNanos(timing.getStartTime(data))
                    // Events without a start time give -1 and are skipped, so the samples hold
                    // only non-negative times.
                    if (time != -1L) {
                        samples.add(
                            Pair(
                                time,
                                totalLoaded.intValue(data) - currentLoaded.intValue(data)
                            )
                        )
                    }
                }
            }
            return null
        }

        override fun onFinish() {
            if (samples.isNotEmpty()){
                // splitPairs sorts samples in place and converts the times to hundredth-second
                // indices before writing.
                val pair = splitPairs(samples)
                store.writeClassCounts(pair.first, pair.second)
            }
        }
    }

    class CpuEntryComparator : Comparator<CpuEntry> {
        override fun compare(o1: CpuEntry, o2: CpuEntry): Int {
            return compareValues(o1.time, o2.time)
        }
    }

    data class CpuEntry(val time: Int, val process: Int, val system: Int)

    class PairTimeComparator : Comparator<Pair<Long, Int>> {
        override fun compare(o1: Pair<Long, Int>, o2: Pair<Long, Int>): Int {
            return compareValues(o1.first, o2.first)
        }
    }

    /**
     * The counts are mutable because resolveValue rewrites them in place, first into deltas and
     * then into net counts.
     */
    data class ExceptionEntry(val time: Long, var exceptionCount: Long, var errorCount: Long = 0)

    /**
     * ms10Time is an index in hundredths of a second; sum is the pause total in microseconds.
     */
    internal data class GcEvent(val ms10Time: Int, val sum: Int, val name: String)

    /**
     * Shared no-op handler: it builds no callbacks and resolves to null.
     */
    object EmptyHandler : SinkHandler<Pair<IntList, IntList>?>() {
        override fun createCallback(name: String, metadata: List<ValueField>): Nothing? = null

        override fun resolveValue(): Nothing? = null
    }

    /**
     * Gathers error timestamps into scratch and cumulative throwable counts into entries, then in
     * resolveValue turns them into per-second exception and error counts of timeslice buckets.
     */
    internal class ThrowableRateCollector(
        private val scratch: HistogramSink,
        private val recorder: TelemetryRecorder,
        private val entries: MutableList<ExceptionEntry>,
        private val exceptionCounts: IntList,
        private val errorCounts: IntList,
        private val timeslice: Int,
    ) : SinkHandler<Pair<IntList, IntList>?>() {
        override fun createCallback(
            eventName: String,
            fields: List<ValueField>,
        ): ((Array<Any?>) -> Unit)? {
            val timing = JfrEventTiming.fromFields(fields)
            // Error events need only a start time; the statistics events also need the throwable
            // count field.
            if (eventName == "jdk.JavaErrorThrow") {
                if (!timing.hasStartTime()) return null
                return { objects -> recordQuantity(timing, objects) }
            }

            val throwableCount =
                EventValueAccessor.fromAttribute(
                    JdkAttributes.EXCEPTION_THROWABLES_COUNT,
                    fields,
                )
            if (!timing.hasStartTime() || throwableCount == null) return null

            return { objects -> recordInterval(throwableCount, timing, objects) }
        }

        private fun recordQuantity(
            timing: JfrEventTiming,
            objects: Array<Any?>,
        ) {
            // Errors without a start time are dropped; the rest are stored as absolute
            // nanoseconds.
            val value = timing.getStartTime(objects) ?: return
            scratch.add(recorder.context.toNanos(value))
        }

        private fun recordInterval(
            throwableCount: EventValueAccessor<IQuantity>,
            timing: JfrEventTiming,
            objects: Array<Any?>,
        ) {
            // The count read here is cumulative; resolveValue turns it into a difference from the
            // previous entry.
            val count = throwableCount.longValue(objects)
            val timestamp = timing.getStartTime(objects) ?: return
            entries.add(
                ExceptionEntry(
                    recorder.context.toNanos(timestamp),
                    count,
                ),
            )
        }

        override fun resolveValue(): Pair<IntList, IntList>? {
            if (entries.isEmpty()) return null

            // The pair holds the very lists that the last loop fills, so the returned value
            // reflects those additions.
            val result = exceptionCounts to errorCounts
            if (entries.size > 1) {
                entries.sortWith(ExceptionEntryComparator())
            }

            // Turn the cumulative throwable counts into per-entry deltas
            var previous = entries.first().exceptionCount
            // Example: cumulative 5, 8, 3, 7 become 0, 3, 0, 4; the first entry always gets 0, and
            // a drop gives 0 rather than a negative count.
            entries.forEach { entry ->
                val current = entry.exceptionCount
                entry.exceptionCount = current - previous
                if (entry.exceptionCount < 0L) {
                    entry.exceptionCount = 0L
                }
                previous = current
            }

            // Errors up to the first entry's time are charged to that entry by
            // accumulateExceptions and then discarded by the zeroing below.
            recorder.accumulateExceptions(entries, scratch)
            entries.first().errorCount = 0L

            // Take the errors out of the exception counts, carrying any deficit to the next entry
            var overflow = 0L
            // Example: counts 4 and 10 with errors 3 and 1 give 4 - 6 = -2, so 0 with 2 carried,
            // then 10 - 2 - 2 = 6.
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
                val elapsedNanos = entry.time - recorder.context.snapshotStart
                // Round to the nearest second
                var index = (elapsedNanos / 1_000_000_000L).toInt()
                // Example: 2.6 s after start rounds to index 3, which a 3-bucket timeslice drops
                // below, while 2.4 s goes to index 2.
                if (elapsedNanos % 1_000_000_000L >= 500_000_000L) {
                    index++
                }

                // Entries whose rounded second is past the last bucket are left out of both
                // series.
                if (index < timeslice) {
                    exceptionCounts[index] = exceptionCounts[index] + entry.exceptionCount.toInt()
                    errorCounts[index] = errorCounts[index] + entry.errorCount.toInt()
                }
            }

            return result
        }
    }

    internal class GcPauseCollector(
        private val recorder: TelemetryRecorder,
    ) : VoidValue() {
        /**
         * Row order comes from this set's iteration order, used both by indexOfFirst and by
         * toTypedArray at write time, so rows and names line up while the set is unchanged.
         */
        val gcNames = HashSet<String>()
        val pauses = mutableListOf<GcEvent>()

        override fun createCallback(
            eventName: String,
            fields: List<ValueField>,
        ): ((Array<Any?>) -> Unit)? {
            val timing = JfrEventTiming.fromFields(fields)
            val nameAccessor = EventValueAccessor.fromAttribute(JdkAttributes.GC_NAME, fields)
            val pauseAccessor = EventValueAccessor.fromAttribute(JdkAttributes.GC_SUM_OF_PAUSES, fields)
            // Without a start time, GC name or pause sum field, no callback is built for the event
            // type.
            if (!timing.hasStartTime() || nameAccessor == null || pauseAccessor == null) return null
            return { objects -> recordPause(timing, nameAccessor, pauseAccessor, objects) }
        }

        private fun recordPause(
            timing: JfrEventTiming,
            nameAccessor: EventValueAccessor<String>,
            pauseAccessor: EventValueAccessor<IQuantity>,
            objects: Array<Any?>,
        ) {
            val relativeTime = recorder.relativeTime(timing.getStartTime(objects))
            if (relativeTime == -1) return

            val gcName = nameAccessor.getValue(objects) as String?
            val pause = pauseAccessor.getValue(objects) as IQuantity?
            val micros = pause?.longValueIn(UnitLookup.MICROSECOND) ?: 0L
            // Events with no name or a zero pause total add nothing, so gcNames only holds
            // collectors that actually paused.
            if (gcName == null || micros == 0L) return

            pauses.add(GcEvent(relativeTime, micros.toInt(), gcName))
            gcNames.add(gcName)
        }

        override fun onFinish() {
            if (gcNames.isEmpty()) return

            // Same bucket count as the exception series: whole seconds of the snapshot plus one.
            val seconds =
                TimeUnit.NANOSECONDS.toSeconds(recorder.context.snapshotEnd - recorder.context.snapshotStart).toInt() + 1
            val series = Array(gcNames.size) { IntArray(seconds) }
            pauses.forEach { pause ->
                val index = gcNames.indexOfFirst { it == pause.name }
                if (index > -1) {
                    // ms10Time / 100 turns the hundredth-second index into a whole second, e.g.
                    // 234 goes to second 2, and pauses in the same second add up.
                    series[index][pause.ms10Time / 100] += pause.sum
                }
            }

            val current = IntArray(gcNames.size)
            val allowed = BooleanArray(seconds)
            for (second in 0 until seconds) {
                // Scale the column down so that its total stays within 1,000,000
                val total = series.sumOf { values -> values[second].toLong() }.toInt()
                // Example: a column totalling 2_500_000 gets factor 0.4, so 2_000_000 and 500_000
                // become 800_000 and 200_000.
                if (total > 1_000_000) {
                    val factor = 1_000_000.0 / total
                    series.forEach { values ->
                        values[second] = (values[second] * factor).toInt()
                    }
                }

                // Keep the first second, every non-empty second and its neighbours
                val hasWindow = fillColumn(current, series, second)
                // Neighbours are marked before or after their own turn, so a second can be kept
                // even when its own column is empty.
                if (second == 0 || hasWindow) {
                    allowed[second] = true
                    if (hasWindow) {
                        if (second + 1 < allowed.size) allowed[second + 1] = true
                        if (second > 0) allowed[second - 1] = true
                    }
                }
            }

            // Example: with 5 seconds and pauses only in second 3, seconds 0, 2, 3 and 4 are kept,
            // giving times [0, 200, 300, 400].
            val times = IntArray(allowed.count(true::equals))
            val values = Array(gcNames.size) { IntArray(times.size) }
            var outputIndex = 0
            for (second in 0 until seconds) {
                // current is one shared buffer, so the column is refilled for every second, kept
                // or not, before it is copied out.
                fillColumn(current, series, second)
                if (!allowed[second]) continue

                // Seconds are written as second * 100, matching the hundredth-second scale of the
                // other series.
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
            // Values are divided by 100 with truncation, so a total below 100 shows as 0 and does
            // not count as non-empty.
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
        /**
         * Holds the reserved heap size in bytes from the most recent event, or 0 when that event
         * has no reserved field; only the last value is written.
         */
        var heapUsed: Long = 0L
        val samples = mutableListOf<HeapTelemetryEntry>()

        override fun createCallback(
            eventName: String,
            fields: List<ValueField>,
        ): ((Array<Any?>) -> Unit)? {
            // Despite its name this holds the last time index returned by recordSample; it is
            // captured per callback and passed on as the lower bound for "Before GC" shifts.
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
            gcIdAccessor: EventValueAccessor<String>,
            lastGcId: Int,
            usedAccessor: EventValueAccessor<IQuantity>,
            committedAccessor: EventValueAccessor<IQuantity>,
            reservedAccessor: EventValueAccessor<IQuantity>?,
            objects: Array<Any?>,
        ): Int {
            // adjustGcIndex reads the "Before GC" or "After GC" value through gcIdAccessor and
            // moves the time index accordingly, or returns -1 with no end time.
            val fallbackTime = recorder.adjustGcIndex(objects, timing, gcIdAccessor, lastGcId)
            if (fallbackTime != -1) {
                val used = recorder.toMillis(usedAccessor, objects)
                val committed = recorder.toMillis(committedAccessor, objects)
                // Total is the committed size and free is committed minus used, both after
                // toMillis has divided them by 1000.
                samples.add(HeapTelemetryEntry(fallbackTime, committed, committed - used))
            }

            // heapUsed is updated even when the sample itself was skipped for a missing time.
            val reserved = reservedAccessor?.getValue(objects) as IQuantity?
            heapUsed = reserved?.longValueIn(UnitLookup.BYTE) ?: 0L

            // A skipped sample keeps the previous index, so the next "Before GC" bound does not
            // fall back.
            return if (fallbackTime != -1) fallbackTime else lastGcId
        }

        override fun onFinish() {
            if (samples.isEmpty()) return
            if (samples.size > 1) {
                // The shifts in adjustGcIndex can put samples out of order, so they are sorted by
                // time before the arrays are built.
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

            // The three arrays run in parallel in ascending time, and heapUsed comes from the last
            // event seen.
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
