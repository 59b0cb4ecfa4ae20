/*
 * Reads JDK Flight Recorder events from the ChunkWriter's event streams and reduces them to
 * time-keyed integer arrays that are handed to a JfrRecorder. collect launches heap, metaspace,
 * CPU, thread, class-loading and garbage-collection passes as coroutines in the caller's scope. It
 * then runs the exception pass inline and returns that pass's per-second throw and error counts.
 * Each launched pass reads only its own event types and publishes only when it kept at least one
 * sample. Times are measured from parser.startTime, and the per-second passes size their buckets
 * from parser.endTime minus parser.startTime. The recorder is initialized in the constructor,
 * before any pass can publish to it.
 */
package com.zendeno.core.recording

import com.zendeno.agent.util.collections.primitive.RequestTracker
import com.zendeno.core.session.recorder.JfrRecorder
import com.zendeno.core.communication.JfrSession
import com.zendeno.core.config.SnapshotFeature
import com.zendeno.core.util.collections.primitive.TimestampSet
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
import java.util.concurrent.TimeUnit

/**
 * parser supplies the enabled sections and the recording's start and end times, eventProducer
 * supplies the event streams, and agentCommunication is used only to build the recorder.
 */
internal class JfrTelemetryCollector(agentCommunication: JfrSession, private val parser: SnapshotBuilder, private val eventProducer: ChunkWriter)
{
    /**
     * Public, and shared by every pass, so all published arrays go through this one recorder.
     */
    val recorder = JfrRecorder(agentCommunication)

    init
    {
        // Runs once per instance, so initialize has been called before collect or sendByteValues
        // can publish.
        recorder.initialize()
    }

