/*
 * Reads JDK Flight Recorder event streams from an EventDispatcher and turns them into parallel
 * IntArrays of times and values, passed to the setters of a SnapshotConfig sink. collectAll is the
 * entry point. After checking the parser's used sections, it starts six collectors undispatched on
 * the given scope, then computes per-second exception and error histograms itself and returns
 * them. The collectors keep their own local lists, so they share only the parser's start and end
 * times and the sink. Most times come from toRelativeSeconds, relative to parser.startTime;
 * exception bucketing works on raw epoch nanoseconds instead.
 */
package com.zendeno.core.snapshot

import com.zendeno.agent.util.collection.ints.Histogram
import com.zendeno.core.comm.Feature
import com.zendeno.core.comm.agent.AgentCommunication
import com.zendeno.core.comm.data.SnapshotConfig
import com.zendeno.core.util.collection.longs.ExceptionCounter
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.openjdk.jmc.common.item.Attribute
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

/**
 * Collects `jdk.*` telemetry into parallel arrays handed to [SnapshotConfig].
 * [collectAll] launches the collectors on a CoroutineScope, each walking its own JFR event stream.
 */
class JfrStatsCollector(
    agentCommunication: AgentCommunication,
    private val parser: JfrSnapshotParser,
    private val eventProducer: EventDispatcher,
) {
    /** Receives the collected telemetry arrays */
    val sink: SnapshotConfig = SnapshotConfig(agentCommunication).apply { initialize() }

    /**
     * Launches the telemetry collectors on the given scope and then collects the exceptions.
     * Returns the exception and error histograms, or null.
     */
    suspend fun collectAll(scope: CoroutineScope): Pair<Histogram, Histogram>? {
        // Nothing to collect without telemetry
        if (Feature.TELEMETRY !in parser.usedSections) return null
        // UNDISPATCHED runs each collector in the calling thread until its first suspension, so
        // every collector has begun reading before the next one is launched. The launched jobs are
        // not awaited here; only collectExceptions runs to completion before returning.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectHeap() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectMetaspace() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectCpuLoad() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectThreads() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectClassLoading() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectGarbage() }
        // The result is null when the exceptions probe is absent or no jdk.ExceptionStatistics
        // entry had a time, even if the other collectors produce data.
        return collectExceptions()
    }

    /** Loaded minus unloaded class counts over time */
    private suspend fun collectClassLoading() {
        val list = mutableListOf<Pair<Int, Int>>()
        for (events in eventProducer.stream("jdk.ClassLoadingStatistics")) {
            // Accessors are looked up per stream batch from its event type; a batch whose type
            // lacks any of the three attributes is skipped whole.
            val timeAcc = JfrAttributes.START_TIME.getAccessor(events.type)
            val loadedAcc = JdkAttributes.CLASSLOADER_LOADED_COUNT.getAccessor(events.type)
            val unloadedAcc = JdkAttributes.CLASSLOADER_UNLOADED_COUNT.getAccessor(events.type)
            if (timeAcc == null || loadedAcc == null || unloadedAcc == null) continue
            for (ev in events) {
                val time = toRelativeSeconds(ev, timeAcc)
                // -1 is the toRelativeSeconds marker for an event without a start time.
                if (time == -1) continue
                list.add(time to (loadedAcc.intCount(ev) - unloadedAcc.intCount(ev)))
            }
        }
        if (list.isNotEmpty()) {
            // toArrays sorts the list in place by time before splitting it.
            val (times, values) = list.toArrays()
            sink.setClassLoads(times, values)
        }
    }

    /** Active thread counts over time */
    private suspend fun collectThreads() {
        val list = mutableListOf<Pair<Int, Int>>() // (time, activeCount)
        for (events in eventProducer.stream("jdk.JavaThreadStatistics")) {
            val timeAcc = JfrAttributes.START_TIME.getAccessor(events.type)
            // activeCount is read by attribute name, as a plain NUMBER quantity.
            val activeAcc = Attribute.attr<IQuantity>("activeCount", UnitLookup.NUMBER).getAccessor(events.type)
            if (timeAcc == null || activeAcc == null) continue
            for (ev in events) {
                val time = toRelativeSeconds(ev, timeAcc)
                if (time == -1) continue
                list.add(time to activeAcc.intCount(ev))
            }
        }
        if (list.isNotEmpty()) {
            val (times, values) = list.toArrays()
            sink.setThreads(times, values)
        }
    }

    /**
     * Exceptions per second, with errors subtracted from exceptions. Returns null when the
     * exceptions probe was not recorded or no exception statistics were found.
     */
    private suspend fun collectExceptions(): Pair<Histogram, Histogram>? {
        // Nothing to report without the exceptions probe
        if (Feature.EXCEPTIONS_PROBE !in parser.usedSections) return null
        // Bucket count is the whole seconds of the recording plus one, so a 2.7 s recording gives
        // 2 + 1 = 3 buckets, indexes 0 to 2.
        val seconds = TimeUnit.NANOSECONDS.toSeconds(parser.endTime - parser.startTime).toInt() + 1
        val exceptionHistogram = Histogram(seconds)
        val errorHistogram = Histogram(seconds)
        // Each histogram gets one zero per second here, so the indexed reads and writes further
        // down find a slot for every index below seconds.
        for (i in 0 until seconds) { // fill with zeros
            exceptionHistogram.add(0)
            errorHistogram.add(0)
        }
        val exceptionCounter = ExceptionCounter()
        // Exceptions (here exceptionCount *includes* errorCount!)
        val exceptionList = mutableListOf<ExceptionEntry>()
        for (events in eventProducer.stream("jdk.ExceptionStatistics", "jdk.JavaErrorThrow")) {
            val timeAcc = JfrAttributes.START_TIME.getAccessor(events.type)
            // Error-throw events only contribute their epoch-nanosecond start times to
            // exceptionCounter; they never become entries of exceptionList.
            if (events.type.identifier == "jdk.JavaErrorThrow") {
                if (timeAcc != null) {
                    for (ev in events) {
                        timeAcc.getMember(ev)?.longValueIn(UnitLookup.EPOCH_NS)?.let { exceptionCounter.add(it) }
                    }
                }
                continue
            }
            val countAcc = JdkAttributes.EXCEPTION_THROWABLES_COUNT.getAccessor(events.type)
            if (timeAcc != null && countAcc != null) {
                for (ev in events) {
                    // Each statistics event holds a running total; the total is read before the
                    // time, and events without a time are dropped by the continue.
                    val count = countAcc.count(ev)
                    timeAcc.getMember(ev)?.longValueIn(UnitLookup.EPOCH_NS)?.let {
                        exceptionList.add(ExceptionEntry(it, count))
                    } ?: continue
                }
            }
        }
        // Errors alone cannot produce histograms: without at least one statistics entry the method
        // gives up.
        if (exceptionList.isEmpty()) return null
        // The pair holds the same histogram objects that are filled at the end, so it reflects
        // those later writes.
        val exceptionsPerSecond = exceptionHistogram to errorHistogram

        // Convert to exception diff
        if (exceptionList.size > 1) {
            // sortWith is stable, so entries with equal times keep their stream order.
            exceptionList.sortWith(Comparator { o1, o2 -> o1.time.compareTo(o2.time) })
        }
        // Running totals become per-entry increments, and the first entry always gets 0. Totals
        // 10, 15, 12, 20 become 0, 5, 0, 8: the drop to 12 is clamped to 0, and the next step is
        // taken from the raw 12, not from the clamped value.
        var lastExceptionCount = exceptionList.first().exceptionCount
        exceptionList.forEach {
            val currentExceptionCount = it.exceptionCount
            it.exceptionCount = currentExceptionCount - lastExceptionCount
            if (it.exceptionCount < 0) it.exceptionCount = 0
            lastExceptionCount = currentExceptionCount
        }

        // Count errors per entry
        // Source: ErrorThrowEvent list
        updateExceptionCounts(exceptionList, exceptionCounter)

        // Error diff
        exceptionList.first().errorCount = 0
        // Whatever a step over-subtracts is carried into the next entry instead of being lost to
        // the clamp at zero.
        var lastNegative = 0L
        for (entry in exceptionList) {
            // Example: exceptionCount 3 with errorCount 2 gives 3 - 4 - 0 = -1, stored as 0 with a
            // carry of 1. A following entry of 5 with no errors then gives 5 - 0 - 1 = 4. The
            // first entry's errorCount was zeroed just above, so errors mapped onto it count
            // nowhere.
            val countMinusErrors = entry.exceptionCount - entry.errorCount * 2 - lastNegative // Subtract (errorCount * 2), because errorCount is already a part of exceptionCount
            if (countMinusErrors < 0) {
                lastNegative = -countMinusErrors
                entry.exceptionCount = 0
            } else {
                lastNegative = 0
                entry.exceptionCount = countMinusErrors
            }
        }

        exceptionList.forEach { // collect histograms
            val relativeTime = it.time - parser.startTime
            // Nanoseconds are rounded to the nearest second, half up: 2.4 s goes to bucket 2 and
            // 2.5 s to bucket 3. Seconds at or past the bucket count are dropped by the check
            // below.
            var second = (relativeTime / 1_000_000_000).toInt()
            if (relativeTime % 1_000_000_000 >= 500_000_000) { // 0.5 sec
                second++
            }
            if (second < seconds) {
                exceptionHistogram[second] = exceptionHistogram[second] + it.exceptionCount.toInt()
                // The error histogram gets the plain error counts, not the doubled amount
                // subtracted above.
                errorHistogram[second] = errorHistogram[second] + it.errorCount.toInt()
            }
        }
        return exceptionsPerSecond
    }

    /**
     * Assigns every error time to the first exceptionList entry whose time is not earlier than it,
     * and increments that entry's errorCount. It expects a sorted, non-empty list;
     * collectExceptions checks emptiness before calling.
     */
    private fun updateExceptionCounts(exceptionList: MutableList<ExceptionEntry>, exceptionCounter: ExceptionCounter) {
        // 'it' is incremented while the entry time < nanoTime
        var it = 0
        var lastNanoTime = 0L
        var errorEntry = exceptionList[it]
        // Errors later than the last entry land on this throwaway entry and are not counted
        // anywhere.
        val dummy = ExceptionEntry(Long.MAX_VALUE, 0L)
        val cursor = exceptionCounter.cursor()
        while (cursor.hasNext()) {
            // JavaError is thrown => increment the first subsequent Exception.errorCounter
            val nanoTime = cursor.next()
            // A time earlier than the previous one restarts the scan from the first entry, so
            // cursor times need not be ascending.
            if (nanoTime < lastNanoTime) { // reset for rewind
                it = 0
                errorEntry = exceptionList[it]
            }
            lastNanoTime = nanoTime
            // For error times 5 and 12 with entries at 3, 10, 20: time 5 skips 3 and lands on 10,
            // and time 12 then lands on 20.
            while (errorEntry.time < nanoTime) {
                if (++it == exceptionList.size) {
                    errorEntry = dummy
                    break
                }
                errorEntry = exceptionList[it]
            }
            errorEntry.errorCount++
        }
    }

    /** @param exceptionCount One total exception-count snapshot */
    data class ExceptionEntry(val time: Long, var exceptionCount: Long, var errorCount: Long = 0L)

    /** Collects start time of gc cycles and determines how much time is spent for it. */
    private suspend fun collectGarbage() {
        /**
         * This set fixes the GC index of each collector name. The set is not modified after the
         * read loop, so the forEachIndexed lookup and toTypedArray at the end walk it in the same
         * order, and row k of values matches name k.
         */
        val everExistingGcs = HashSet<String>()
        val gcList = mutableListOf<GCEvent>()
        for (events in eventProducer.stream("jdk.GarbageCollection")) {
            val timeAcc = JfrAttributes.START_TIME.getAccessor(events.type)
            val nameAcc = JdkAttributes.GC_NAME.getAccessor(events.type)
            val pauseSumAcc = JdkAttributes.GC_SUM_OF_PAUSES.getAccessor(events.type)
            if (timeAcc == null || nameAcc == null || pauseSumAcc == null) continue
            for (ev in events) {
                val elapsedSeconds = toRelativeSeconds(ev, timeAcc)
                if (elapsedSeconds == -1) continue
                val gcName = nameAcc.getMember(ev)
                // Pause sums are read in microseconds. Events with no name or a zero or absent sum
                // are skipped, so a GC whose every event had zero pauses never gets a row.
                val usSum = pauseSumAcc.getMember(ev)?.longValueIn(UnitLookup.MICROSECOND) ?: 0L
                if (gcName != null && usSum != 0L) {
                    gcList.add(GCEvent(elapsedSeconds, usSum.toInt(), gcName))
                    everExistingGcs.add(gcName)
                }
            }
        }
        /**
         * With no usable GC event, setGarbage is never called.
         */
        if (everExistingGcs.isEmpty()) return
        val seconds = TimeUnit.NANOSECONDS.toSeconds(parser.endTime - parser.startTime).toInt() + 1
        // List of GcIndex -> Time -> Length
        val gcRequestsForAnalyzer = Array(everExistingGcs.size) { IntArray(seconds) }
        for (event in gcList) {
            var gcIndex = -1
            everExistingGcs.forEachIndexed { it, name ->
                if (name == event.name) gcIndex = it
            }
            if (gcIndex > -1) {
                // The time unit from toRelativeSeconds is divided by 100 to pick the second slot,
                // and pauses in the same second and GC are summed.
                gcRequestsForAnalyzer[gcIndex][event.ms10Time / 100] += event.sum
            }
        }

        // Per-GC values written for each kept second
        val nextGcRequestsForAnalyzer = IntArray(everExistingGcs.size)
        /**
         * indexOverflow receives nextGcRequestsForAnalyzer, and that array is copied into the
         * output further down.
         */
        val indexOverflow = CkClosure11(nextGcRequestsForAnalyzer)

        // Decide which seconds are written
        val writeGc = BooleanArray(seconds)
        for (i in 0 until seconds) {
            // Cap the summed gc time of a second at 1 second
            var overallTimeWasted = 0
            for (values in gcRequestsForAnalyzer) {
                overallTimeWasted += values[i]
            }
            // A second cannot hold more than 1,000,000 microseconds of pauses in total. Each GC is
            // scaled by the same ratio: 800,000 + 700,000 gives ratio 2/3, or 533,333 and 466,666
            // after truncation.
            if (overallTimeWasted > 1_000_000) {
                val ratio = 1_000_000.0 / overallTimeWasted
                for (values in gcRequestsForAnalyzer) {
                    values[i] = (values[i] * ratio).toInt()
                }
            }
            val exceeds = indexOverflow.exceeds(gcRequestsForAnalyzer, i)
            // Second 0 is always kept. A second where exceeds is true is kept together with its
            // two neighbours. Flags are only ever set, never cleared, so a neighbour marked
            // earlier stays marked.
            if (i == 0 || exceeds) {
                writeGc[i] = true
                if (exceeds) {
                    // Also write the neighbouring second in each direction
                    if (i + 1 < writeGc.size) writeGc[i + 1] = true
                    if (i > 0) writeGc[i - 1] = true
                }
            }
        }
        // The first second is always written

        // Piece together new arrays, and hand them to the sink
        val lines = writeGc.count { it }
        val times = IntArray(lines)
        val values = Array(everExistingGcs.size) { IntArray(lines) }
        var j = 0
        for (i in 0 until seconds) {
            // The boolean result is ignored here. For each kept second, the code reads
            // nextGcRequestsForAnalyzer right after this call, and that array isn't written
            // anywhere else in this method.
            indexOverflow.exceeds(gcRequestsForAnalyzer, i)
            if (writeGc[i]) {
                // Output times go back to the unit of toRelativeSeconds by multiplying the second
                // by 100.
                times[j] = i * 100
                for (k in values.indices) {
                    values[k][j] = nextGcRequestsForAnalyzer[k]
                }
                j++
            }
        }
        sink.setGarbage(times, everExistingGcs.toTypedArray(), values)
    }

    /** Hands byte samples, one per time step and divided by 1000, to the sink */
    fun recordByteSamples(byteValues: LongArray) {
        // Sample i gets time i * 100, matching the scale of the garbage times. Each value is
        // divided by 1000 with truncation, so 2,500,999 becomes 2500.
        val times = IntArray(byteValues.size)
        val values = IntArray(byteValues.size)
        var i = 0
        for (value in byteValues) {
            times[i] = i * 100
            values[i] = (value / 1000).toInt()
            i++
        }
        sink.setByteSamples(times, values)
    }

    /** Collects CPU load samples */
    private suspend fun collectCpuLoad() {
        // Collects JVM user plus system load and the machine total, both scaled by
        // readScaledValue. Fractions 0.125 and 0.05 give a load of 1250 + 500 = 1750.
        val sampleList = mutableListOf<CpuEntry>()
        for (events in eventProducer.stream("jdk.CPULoad")) {
            val timeAcc = JfrAttributes.START_TIME.getAccessor(events.type)
            val userAcc = JdkAttributes.JVM_USER.getAccessor(events.type)
            val systemAcc = JdkAttributes.JVM_SYSTEM.getAccessor(events.type)
            val totalAcc = JdkAttributes.MACHINE_TOTAL.getAccessor(events.type)
            if (timeAcc == null || userAcc == null || systemAcc == null || totalAcc == null) continue
            for (ev in events) {
                val elapsedSeconds = toRelativeSeconds(ev, timeAcc)
                if (elapsedSeconds == -1) continue
                sampleList.add(
                    CpuEntry(
                        elapsedSeconds,
                        readScaledValue(userAcc, ev) + readScaledValue(systemAcc, ev),
                        readScaledValue(totalAcc, ev),
                    ),
                )
            }
        }
        // With no samples, setCpuLoad is not called.
        if (sampleList.isEmpty()) return

        if (sampleList.size > 1) {
            sampleList.sortWith(Comparator { a, b -> a.time.compareTo(b.time) })
        }
        val times = IntArray(sampleList.size)
        val loads = IntArray(sampleList.size)
        val totals = IntArray(sampleList.size)
        for ((i, entry) in sampleList.withIndex()) {
            times[i] = entry.time
            loads[i] = entry.load
            totals[i] = entry.total
        }
        sink.setCpuLoad(times, loads, totals)
    }

    private data class CpuEntry(val time: Int, val load: Int, val total: Int)

    /** Collects metaspace and class space telemetry */
    private suspend fun collectMetaspace() {
        val infoList = mutableListOf<NonHeapTelemetryEntry>()
        /**
         * These two values are overwritten by every event of every batch, so they hold the last
         * event's reserved sizes. That includes events without a time, and they drop back to 0
         * when the attribute is missing.
         */
        var gcMetaSizeUsed = 0L
        var gcClassSpaceSize = 0L
        for (events in eventProducer.stream("jdk.MetaspaceSummary")) {
            val whenAcc = JdkAttributes.GC_WHEN.getAccessor(events.type)
            val timeAcc = JfrAttributes.END_TIME.getAccessor(events.type)
            val metaUsedAcc = JdkAttributes.GC_DATASPACE_USED.getAccessor(events.type)
            val metaCommittedAcc = JdkAttributes.GC_DATASPACE_COMMITTED.getAccessor(events.type)
            val metaReservedAcc = JdkAttributes.GC_DATASPACE_RESERVED.getAccessor(events.type)
            val classUsedAcc = JdkAttributes.GC_CLASSSPACE_USED.getAccessor(events.type)
            val classCommittedAcc = JdkAttributes.GC_CLASSSPACE_COMMITTED.getAccessor(events.type)
            val classReservedAcc = JdkAttributes.GC_CLASSSPACE_RESERVED.getAccessor(events.type)
            // The reserved-size accessors are optional; the rest must exist or the whole batch is
            // skipped.
            if (whenAcc == null || timeAcc == null || metaUsedAcc == null || metaCommittedAcc == null ||
                classUsedAcc == null || classCommittedAcc == null
            ) continue
            // prevTime restarts at 0 for each batch, so the "Before GC" clamp only looks at
            // earlier samples of the same batch.
            var prevTime = 0
            for (ev in events) {
                val elapsedSeconds = gcTimeWithPhase(ev, timeAcc, whenAcc, prevTime)
                if (elapsedSeconds != -1) {
                    infoList.add(
                        NonHeapTelemetryEntry(
                            elapsedSeconds,
                            readMillis(classCommittedAcc, ev),
                            readMillis(classUsedAcc, ev),
                            readMillis(metaCommittedAcc, ev),
                            readMillis(metaUsedAcc, ev),
                        ),
                    )
                    // Only timed samples advance prevTime, using the already shifted time.
                    prevTime = elapsedSeconds
                }
                gcMetaSizeUsed = metaReservedAcc?.getMember(ev)?.longValueIn(UnitLookup.BYTE) ?: 0
                gcClassSpaceSize = classReservedAcc?.getMember(ev)?.longValueIn(UnitLookup.BYTE) ?: 0
            }
        }
        if (infoList.isEmpty()) return

        // Convert list to arrays
        if (infoList.size > 1) {
            infoList.sortWith(Comparator { o1, o2 -> o1.time.compareTo(o2.time) })
        }
        val times = IntArray(infoList.size)
        val classSpaceSize = IntArray(infoList.size)
        val classSpaceUsed = IntArray(infoList.size)
        val metaSpaceSize = IntArray(infoList.size)
        val metaSpaceUsed = IntArray(infoList.size)
        for ((i, entry) in infoList.withIndex()) {
            times[i] = entry.time
            classSpaceSize[i] = entry.classCommitted
            classSpaceUsed[i] = entry.classUsed
            metaSpaceSize[i] = entry.dataCommitted
            metaSpaceUsed[i] = entry.dataUsed
        }
        /**
         * The two reserved sizes are passed in the opposite order to their declaration.
         */
        sink.setMetaspace(times, classSpaceSize, classSpaceUsed, metaSpaceSize, metaSpaceUsed, gcClassSpaceSize, gcMetaSizeUsed)
    }

    private data class NonHeapTelemetryEntry(
        val time: Int,
        val classCommitted: Int,
        val classUsed: Int,
        val dataCommitted: Int,
        val dataUsed: Int,
    )

    /**
     * Shifts a GC-phase sample in time units of toRelativeSeconds. With prev 40 and time 42,
     * "Before GC" gives max(40, 37) = 40 and "After GC" gives 47. Any other phase, or a missing
     * one, keeps 42. A -1 passes through unshifted.
     */
    private fun gcTimeWithPhase(
        ev: IItem,
        timeAcc: IMemberAccessor<IQuantity, IItem>,
        whenAcc: IMemberAccessor<String, IItem>,
        prev: Int,
    ): Int {
        val elapsedSeconds = toRelativeSeconds(ev, timeAcc)
        if (elapsedSeconds == -1) return elapsedSeconds
        return when (whenAcc.getMember(ev)) {
            // Shift "before" samples back (not before the previous sample) and "after" samples forward
            "Before GC" -> max(prev, elapsedSeconds - 5)
            "After GC" -> elapsedSeconds + 5
            else -> elapsedSeconds
        }
    }

    private data class HeapTelemetryEntry(val time: Int, val committed: Int, val free: Int)

    /** Collects heap telemetry */
    private suspend fun collectHeap() {
        val infoList = mutableListOf<HeapTelemetryEntry>()
        /**
         * Like the metaspace sizes, this ends as the reserved size of the last event read, or 0
         * when that event lacks it.
         */
        var gcHeapSize = 0L
        for (events in eventProducer.stream("jdk.GCHeapSummary")) {
            val whenAcc = JdkAttributes.GC_WHEN.getAccessor(events.type)
            val timeAcc = JfrAttributes.END_TIME.getAccessor(events.type)
            val usedAcc = JdkAttributes.HEAP_USED.getAccessor(events.type)
            val committedAcc = JdkAttributes.GC_HEAPSPACE_COMMITTED.getAccessor(events.type)
            val heapSizeAcc = JdkAttributes.GC_HEAPSPACE_RESERVED.getAccessor(events.type)
            if (whenAcc == null || timeAcc == null || usedAcc == null || committedAcc == null) continue
            var prevTime = 0
            for (ev in events) {
                val elapsedSeconds = gcTimeWithPhase(ev, timeAcc, whenAcc, prevTime)
                if (elapsedSeconds != -1) {
                    val used = readMillis(usedAcc, ev)
                    val committed = readMillis(committedAcc, ev)
                    // Free is derived as committed minus used, both after readMillis truncation.
                    infoList.add(HeapTelemetryEntry(elapsedSeconds, committed, committed - used))
                    prevTime = elapsedSeconds
                }
                gcHeapSize = heapSizeAcc?.getMember(ev)?.longValueIn(UnitLookup.BYTE) ?: 0
            }
        }
        /**
         * With no timed heap samples, setHeap is not called and the reserved size is not reported.
         */
        if (infoList.isEmpty()) return

        // Convert list to arrays
        if (infoList.size > 1) {
            infoList.sortWith(Comparator { o1, o2 -> o1.time.compareTo(o2.time) })
        }
        val times = IntArray(infoList.size)
        val committed = IntArray(infoList.size)
        val free = IntArray(infoList.size)
        for ((i, entry) in infoList.withIndex()) {
            times[i] = entry.time
            committed[i] = entry.committed
            free[i] = entry.free
        }
        sink.setHeap(times, committed, free, gcHeapSize)
    }

    /**
     * ms10Time holds the toRelativeSeconds value, which collectGarbage divides by 100 to get a
     * second; sum is the pause total in microseconds.
     */
    private data class GCEvent(
        val ms10Time: Int,
        val sum: Int,
        val name: String,
    )

    /**
     * Orders (time, value) pairs by time only, used by toArrays.
     */
    private class PairOrder : Comparator<Pair<Int, Int>> {
        override fun compare(o1: Pair<Int, Int>, o2: Pair<Int, Int>): Int = o1.first.compareTo(o2.first)
    }

    // Reads a fraction scaled to n/10000, zero when absent
    private fun readScaledValue(acc: IMemberAccessor<IQuantity, IItem>, ev: IItem): Int =
        ((acc.getMember(ev)?.doubleValue() ?: 0.0) * 10000.toDouble()).toInt()

    /** Event time relative to the recording start, or -1 when the event has no time */
    fun toRelativeSeconds(item: IItem, timeAccessor: IMemberAccessor<IQuantity, IItem>): Int {
        // The member is read as epoch nanoseconds and made relative to parser.startTime before
        // toSeconds converts it.
        val endTime = timeAccessor.getMember(item)?.longValueIn(UnitLookup.EPOCH_NS)
        return if (endTime != null) toSeconds(endTime - parser.startTime) else -1
    }

    /**
     * Whatever micros returns is divided by 1000 and truncated to Int.
     */
    private fun readMillis(acc: IMemberAccessor<IQuantity, IItem>, ev: IItem): Int =
        (acc.micros(ev) / 1000).toInt()

    /**
     * Sorts the receiver list itself, not a copy. The resulting arrays are index-aligned, so
     * times[i] belongs to values[i].
     */
    private fun MutableList<Pair<Int, Int>>.toArrays(): Pair<IntArray, IntArray> {
        if (this.size > 1) sortWith(PairOrder())
        val times = IntArray(size)
        val values = IntArray(size)
        for ((i, pair) in this.withIndex()) {
            times[i] = pair.first
            values[i] = pair.second
        }
        return times to values
    }
}
