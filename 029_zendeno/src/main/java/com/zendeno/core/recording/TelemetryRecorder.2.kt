package com.zendeno.core.recording

import com.zendeno.agent.util.ints.IntList
import com.zendeno.agent.util.longs.HistogramSink
import com.zendeno.core.analysis.JfrAnalysis
import com.zendeno.core.config.DebugFlags
import com.zendeno.core.config.EventKind
import com.zendeno.core.data.SeriesWriter
import com.zendeno.core.event.EventValueAccessor
import com.zendeno.core.event.JfrEventTiming
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField
import java.util.concurrent.TimeUnit
import kotlin.math.max

class TelemetryRecorder(
    analysis: JfrAnalysis,
    internal val context: JfrSnapshotReader,
    private val eventStream: HandlerRegistry
) {

    val store: SeriesWriter = SeriesWriter(analysis as DebugFlags).also {
        it.initialize()
    }

    fun buildHandler(): SinkHandler<Pair<IntList, IntList>> {
        // Without telemetry events no handlers are registered at all, and the caller gets a
        // handler that yields no callbacks and a null result.
        if (!context.getEventTypes().contains(EventKind.TELEMETRY)) {
            return EmptyHandler
        }

        registerHeapSummary()
        registerMetaspace()
        registerCpuLoad()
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

    private fun buildExceptionHandler(): SinkHandler<Pair<IntList, IntList>> {

        if (!context.getEventTypes().contains(EventKind.EXCEPTIONS_PROBE)) {
            return EmptyHandler
        }

        // The array holds one slot per started second, hence the +1: a 2.3 s recording truncates
        // to 2 and gets 3 slots, indices 0..2, all pre-filled with zero so counts can be added in
        // place.
        val seconds = TimeUnit.NANOSECONDS.toSeconds(context.getEndTime() - context.getStartTime()).toInt() + 1
        val exceptionsCount = IntList(seconds)

        val errorsCount = IntList(seconds)
        repeat(seconds) {
            exceptionsCount.add(0)
            errorsCount.add(0)
        }
        val accumulator = HistogramSink()
        val exceptions = ArrayList<ExceptionEntry>()
        val telemetryHandler = eventStream.register(
            listOf("jdk.ExceptionStatistics", "jdk.JavaErrorThrow"),
            ThrowableRateCollector(accumulator, this, exceptions, exceptionsCount, errorsCount, seconds)
        )
        return telemetryHandler
    }

    /**
     * Walks the exceptions list and each timestamp in accumulator in step, adding one error to the
     * first entry whose time is at or after that timestamp. The list must be non-empty
     * (exceptions[0] is read at once) and sorted by time for the forward scan to find the right
     * entry.
     */
    internal fun accumulateExceptions(exceptions: MutableList<ExceptionEntry>, accumulator: HistogramSink) {
        var i = 0
        var next = exceptions[i]
        // sentinel for times after the last entry
        val exception = ExceptionEntry(Long.MAX_VALUE, 0)
        var previousTime = 0L
        for (j in 0 until accumulator.size) {
            val time = accumulator.getLong(j)
            // times went backwards, so start searching from the first entry again
            if (time < previousTime) {
                i = 0
                next = exceptions[0]
            }
            previousTime = time
            var nextTime = next.time
            while (nextTime < time) {
                i += 1
                next = if (i == exceptions.size)
                    exception
                else
                    exceptions[i]
                nextTime = next.time
            }
            next.errorCount++
            next.errorCount
        }
    }

    private fun registerGarbageCollection() {


        eventStream.register("jdk.GarbageCollection", GcPauseCollector(this))
    }


    private fun registerCpuLoad() {
        val cpuLoad = ArrayList<CpuEntry>()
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
                return if (timing.hasStartTime() && user != null && system != null && machine != null) {
                    { data: Array<Any?> ->
                        val time = relativeTime(timing.getStartTime(data))
                        if (time != -1) {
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

            // Callbacks can deliver events out of time order, so the entries are sorted before
            // they are written; with no events nothing is written.
            override fun onFinish() {
                if (cpuLoad.isNotEmpty()) {
                    if (cpuLoad.size > 1) {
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
     * Sample i is placed at i*100, one slot per 100 ms; values are divided by 1000 before being
     * truncated to Int.
     */
    fun recordSamples(samples: LongArray) {
        val time = IntArray(samples.size)
        val cpu = IntArray(samples.size)
        samples.forEachIndexed { i, e ->
            val ms100s = i*100
            time[i] = ms100s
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
        val i: Int = relativeTime(timing.getEndTime(data))
        if (i == -1) {
            return i
        }
        val organizationStr: String? = name.getValue(data)
        return when (organizationStr) {
            "Before GC" -> max(previous, i - 5)
            "After GC" -> i + 5
            else -> i
        }

    }

    /**
     * Fractions are stored as fixed-point ints scaled by 10000, so a load of 0.4567 becomes 4567.
     * A missing value counts as 0.
     */
    internal fun scaledQuantity(
        accessor: EventValueAccessor<IQuantity>,
        data: Array<Any?>
    ): Int {
        return ((accessor.getValue(data)?.doubleValue() ?: 0.0) * 10000).toInt()
    }

    /**
     * Returns -1 when there is no time, and callers use that to skip the event; otherwise the
     * offset from the recording start is converted to an index.
     */
    fun relativeTime(time: IQuantity?): Int {

        return if (time != null) {
            val nanos = context.timestampNanos(time)
            val reference = context.getStartTime()
            val value = nanos - reference

            value.nanosToIndex()
        } else -1
    }

    /**
     * Unlike relativeTime this keeps nanoseconds and clamps times before the start to 0, so -1
     * only ever means a missing time.
     */
    internal fun clampedRelativeNanos(time: IQuantity?): Long {
        return if (time != null) {
            val current = context.timestampNanos(time)
            val reference = context.getStartTime()
            (current - reference).coerceAtLeast(0)
        } else -1
    }

    internal fun toMillis(accessor: EventValueAccessor<IQuantity>, data: Array<Any?>) =
        (accessor.toNanos(data) / 1000).toInt()

    internal fun splitPairs(samples: MutableList<Pair<Long, Int>>): Pair<IntArray, IntArray> {
        if (samples.size > 1) {
            samples.sortWith(PairTimeComparator())
        }
        // entries without a time (-1) are dropped if some entry sits at zero or more than one is missing
        val atZero = samples.count { pair -> pair.first == 0L }
        // A lone -1 entry with nothing at zero is kept, and it sorts first; otherwise every
        // negative entry is removed.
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


    inner class ClassLoadingHandler() : VoidValue() {
        val samples = ArrayList<Pair<Long, Int>>()

        override fun createCallback(name: String, metadata: List<ValueField>): ((Array<Any?>) -> Unit)? {
            val timing = JfrEventTiming.fromFields(metadata)
            val totalLoaded = EventValueAccessor.fromAttribute(
                JdkAttributes.CLASSLOADER_LOADED_COUNT, metadata
            )
            val currentLoaded = EventValueAccessor.fromAttribute(
                JdkAttributes.CLASSLOADER_UNLOADED_COUNT, metadata
            )
            if (timing.hasStartTime() && totalLoaded != null && currentLoaded != null) {
                return { data: Array<Any?> ->
                    val time = clampedRelativeNanos(timing.getStartTime(data))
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

    data class ExceptionEntry(val time: Long, var exceptionCount: Long, var errorCount: Long = 0)

    private data class GcEvent(val ms10Time: Int, val sum: Int, val name: String)

    object EmptyHandler : SinkHandler<Pair<IntList, IntList>>() {
        override fun createCallback(name: String, metadata: List<ValueField>): Nothing? = null

        override fun getResult(): Nothing? = null
    }

}