    /**
     * Returns null when the TELEMETRY section is off; otherwise returns whatever collectExceptions
     * returns, which is itself null when exceptions are off or no statistics event was read. The
     * launched passes are not joined here, so they may still be running in scope when this
     * returns.
     */
    suspend fun collect(scope: CoroutineScope): Pair<RequestTracker, RequestTracker>?
    {
        var result: Pair<RequestTracker, RequestTracker>? = null

        if (SnapshotFeature.TELEMETRY in parser.enabledSections)
        {
            // UNDISPATCHED runs each pass on the calling thread up to its first suspension before
            // the next launch, so the passes start in this order; after suspending they continue
            // under the scope's dispatcher.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                collectHeap()
            }
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                collectMetaspace()
            }
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                collectCpuLoad()
            }
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                collectThreads()
            }
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                collectClassLoading()
            }
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                collectGarbageCollections()
            }
            // The exception pass runs in this coroutine rather than a launched one because its
            // pair is the return value.
            result = collectExceptions()
        }

        return result
    }

    private suspend fun collectClassLoading()
    {
        // Pairs of time offset and loaded-minus-unloaded class count, one per event that has a
        // start time.
        val rawArrays = mutableListOf<Pair<Int, Int>>()
        val eventStream = eventProducer.eventStream("jdk.ClassLoadingStatistics")

        for (iterable in eventStream)
        {
            // Accessors are looked up per event type; an iterable whose type lacks any of the
            // three attributes is skipped whole.
            val startTimeF = JfrAttributes.START_TIME.getAccessor(iterable.type)
            val loadedF = JdkAttributes.CLASSLOADER_LOADED_COUNT.getAccessor(iterable.type)
            val unloadedF =
                JdkAttributes.CLASSLOADER_UNLOADED_COUNT.getAccessor(iterable.type)

            if (startTimeF != null && loadedF != null && unloadedF != null)
            {
                for (item in iterable)
                {
                    // -1 marks an event without a start time; such events are dropped.
                    val secondsOffset: Int = getSecondsOffset(item, startTimeF)

                    if (secondsOffset != -1)
                    {
                        // The second value is loaded minus unloaded, e.g. 5000 loaded and 200
                        // unloaded gives 4800.
                        rawArrays.add(
                            Pair(
                                secondsOffset,
                                readInt(loadedF, item) - readInt(unloadedF, item)
                            )
                        )
                    }
                }
            }
        }

        if (rawArrays.isNotEmpty())
        {
            // toArrays sorts rawArrays in place before splitting it into parallel key and value
            // arrays.
            val (keys, values) = rawArrays.toArrays()
            recorder.publishClassLoading(keys, values)
        }
    }

    private suspend fun collectThreads()
    {
        val rawArrays = mutableListOf<Pair<Int, Int>>()
        val eventStream = eventProducer.eventStream("jdk.JavaThreadStatistics")

        for (iterable in eventStream)
        {
            val startTimeF = JfrAttributes.START_TIME.getAccessor(iterable.type)
            // The attribute is built from its identifier with a NUMBER unit; a type that lacks it
            // yields a null accessor and is skipped.
            val activeCountF =
                Attribute.attr<IQuantity>("activeCount", UnitLookup.NUMBER)
                    .getAccessor(iterable.type)

            if (startTimeF != null && activeCountF != null)
            {
                for (item in iterable)
                {
                    val secondsOffset: Int = getSecondsOffset(item, startTimeF)

                    if (secondsOffset != -1)
                    {
                        rawArrays.add(
                            Pair(
                                secondsOffset,
                                readInt(activeCountF, item)
                            )
                        )
                    }
                }
            }
        }

        if (rawArrays.isNotEmpty())
        {
            val (keys, values) = rawArrays.toArrays()
            recorder.publishThreads(keys, values)
        }
    }

    /**
     * Builds two series with one slot per second of the recording: throws derived from the
     * cumulative counts of jdk.ExceptionStatistics, and errors from individual jdk.JavaErrorThrow
     * events. Returns null when the probe is off or no statistics sample was read, even if errors
     * were seen.
     */
    private suspend fun collectExceptions(): Pair<RequestTracker, RequestTracker>?
    {
        var result: Pair<RequestTracker, RequestTracker>? = null

        if (SnapshotFeature.EXCEPTIONS_PROBE in parser.enabledSections)
        {
            // The extra slot holds the partial last second, e.g. a 4.7 s recording gives 4 + 1 = 5
            // slots.
            val durationSeconds: Int = TimeUnit.NANOSECONDS.toSeconds(parser.endTime - parser.startTime).toInt() + 1

            val throwsPerSecond = RequestTracker(durationSeconds)
            val errorsPerSecond = RequestTracker(durationSeconds)

            // The trackers are filled with zeros so that each slot can be read and written by
            // index below.
            repeat(durationSeconds) {

                throwsPerSecond.add(0)
                errorsPerSecond.add(0)
            }

            val errorTimes: TimestampSet = TimestampSet()
            val throwStats = mutableListOf<ExceptionEntry>()
            val eventStream = eventProducer.eventStream(
                "jdk.ExceptionStatistics",
                "jdk.JavaErrorThrow"
            )

            for (itemIterable in eventStream)
            {
                val startTimeF = JfrAttributes.START_TIME.getAccessor(itemIterable.type)

                // Any type other than jdk.JavaErrorThrow in this stream is handled as a statistics
                // sample.
                if (itemIterable.type.identifier != "jdk.JavaErrorThrow")
                {
                    val countF = JdkAttributes.EXCEPTION_THROWABLES_COUNT.getAccessor(itemIterable.type)

                    if (startTimeF != null && countF != null)
                    {

                        for (item in itemIterable)
                        {
                            // This count is cumulative; it becomes a per-sample delta further
                            // down.
                            val count = readLong(countF, item)
                            // Times stay in absolute epoch nanoseconds until bucketing; samples
                            // without a start time are dropped.
                            val start = startTimeF.getMember(item)?.longValueIn(UnitLookup.EPOCH_NS)

                            if (start != null)
                            {
                                throwStats.add(ExceptionEntry(start, count))
                            }
                        }
                    }
                }
                else if (startTimeF != null)
                {
                    for (item in itemIterable)
                    {
                        val time = startTimeF.getMember(item)?.longValueIn(UnitLookup.EPOCH_NS)

                        if (time != null)
                        {
                            // Error times are collected in a TimestampSet and matched to
                            // statistics samples by bucketExceptions.
                            errorTimes.add(time)
                        }
                    }
                }
            }

            if (throwStats.isNotEmpty())
            {
                if (throwStats.size > 1)
                {
                    // The delta pass below depends on the order of the entries after this sort.
                    throwStats.sortWith(LongKeyComparator())
                }

                // Replace each count by its difference to the previous sample
                var oldCount = throwStats.first().exceptionCount

                // The first entry's delta is always 0 because oldCount starts at its own count; a
                // drop in the cumulative count is clamped to 0, and oldCount tracks the raw count.
                // For example, counts 10, 15, 12, 20 give 0, 5, 0, 8.
                for (item in throwStats)
                {
                    val newCount = item.exceptionCount
                    item.exceptionCount = newCount - oldCount

                    if (item.exceptionCount < 0)
                    {
                        item.exceptionCount = 0
                    }

                    oldCount = newCount
                }

                // Fills each entry's errorCount with the number of error times matched to it;
                // throwStats is non-empty here, as bucketExceptions requires.
                bucketExceptions(throwStats, errorTimes)
                // Errors matched to the first entry are discarded, in line with its throw delta of
                // 0.
                throwStats.first().errorCount = 0
                var carryover = 0L

                // Subtract twice the error count, carrying any deficit over to the next entry
                for (item in throwStats)
                {
                    // Example: deltas 5 and 8 with error counts 3 and 1 give 5 - 6 = -1, so 0 with
                    // carryover 1, then 8 - 2 - 1 = 5. errorCount itself is left as matched.
                    val diff = item.exceptionCount - item.errorCount * 2 - carryover

                    if (diff < 0)
                    {
                        carryover = -diff
                        item.exceptionCount = 0
                    }
                    else
                    {
                        carryover = 0
                        item.exceptionCount = diff
                    }
                }

                for (item in throwStats)
                {
                    // Offsets are nanoseconds from the recording start; e.g. 2.6 s gives index 2
                    // with remainder 0.6 s, which rounds up to 3.
                    val offset = item.time - parser.startTime
                    var index = (offset / 1000000000L).toInt()

                    // Round to the nearest second
                    if (offset % 1000000000L >= 500000000L)
                    {
                        ++index
                    }

                    // Rounding up can reach durationSeconds for a sample in the last half second,
                    // e.g. 4.6 s in a 5-slot recording gives 5; such entries are dropped.
                    if (index < durationSeconds)
                    {
                        // Slots accumulate, so several samples that round to the same second are
                        // added together.
                        throwsPerSecond[index] = throwsPerSecond[index] + item.exceptionCount.toInt()
                        errorsPerSecond[index] = errorsPerSecond[index] + item.errorCount.toInt()
                    }
                }

                // Set only when at least one statistics sample exists; errors alone leave the
                // result null.
                result = Pair(throwsPerSecond, errorsPerSecond)
            }
        }

        return result
    }

    // Counts each error time towards the first entry at or after it
    private fun bucketExceptions(throwStats: MutableList<ExceptionEntry>,
                                 errorTimes: TimestampSet
    )
    {
        // bucketIndex and currentEntry only move forward while the cursor's times ascend; a time
        // lower than the previous one restarts the scan at the first entry.
        var bucketIndex = 0
        var oldTime = 0L
        // throwStats[0] must exist; the only caller passes a non-empty list.
        var currentEntry = throwStats[bucketIndex]
        // Sentinel with the largest possible time: errors later than the last entry are counted
        // here and then discarded, and the inner loop always stops on it.
        val lastEntry = ExceptionEntry(Long.MAX_VALUE, 0L)
        val it = errorTimes.cursor()

        while (it.hasNext())
        {
            val newTime = it.next()

            if (newTime < oldTime)
            {
                bucketIndex = 0
                currentEntry = throwStats[bucketIndex]
            }

            oldTime = newTime

            while (currentEntry.time < newTime)
            {
                ++bucketIndex

                currentEntry =
                    if (bucketIndex == throwStats.size)
                    {
                        lastEntry
                    }
                    else
                    {
                        throwStats[bucketIndex]
                    }
            }

            // Example: entries at times 100 and 200 with errors at 50, 150 and 250 give each entry
            // one error and the sentinel the third.
            ++currentEntry.errorCount
        }
    }

    /**
     * Sums pause time per collector per second and scales down any second whose total exceeds one
     * second. It then publishes values only for the first second and for seconds with pauses,
     * together with their neighbours.
     */
    private suspend fun collectGarbageCollections()
    {
        // The iteration order of this set fixes each collector's row, both in collectors and in
        // the names passed to publishGc. The set is not modified after the event loop, so the two
        // orders agree.
        val gcNames = hashSetOf<String>()
        val gcStats = mutableListOf<GCEvent>()
        val eventStream = eventProducer.eventStream("jdk.GarbageCollection")

        for (iterable in eventStream)
        {
            val startTimeF = JfrAttributes.START_TIME.getAccessor(iterable.type)
            val gcNameF = JdkAttributes.GC_NAME.getAccessor(iterable.type)
            val gcSumPausesF = JdkAttributes.GC_SUM_OF_PAUSES.getAccessor(iterable.type)

            if (startTimeF != null && gcNameF != null && gcSumPausesF != null)
            {
                for (item in iterable)
                {
                    val secondsOffset: Int = getSecondsOffset(item, startTimeF)

                    if (secondsOffset != -1)
                    {
                        val gcName = gcNameF.getMember(item)
                        // Pause sums are in microseconds; a missing value becomes 0, and such an
                        // event is skipped like one with a zero pause.
                        val gcSumPause =
                            gcSumPausesF.getMember(item)?.longValueIn(UnitLookup.MICROSECOND)
                                ?: 0

                        if (gcName != null && gcSumPause != 0L)
                        {
                            gcStats.add(
                                GCEvent(
                                    secondsOffset,
                                    gcSumPause.toInt(),
                                    gcName
                                )
                            )
                            gcNames.add(gcName)
                        }
                    }
                }
            }
        }

        // Nothing is published when no event had both a name and a non-zero pause.
        if (gcNames.isEmpty())
        {
            return
        }

        val durationSeconds: Int = TimeUnit.NANOSECONDS.toSeconds(parser.endTime -
                                                                            parser.startTime
        ).toInt() + 1

        // One row per collector name and one column per second of the recording, sized the same
        // way as in collectExceptions.
        val collectors = Array(gcNames.size) {
            IntArray(
                durationSeconds
            )
        }

        for (event: GCEvent in gcStats)
        {
            var col = -1

            // Linear search of the set, giving the row that matches gcNames' iteration order.
            for ((i, str) in gcNames.withIndex())
            {
                if (str == event.name)
                {
                    col = i
                }
            }

            if (col > -1)
            {
                // ms10Time / 100 selects the column, so pauses falling in the same column add up,
                // e.g. ms10Time 345 goes to column 3.
                collectors[col][event.ms10Time / 100] += event.sum
            }
        }

        val averages = IntArray(gcNames.size)
        // averages is shared with approx; the values published below are read from it.
        val approx = PerGcPositiveCheck(averages)
        val times = BooleanArray(durationSeconds)

        for (t in 0 until durationSeconds)
        {
            var sum = 0

            for (collector in collectors)
            {
                sum += collector[t]
            }

            // Cap the total pause time within one second at one second
            if (sum > 1000000)
            {
                // Each collector's share shrinks by the same factor, e.g. 1500000 and 500000 sum
                // to 2000000 and scale by 0.5 to 750000 and 250000.
                val factor = 1000000 / sum.toDouble()

                for (values in collectors)
                {
                    values[t] = (values[t] * factor).toInt()
                }
            }

            // Checked after the cap, so it sees the scaled values for second t.
            val hasPositive = approx.hasPositiveAt(collectors, t)

            // Keep the first second and every second with pauses together with its neighbours
            if (t == 0 || hasPositive)
            {
                // Marking t + 1 ahead keeps the following second even when it has no pauses, e.g.
                // pauses only in second 5 keep seconds 0, 4, 5 and 6.
                times[t] = true

                if (hasPositive)
                {
                    if (t + 1 < times.size)
                    {
                        times[t + 1] = true
                    }

                    if (t > 0)
                    {
                        times[t - 1] = true
                    }
                }
            }
        }

        // The number of kept seconds sizes every published array.
        val finalTimes = times.count { it }
        val keyValues = IntArray(finalTimes)
        val values = Array(gcNames.size) { IntArray(finalTimes) }
        var n = 0

        for (t in 0 until durationSeconds)
        {
            approx.hasPositiveAt(collectors, t)

            if (times[t])
            {
                // Keys are second indices times 100, on the same scale as the ms10Time values the
                // columns were derived from.
                keyValues[n] = t * 100

                for ((i, array) in values.withIndex())
                {
                    // Each kept second takes each collector's entry of averages as it stands after
                    // the hasPositiveAt call for that second.
                    array[n] = averages[i]
                }

                ++n
            }
        }

        // Names are passed in the set's iteration order, which matches the row order of values.
        recorder.publishGc(keyValues, gcNames.toTypedArray(), values)
    }

    /**
     * Publishes one sample per CPU load event, with process load taken as JVM user plus JVM system
     * and system load taken as the machine total, each scaled by getScaledValue.
     */
    private suspend fun collectCpuLoad()
    {
        val readings = mutableListOf<CpuEntry>()
        val eventStream = eventProducer.eventStream("jdk.CPULoad")

        for (iterable in eventStream)
        {
            val startTimeF = JfrAttributes.START_TIME.getAccessor(iterable.type)
            val userF = JdkAttributes.JVM_USER.getAccessor(iterable.type)
            val systemF = JdkAttributes.JVM_SYSTEM.getAccessor(iterable.type)
            val machineF = JdkAttributes.MACHINE_TOTAL.getAccessor(iterable.type)

            if (startTimeF != null && userF != null && systemF != null && machineF != null)
            {
                for (item in iterable)
                {
                    val secondsOffset: Int = getSecondsOffset(item, startTimeF)

                    if (secondsOffset != -1)
                    {
                        val process = getScaledValue(userF, item) + getScaledValue(systemF, item)
                        val system = getScaledValue(machineF, item)
                        readings.add(CpuEntry(secondsOffset, process, system))
                    }
                }
            }
        }

        if (readings.isNotEmpty())
        {
            if (readings.size > 1)
            {
                // Sorted with CpuEntryComparator before being split into three parallel arrays of
                // equal length.
                readings.sortWith(CpuEntryComparator())
            }

            val keys = IntArray(readings.size)
            val processes = IntArray(readings.size)
            val systems = IntArray(readings.size)

            for ((i, cpuEntry) in readings.withIndex())
            {
                keys[i] = cpuEntry.time
                processes[i] = cpuEntry.process
                systems[i] = cpuEntry.system
            }

            recorder.publishCpu(keys, processes, systems)
        }
    }

    /**
     * Publishes class-space and non-class metaspace committed and used sizes per summary event,
     * together with reserved sizes taken from the last item read.
     */
    private suspend fun collectMetaspace()
    {
        val values = mutableListOf<NonHeapTelemetryEntry>()
        // Overwritten by every item of a type that has the required accessors, whether or not the
        // item was timed. The published value is therefore the last such item's value, or 0 when
        // its reserved attribute is missing.
        var rawMetaSpaceReserved: Long = 0
        var rawClassSpaceReserved: Long = 0
        val eventStream = eventProducer.eventStream("jdk.MetaspaceSummary")

        for (iterable in eventStream)
        {
            val whenF = JdkAttributes.GC_WHEN.getAccessor(iterable.type)
            val endTimeF = JfrAttributes.END_TIME.getAccessor(iterable.type)
            val dataSpaceUsedF = JdkAttributes.GC_DATASPACE_USED.getAccessor(iterable.type)
            val dataSpaceCommittedF =
                JdkAttributes.GC_DATASPACE_COMMITTED.getAccessor(iterable.type)
            val dataSpaceReservedF = JdkAttributes.GC_DATASPACE_RESERVED.getAccessor(iterable.type)
            val classSpaceUsedF = JdkAttributes.GC_CLASSSPACE_USED.getAccessor(iterable.type)
            val classSpaceCommittedF =
                JdkAttributes.GC_CLASSSPACE_COMMITTED.getAccessor(iterable.type)
            val classSpaceReservedF =
                JdkAttributes.GC_CLASSSPACE_RESERVED.getAccessor(iterable.type)
            // Reset for each event type, so the Before GC clamp in getGcTimeIndex only compares
            // against earlier items of the same iterable.
            var lastTimeStamp: Int = 0

            // The reserved accessors are not required here; a missing one only makes its reserved
            // value 0.
            if (whenF != null && endTimeF != null && dataSpaceUsedF != null &&
                dataSpaceCommittedF != null && classSpaceUsedF != null &&
                classSpaceCommittedF != null
            )
            {
                for (item in iterable)
                {
                    val secondsOffset = getGcTimeIndex(item, endTimeF, whenF, lastTimeStamp)

                    if (secondsOffset != -1)
                    {
                        lastTimeStamp = secondsOffset

                        // Each size goes through getMillis, which divides the byte count by 1000
                        // and truncates.
                        values.add(
                            NonHeapTelemetryEntry(
                                lastTimeStamp,
                                getMillis(classSpaceCommittedF, item),
                                getMillis(classSpaceUsedF, item),
                                getMillis(dataSpaceCommittedF, item),
                                getMillis(dataSpaceUsedF, item)
                            )
                        )
                    }

                    rawMetaSpaceReserved =
                        dataSpaceReservedF?.getMember(item)?.longValueIn(UnitLookup.BYTE)
                            ?: 0
                    rawClassSpaceReserved =
                        classSpaceReservedF?.getMember(item)?.longValueIn(UnitLookup.BYTE)
                            ?: 0
                }
            }
        }

        if (values.isNotEmpty())
        {
            if (values.size > 1)
            {
                values.sortWith(NonHeapEntryComparator())
            }

            val keys = IntArray(values.size)
            val metaClassCommitted = IntArray(values.size)
            val metaClassUsed = IntArray(values.size)
            val metaNonClassCommitted = IntArray(values.size)
            val metaNonClassUsed = IntArray(values.size)

            for ((i, heapTelemetryEntry) in values.withIndex())
            {
                keys[i] = heapTelemetryEntry.time
                metaClassCommitted[i] = heapTelemetryEntry.metaClassCommitted
                metaClassUsed[i] = heapTelemetryEntry.metaClassUsed
                metaNonClassCommitted[i] = heapTelemetryEntry.metaNonClassCommitted
                metaNonClassUsed[i] = heapTelemetryEntry.metaNonClassUsed
            }

            recorder.publishMetaspace(
                keys, metaClassCommitted, metaClassUsed,
                metaNonClassCommitted, metaNonClassUsed, rawClassSpaceReserved,
                rawMetaSpaceReserved
            )
        }
    }

    /**
     * Follows the same flow as collectMetaspace for jdk.GCHeapSummary; each timed event yields the
     * committed heap as total and committed minus used as free. The reserved size comes from the
     * last item read, or 0 when that item has no reserved value.
     */
    private suspend fun collectHeap()
    {
        val values = mutableListOf<HeapTelemetryEntry>()
        var rawHeapReserved: Long = 0
        val eventStream = eventProducer.eventStream("jdk.GCHeapSummary")

        for (iterable in eventStream)
        {
            val whenF = JdkAttributes.GC_WHEN.getAccessor(iterable.type)
            val endTimeF = JfrAttributes.END_TIME.getAccessor(iterable.type)
            val heapUsedF = JdkAttributes.HEAP_USED.getAccessor(iterable.type)
            val heapCommittedF =
                JdkAttributes.GC_HEAPSPACE_COMMITTED.getAccessor(iterable.type)
            val heapReservedF =
                JdkAttributes.GC_HEAPSPACE_RESERVED.getAccessor(iterable.type)
            var lastTimeStamp: Int = 0

            if (whenF != null && endTimeF != null && heapUsedF != null && heapCommittedF != null)
            {
                for (item in iterable)
                {
                    val secondsOffset = getGcTimeIndex(item, endTimeF, whenF, lastTimeStamp)

                    if (secondsOffset != -1)
                    {
                        lastTimeStamp = secondsOffset
                        val heapUsed = getMillis(heapUsedF, item)
                        val heapCommitted = getMillis(heapCommittedF, item)

                        // Free is committed minus used, e.g. 512000 committed and 300000 used give
                        // 212000.
                        values.add(
                            HeapTelemetryEntry(
                                lastTimeStamp,
                                heapCommitted,
                                heapCommitted - heapUsed
                            )
                        )
                    }

                    rawHeapReserved =
                        heapReservedF?.getMember(item)?.longValueIn(UnitLookup.BYTE) ?: 0
                }
            }
        }

        if (values.isNotEmpty())
        {
            if (values.size > 1)
            {
                values.sortWith(HeapEntryComparator())
            }

            val keys = IntArray(values.size)
            val totals = IntArray(values.size)
            val frees = IntArray(values.size)

            for ((i, heapTelemetryEntry) in values.withIndex())
            {
                keys[i] = heapTelemetryEntry.time
                totals[i] = heapTelemetryEntry.total
                frees[i] = heapTelemetryEntry.free
            }

            recorder.publishHeap(keys, totals, frees, rawHeapReserved)
        }
    }

    /**
     * Not a coroutine and not started by collect. Slot i is keyed i * 100, so four values get keys
     * 0, 100, 200 and 300, and a value of 2500999 becomes 2500 after integer division.
     */
    fun sendByteValues(byteValues: LongArray)
    {
        val counters = IntArray(byteValues.size)
        val values = IntArray(byteValues.size)

        for ((i, byteValue) in byteValues.withIndex())
        {
            counters[i] = i * 100
            values[i] = (byteValue / 1000).toInt()
        }

        recorder.publishByteValues(counters, values)
    }

    /**
     * Shifts a timed GC summary by its when value: Before GC moves 5 earlier but not below
     * previousIndex, After GC moves 5 later, and anything else, including a null value, is left
     * unchanged. -1 passes through. E.g. with previousIndex 120 and offset 123, Before GC gives
     * 120 and After GC gives 128.
     */
    private fun getGcTimeIndex(
        item: IItem, timeAccessor: IMemberAccessor<IQuantity, IItem>,
        whenAccessor: IMemberAccessor<String, IItem>, previousIndex: Int
    ): Int
    {
        val secondsOffset = getSecondsOffset(item, timeAccessor)

        if (secondsOffset == -1)
        {
            return secondsOffset
        }
        else
        {
            val garbageCollectionState = whenAccessor.getMember(item)

            return if (garbageCollectionState != null)
            {
                when (garbageCollectionState)
                {
                    "Before GC" -> return Math.max(previousIndex, secondsOffset - 5)
                    "After GC" -> return secondsOffset + 5
                    else -> secondsOffset
                }
            }
            else
            {
                secondsOffset
            }
        }
    }

    /**
     * A missing value counts as 0; otherwise the double is multiplied by 10000 and truncated, e.g.
     * 0.12345 gives 1234.
     */
    private fun getScaledValue(
        accessor: IMemberAccessor<IQuantity, IItem>,
        item: IItem
    ): Int
    {
        return ((accessor.getMember(item)?.doubleValue() ?: 0.0) * 10000).toInt()
    }

    /**
     * Public; returns the event time relative to parser.startTime after toTenMillis, or -1 when
     * the accessor yields no value, which every caller treats as a signal to drop the event.
     */
    fun getSecondsOffset(
        item: IItem, timeAccessor: IMemberAccessor<IQuantity, IItem>
    ): Int
    {
        val time = timeAccessor.getMember(item)?.longValueIn(UnitLookup.EPOCH_NS)

        return if (time != null)
        {
            toTenMillis(time - parser.startTime)
        }
        else
        {
            -1
        }
    }

    /**
     * Divides readBytes by 1000 with truncation and narrows the result to Int.
     */
    private fun getMillis(
        accessor: IMemberAccessor<IQuantity, IItem>,
        item: IItem
    ): Int
    {
        return (readBytes(accessor, item) / 1000).toInt()
    }

    /**
     * Sorts the receiver in place with PairFirstComparator, skipping the sort for 0 or 1 elements,
     * then copies the first and second values into two arrays of equal length.
     */
    private fun MutableList<Pair<Int, Int>>.toArrays(): Pair<IntArray, IntArray>
    {
        if (size > 1)
        {
            sortWith(PairFirstComparator())
        }

        val keys = IntArray(size)
        val values = IntArray(size)

        for ((i, value) in withIndex())
        {
            keys[i] = value.first
            values[i] = value.second
        }

        return Pair(keys, values)
    }

    /**
     * time is in epoch nanoseconds. Both counts are mutable because collectExceptions rewrites
     * them in place over several passes, and errorCount stays 0 until bucketExceptions fills it.
     */
    data class ExceptionEntry(val time: Long, var exceptionCount: Long, var errorCount: Long = 0L)

    /**
     * ms10Time is the getSecondsOffset value, sum is the pause total in microseconds narrowed to
     * Int, and name is the collector's name.
     */
    private data class GCEvent(val ms10Time: Int, val sum: Int, val name: String)
}
