/*
 * Turns parsed flight-recording events into telemetry series and hands them to one TelemetryData
 * sender. collectTelemetry is the entry point. When the telemetry section was parsed, it launches
 * one coroutine each for heap, metaspace, CPU, thread, class-loading and GC data. Each coroutine
 * subscribes to its event types through the EventDispatcher, turns item timestamps into bucket
 * indexes relative to the parser's start time, sorts the rows, splits them into parallel int
 * arrays and makes one setter call on the shared sender. Exception and error counts are built
 * inline and returned to the caller rather than sent. reportByteValues is a separate entry point
 * that pushes an already built series.
 */
package com.zendeno.core.jfr2

import it.unimi.dsi.fastutil.ints.IntArrayList as CounterArray
import com.zendeno.core.client.ClientBase as AgentChannel
import com.zendeno.core.jfr.JfrSection
import com.zendeno.core.snapshot.TelemetryData
import com.zendeno.core.client.ClientBase as AgentCommunication
import it.unimi.dsi.fastutil.longs.LongArrayList as EventTimeline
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
 * Holds no mutable state apart from the sender. Every collector reads the parser's start and end
 * times, so the parser must already have loaded the recording before collectTelemetry runs.
 */
internal class JfrMetricsCollector(
    agentCommunication: AgentCommunication,
    private val parser: JfrSnapshotLoader,
    private val eventProducer: EventDispatcher
) {

    /**
     * Created and reset at construction, so a fresh collector starts from empty telemetry. Every
     * collector below writes its series into this single instance, from separate coroutines.
     */
    val sender = TelemetryData(agentCommunication as AgentChannel).also {
        it.reset()
    }

    /**
     * Returns null when the telemetry section was not parsed, and in that case nothing is
     * launched. Otherwise it returns the exception and error buckets, or null if that probe
     * produced nothing. The launched collectors finish within the caller's scope, not before this
     * function returns.
     */
    suspend fun collectTelemetry(scope: CoroutineScope): Pair<CounterArray, CounterArray>? {
        if (JfrSection.TELEMETRY !in parser.usedSections) {
            return null
        }

        // UNDISPATCHED makes each collector start running immediately in the calling thread, up to
        // its first suspension point, before the next launch line runs.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectHeapSummary() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectMetaspace() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectCpuLoad() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectThreadStats() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectClassLoadingStats() }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { collectGcEvents() }
        // Runs in the calling coroutine so that its result can be returned; it applies its own
        // section check.
        return collectExceptionStats()
    }

    /**
     * Records one point per sample: loaded count minus unloaded count. For example, 1200 loaded
     * and 50 unloaded gives 1150. Event types that lack any of the three attributes are skipped as
     * a whole.
     */
    private suspend fun collectClassLoadingStats() {
        val result = ArrayList<Pair<Int, Int>>()
        for (event in eventProducer.subscribe(*arrayOf("jdk.ClassLoadingStatistics"))) {
            val startTimeAccessor = JfrAttributes.START_TIME.getAccessor(event.getType())
            val loadedCountAccessor = JdkAttributes.CLASSLOADER_LOADED_COUNT.getAccessor(event.getType())
            val unloadedCountAccessor = JdkAttributes.CLASSLOADER_UNLOADED_COUNT.getAccessor(event.getType())
            if (startTimeAccessor == null || loadedCountAccessor == null || unloadedCountAccessor == null) {
                continue
            }

            for (item in event) {
                // A -1 bucket means the item has no start time, so the item is dropped rather than
                // recorded at bucket zero.
                val time = getBucketIndex(item, startTimeAccessor)
                if (time == -1) {
                    continue
                }

                result.add(time to (getIntValue(loadedCountAccessor, item) - getIntValue(unloadedCountAccessor, item)))
            }
        }
        // Nothing is sent when no sample survived, which leaves the sender's reset state untouched
        // for this series.
        if (result.isNotEmpty()) {
            val (classCount, classLoadedOffset) = splitIntPairs(result)
            sender.setClassStats(classCount, classLoadedOffset)
        }
    }

    /**
     * Same flow as class loading, but the value is the raw activeCount attribute, read as a plain
     * number.
     */
    private suspend fun collectThreadStats() {
        val result = ArrayList<Pair<Int, Int>>()
        for (event in eventProducer.subscribe(*arrayOf("jdk.JavaThreadStatistics"))) {
            val startTimeAccessor = JfrAttributes.START_TIME.getAccessor(event.getType())
            val threadStartedCountAccessor = Attribute.attr("activeCount", UnitLookup.NUMBER).getAccessor(event.getType())
            if (startTimeAccessor == null || threadStartedCountAccessor == null) {
                continue
            }

            for (item in event) {
                val time = getBucketIndex(item, startTimeAccessor)
                if (time == -1) {
                    continue
                }

                result.add(time to getIntValue(threadStartedCountAccessor, item))
            }
        }
        if (result.isNotEmpty()) {
            val (threadCount, threadTotalOffset) = splitIntPairs(result)
            sender.setThreadStats(threadCount, threadTotalOffset)
        }
    }

    /**
     * Each point holds process CPU (JVM user plus JVM system) and machine total, both scaled by
     * getScaledQuantity. For example, user 0.10 and system 0.05 give 1000 + 500 = 1500.
     */
    private suspend fun collectCpuLoad() {
        val result = ArrayList<CpuEntry>()
        for (event in eventProducer.subscribe(*arrayOf("jdk.CPULoad"))) {
            val startTimeAccessor = JfrAttributes.START_TIME.getAccessor(event.getType())
            val jvmUserAccessor = JdkAttributes.JVM_USER.getAccessor(event.getType())
            val jvmSystemAccessor = JdkAttributes.JVM_SYSTEM.getAccessor(event.getType())
            val machineTotalAccessor = JdkAttributes.MACHINE_TOTAL.getAccessor(event.getType())
            if (startTimeAccessor == null ||
                jvmUserAccessor == null ||
                jvmSystemAccessor == null ||
                machineTotalAccessor == null) {
                continue
            }

            for (item in event) {
                val time = getBucketIndex(item, startTimeAccessor)
                if (time == -1) {
                    continue
                }

                result.add(CpuEntry(time,
                    getScaledQuantity(jvmUserAccessor, item) + getScaledQuantity(jvmSystemAccessor, item),
                    getScaledQuantity(machineTotalAccessor, item)))
            }
        }
        if (result.isNotEmpty()) {
            // Events can come from several subscribed batches, so the rows are sorted before being
            // split into parallel arrays; a single row needs no sort.
            if (result.size > 1) {
                result.sortWith(CpuEntryComparator<CpuEntry>())
            }

            val cpuTime = IntArray(result.size)
            val cpuProcessTime = IntArray(result.size)
            val cpuSystemTime = IntArray(result.size)
            for (i in result.indices) {
                cpuTime[i] = result[i].time
                cpuProcessTime[i] = result[i].process
                cpuSystemTime[i] = result[i].system
            }

            sender.setCpuStats(cpuTime, cpuProcessTime, cpuSystemTime)
        }
    }

    /**
     * Builds class-space and data-space committed/used series. The two reserved sizes come only
     * from the last item processed, because every item overwrites them, and a missing reserved
     * attribute resets the value to 0.
     */
    private suspend fun collectMetaspace() {
        var physicalMemory = 0L
        var logicalMemory = 0L
        val result = ArrayList<NonHeapTelemetryEntry>()
        for (event in eventProducer.subscribe(*arrayOf("jdk.MetaspaceSummary"))) {
            val whenAccessor = JdkAttributes.GC_WHEN.getAccessor(event.getType())
            val endTimeAccessor = JfrAttributes.END_TIME.getAccessor(event.getType())
            val dataSpaceUsedAccessor = JdkAttributes.GC_DATASPACE_USED.getAccessor(event.getType())
            val dataSpaceCommittedAccessor = JdkAttributes.GC_DATASPACE_COMMITTED.getAccessor(event.getType())
            val dataSpaceReservedAccessor = JdkAttributes.GC_DATASPACE_RESERVED.getAccessor(event.getType())
            val classSpaceUsedAccessor = JdkAttributes.GC_CLASSSPACE_USED.getAccessor(event.getType())
            val classSpaceCommittedAccessor = JdkAttributes.GC_CLASSSPACE_COMMITTED.getAccessor(event.getType())
            val classSpaceReservedAccessor = JdkAttributes.GC_CLASSSPACE_RESERVED.getAccessor(event.getType())
            // The reserved accessors are not required here; they are checked per item further
            // down.
            if (whenAccessor == null ||
                endTimeAccessor == null ||
                dataSpaceUsedAccessor == null ||
                dataSpaceCommittedAccessor == null ||
                classSpaceUsedAccessor == null ||
                classSpaceCommittedAccessor == null) {
                continue
            }

            // Resets for each event batch, so the "Before GC" clamp in adjustForGcPhase only looks
            // back within the same batch.
            var previousTime = 0
            for (item in event) {
                val time = adjustForGcPhase(item, endTimeAccessor, whenAccessor, previousTime)
                // previousTime advances only on items that had a usable time, so a dropped item
                // cannot drag the clamp backwards.
                if (time != -1) {
                    result.add(NonHeapTelemetryEntry(time,
                        getScaledMillis(classSpaceCommittedAccessor, item),
                        getScaledMillis(classSpaceUsedAccessor, item),
                        getScaledMillis(dataSpaceCommittedAccessor, item),
                        getScaledMillis(dataSpaceUsedAccessor, item)))
                    previousTime = time
                }
                if (dataSpaceReservedAccessor == null) {
                    physicalMemory = 0
                }
                else {
                    physicalMemory = dataSpaceReservedAccessor.getMember(item)?.longValueIn(UnitLookup.BYTE) ?: 0
                }
                if (classSpaceReservedAccessor == null) {
                    logicalMemory = 0
                }
                else {
                    logicalMemory = classSpaceReservedAccessor.getMember(item)?.longValueIn(UnitLookup.BYTE) ?: 0
                }
            }
        }
        // Sorting is needed because the before/after shifts and separate batches can leave rows
        // out of time order.
        if (result.isNotEmpty()) {
            if (result.size > 1) {
                result.sortWith(NonHeapTelemetryEntryComparator<NonHeapTelemetryEntry>())
            }

            val metaspaceTime = IntArray(result.size)
            val metaspaceClassCommitted = IntArray(result.size)
            val metaspaceClassUsed = IntArray(result.size)
            val metaspaceDataCommitted = IntArray(result.size)
            val metaspaceDataUsed = IntArray(result.size)
            for (i in result.indices) {
                metaspaceTime[i] = result[i].time
                metaspaceClassCommitted[i] = result[i].metaClassCommitted
                metaspaceClassUsed[i] = result[i].metaClassUsed
                metaspaceDataCommitted[i] = result[i].metaNonClassCommitted
                metaspaceDataUsed[i] = result[i].metaNonClassUsed
            }

            sender.setNonHeapStats(metaspaceTime, metaspaceClassCommitted, metaspaceClassUsed, metaspaceDataCommitted,
                metaspaceDataUsed, logicalMemory, physicalMemory)
        }
    }

    /**
     * Each point stores committed heap as total and committed minus used as free. For example,
     * committed 500 and used 320 give free 180. maxHeap follows the same last-item-wins rule as
     * the metaspace reserved sizes.
     */
    private suspend fun collectHeapSummary() {
        var maxHeap = 0L
        val result = ArrayList<HeapTelemetryEntry>()
        for (event in eventProducer.subscribe(*arrayOf("jdk.GCHeapSummary"))) {
            val whenAccessor = JdkAttributes.GC_WHEN.getAccessor(event.getType())
            val endTimeAccessor = JfrAttributes.END_TIME.getAccessor(event.getType())
            val heapUsedAccessor = JdkAttributes.HEAP_USED.getAccessor(event.getType())
            val heapCommittedAccessor = JdkAttributes.GC_HEAPSPACE_COMMITTED.getAccessor(event.getType())
            val heapReservedAccessor = JdkAttributes.GC_HEAPSPACE_RESERVED.getAccessor(event.getType())
            if (whenAccessor == null ||
                endTimeAccessor == null ||
                heapUsedAccessor == null ||
                heapCommittedAccessor == null) {
                continue
            }

            var previousTime = 0
            for (item in event) {
                val time = adjustForGcPhase(item, endTimeAccessor, whenAccessor, previousTime)
                if (time != -1) {
                    val used = getScaledMillis(heapUsedAccessor, item)
                    val committed = getScaledMillis(heapCommittedAccessor, item)
                    result.add(HeapTelemetryEntry(time, committed, committed - used))
                    previousTime = time
                }
                if (heapReservedAccessor == null) {
                    maxHeap = 0
                }
                else {
                    maxHeap = heapReservedAccessor.getMember(item)?.longValueIn(UnitLookup.BYTE) ?: 0
                }
            }
        }
        if (result.isNotEmpty()) {
            if (result.size > 1) {
                result.sortWith(HeapTelemetryEntryComparator<HeapTelemetryEntry>())
            }

            val heapTime = IntArray(result.size)
            val heapTotal = IntArray(result.size)
            val heapFree = IntArray(result.size)
            for (i in result.indices) {
                heapTime[i] = result[i].time
                heapTotal[i] = result[i].total
                heapFree[i] = result[i].free
            }
            sender.setHeapStats(heapTime, heapTotal, heapFree, maxHeap)
        }
    }

    /**
     * Collects GC pause sums per collector name, places them into one column per second, caps each
     * column, then emits only the columns that matter plus their neighbours.
     */
    private suspend fun collectGcEvents() {
        val phaseNames = HashSet<String>()
        val parsedEvents = ArrayList<GCEvent>()
        for (event in eventProducer.subscribe(*arrayOf("jdk.GarbageCollection"))) {
            val startTimeAccessor = JfrAttributes.START_TIME.getAccessor(event.getType())
            val gcNameAccessor = JdkAttributes.GC_NAME.getAccessor(event.getType())
            val sumOfPausesAccessor = JdkAttributes.GC_SUM_OF_PAUSES.getAccessor(event.getType())
            if (startTimeAccessor == null || gcNameAccessor == null || sumOfPausesAccessor == null) {
                continue
            }

            for (item in event) {
                val time = getBucketIndex(item, startTimeAccessor)
                if (time == -1) {
                    continue
                }

                val name = gcNameAccessor.getMember(item)
                val sumOfPauses = sumOfPausesAccessor.getMember(item)?.longValueIn(UnitLookup.MICROSECOND) ?: 0
                // Items without a name or with a zero pause sum are dropped, so a collector name
                // that only ever had zero pauses never becomes a phase.
                if (name == null || sumOfPauses == 0L) {
                    continue
                }

                parsedEvents.add(GCEvent(time, sumOfPauses.toInt(), name))
                phaseNames.add(name)
            }
        }
        if (phaseNames.isEmpty()) {
            return
        }

        // Column count covers the whole recording in seconds, rounded down plus one. A recording
        // 4.7 s long gets 5 columns, indexes 0 to 4.
        val timeUnits = TimeUnit.NANOSECONDS.toSeconds(parser.endTime - parser.startTime).toInt() + 1
        // first dimension - phase, second - time
        val metrics = Array(phaseNames.size) { IntArray(timeUnits) }

        for (gcEvent in parsedEvents) {
            var index = -1
            // The index comes from iterating the same HashSet that toTypedArray uses at the end,
            // so the row numbers match the emitted phase names.
            for ((i, it) in phaseNames.withIndex()) {
                if (it == gcEvent.name) {
                    index = i
                }
            }
            if (index > -1) {
                // Dividing the bucket index by 100 maps it onto the per-second columns. For
                // example, index 1234 lands in column 12, and its pause microseconds are added
                // there.
                metrics[index][gcEvent.ms10Time / 100] += gcEvent.sum
            }
        }

        // normalize in 100% range, if summary is bigger than 1 s
        val currentEvents = IntArray(phaseNames.size)
        val keepGapTime = BooleanArray(timeUnits)
        for (i in 0 until timeUnits) {
            var sum = 0
            for (m in metrics) {
                sum += m[i]
            }
            // Columns whose pause total across all phases exceeds one second of microseconds are
            // scaled down proportionally. For example, 800,000 and 400,000 sum to 1,200,000, and
            // the factor 0.8333 turns them into 666,666 and 333,333.
            if (sum > 1_000_000) {
                val multiplier = 1_000_000.0 / sum
                for (m in metrics) {
                    m[i] = (m[i] * multiplier).toInt()
                }
            }

            // Column 0 is always kept so the series has a starting point. A non-zero column also
            // keeps its neighbours, so if only column 5 is non-zero, columns 0, 4, 5 and 6 are
            // kept.
            val nonZero = fillColumnAndCheck(currentEvents, metrics, i)
            if (i == 0 || nonZero) {
                keepGapTime[i] = true
                if (nonZero) {
                    // keep the previous and next time slots as well
                    if (i + 1 < keepGapTime.size) {
                        keepGapTime[i + 1] = true
                    }
                    if (i > 0) {
                        keepGapTime[i - 1] = true
                    }
                }
            }
        }

        // Output arrays are sized by the number of kept columns, so the second pass must keep
        // exactly the same columns as the first.
        val time = IntArray(keepGapTime.count { it })
        val byPhase = Array(phaseNames.size) { IntArray(time.size) }
        var j = 0
        for (i in 0 until timeUnits) {
            // Refills currentEvents for every column, including skipped ones, so that the values
            // copied below belong to column i.
            fillColumnAndCheck(currentEvents, metrics, i)
            if (keepGapTime[i]) {
                // Multiplying by 100 turns the column back into the same bucket-index scale used
                // by the other series.
                time[j] = i * 100
                for (k in byPhase.indices) {
                    byPhase[k][j] = currentEvents[k]
                }
                j++
            }
        }

        sender.setGcStats(time, phaseNames.toTypedArray(), byPhase)
    }

    /**
     * Returns per-second exception and error counts, or null when the probe section is absent or
     * no ExceptionStatistics sample has a start time. Error throws alone never produce a result.
     */
    private suspend fun collectExceptionStats(): Pair<CounterArray, CounterArray>? {
        if (JfrSection.EXCEPTIONS_PROBE !in parser.usedSections) {
            return null
        }

        val timeUnits = TimeUnit.NANOSECONDS.toSeconds(parser.endTime - parser.startTime).toInt() + 1

        // Both lists are pre-filled with zeros so that set() below can address every column.
        val exceptions = CounterArray(timeUnits)
        val errors = CounterArray(timeUnits)
        for (i in 0 until timeUnits) {
            exceptions.add(0)
            errors.add(0)
        }
        val errorTimes = EventTimeline()
        val samples = ArrayList<ExceptionEntry>()
        for (event in eventProducer.subscribe(*arrayOf("jdk.ExceptionStatistics", "jdk.JavaErrorThrow"))) {
            val startAccessor = JfrAttributes.START_TIME.getAccessor(event.getType())
            // Error throw events only contribute their timestamps, which are matched to samples
            // later. Items without a start time are skipped through the elvis continue.
            if (event.type.identifier == "jdk.JavaErrorThrow") {
                if (startAccessor == null) {
                    continue
                }

                for (item in event) {
                    errorTimes.add(startAccessor.getMember(item)?.longValueIn(UnitLookup.EPOCH_NS) ?: continue)
                }
            }
            else {
                val throwablesCountAccessor = JdkAttributes.EXCEPTION_THROWABLES_COUNT.getAccessor(event.getType())
                if (startAccessor == null || throwablesCountAccessor == null) {
                    continue
                }

                for (item in event) {
                    val count = getLongValue(throwablesCountAccessor, item)
                    val time = startAccessor.getMember(item)?.longValueIn(UnitLookup.EPOCH_NS) ?: continue
                    samples.add(ExceptionEntry(time, count))
                }
            }
        }
        // Returning here also avoids the first() calls and the samples[0] access in
        // accumulateExceptionBuckets, which would fail on an empty list.
        if (samples.isEmpty()) {
            return null
        }

        if (samples.size > 1) {
            samples.sortWith(LongEntryComparator<ExceptionEntry>())
        }
        // convert cumulative counts into deltas
        var prevCount = samples.first().exceptionCount
        // The first sample becomes 0 because it is compared with itself. Cumulative counts 10, 15,
        // 12, 20 give 0, 5, 0 (clamped) and 8, and the baseline moves to 12 after the drop.
        for (metric in samples) {
            val next = metric.exceptionCount
            metric.exceptionCount -= prevCount
            if (metric.exceptionCount < 0) {
                metric.exceptionCount = 0
            }
            prevCount = next
        }

        // Requires the samples to be sorted and non-empty, both ensured above.
        accumulateExceptionBuckets(samples, errorTimes)
        // Errors at or before the first sample's time are discarded, because that sample only
        // serves as the baseline.
        samples.first().errorCount = 0

        // subtract the errors, carrying any deficit over to the next sample
        var remainder = 0L
        for (sample in samples) {
            // Each error takes two off the exception delta, and any shortfall carries forward.
            // Delta 3 with 2 errors gives -1, which stores 0 and carries 1; a following delta 5
            // with no errors then gives 4.
            val count = sample.exceptionCount - sample.errorCount * 2 - remainder
            if (count < 0) {
                remainder = -count
                sample.exceptionCount = 0
            }
            else {
                remainder = 0
                sample.exceptionCount = count
            }
        }

        for (sample in samples) {
            val deltaTime = sample.time - parser.startTime
            // The sample's offset from the recording start is rounded to the nearest second. An
            // offset of 2.6 s gives 2 with a remainder of 0.6 s and becomes bucket 3.
            var index = (deltaTime / 1_000_000_000).toInt()
            val remained = deltaTime % 1_000_000_000
            if (remained >= 500_000_000) {
                // round to nearest integer
                index++
            }
            // Rounding up can yield an index equal to timeUnits, and such samples are dropped.
            if (index < timeUnits) {
                exceptions.set(index, exceptions.get(index) + sample.exceptionCount.toInt())
                errors.set(index, errors.get(index) + sample.errorCount.toInt())
            }
        }

        return exceptions to errors
    }

    /**
     * Walks the error timestamps and charges each one to the first sample whose time is at or
     * after it. Errors later than every sample go to the local sentinel and are lost.
     */
    private fun accumulateExceptionBuckets(samples: List<ExceptionEntry>, errorTimes: EventTimeline) {
        var index = 0
        var lastTimestamp = 0L
        var ll = samples[index]
        val last = ExceptionEntry(Long.MAX_VALUE, 0L)
        val cursor = errorTimes.iterator()
        while (cursor.hasNext()) {
            val captured = cursor.next()
            // Error timestamps are not sorted, so a backwards step rescans from the first sample
            // rather than from the current position.
            if (captured < lastTimestamp) {
                index = 0 // timestamps went backwards: restart from the first sample
                ll = samples[index]
            }
            lastTimestamp = captured
            while (ll.time < captured) {
                index++
                ll = if (index == samples.size) last else samples[index]
            }
            ll.errorCount++
        }
    }

    /**
     * Returns the item's offset from the parser's start time through toTenMillisUnits. It returns
     * -1 when the item has no timestamp, which every caller treats as skip.
     */
    fun getBucketIndex(item: IItem, timeAccessor: IMemberAccessor<IQuantity, IItem>): Int {
        val time = timeAccessor.getMember(item)?.longValueIn(UnitLookup.EPOCH_NS)
        return if (time != null) (time - parser.startTime).toTenMillisUnits() else -1
    }

    /**
     * The time is read through the passed accessor; callers pass END_TIME here. "Before GC" points
     * move back 5 units but never before previousTime, and "After GC" points move forward 5 units.
     * For example, bucket 300 becomes 295 before and 305 after, which separates the two readings
     * of one collection.
     */
    private fun adjustForGcPhase(item: IItem,
                                 startTimeAccessor: IMemberAccessor<IQuantity, IItem>,
                                 gcWhenAccessor: IMemberAccessor<String, IItem>,
                                 previousTime: Int): Int {
        // "Before GC" is moved back, but not before the previous entry
        val time = getBucketIndex(item, startTimeAccessor)
        if (time == -1) {
            return time
        }

        return when (gcWhenAccessor.getMember(item)) {
            "Before GC" -> max(previousTime, time - 5)
            "After GC" -> time + 5
            else -> time
        }
    }

    /**
     * A fraction becomes an int with four implied decimals, so 0.4567 turns into 4567, and a
     * missing value turns into 0.
     */
    private fun getScaledQuantity(accessor: IMemberAccessor<IQuantity, IItem>, item: IItem): Int {
        return ((accessor.getMember(item)?.doubleValue() ?: 0.0) * 10_000).toInt()
    }

    /**
     * Divides what getUsedBytes returns by 1000 and truncates to an int.
     */
    private fun getScaledMillis(accessor: IMemberAccessor<IQuantity, IItem>, item: IItem): Int {
        return (getUsedBytes(accessor, item) / 1_000).toInt()
    }

    /**
     * Sorts the pairs by first element in place and splits them into parallel time and value
     * arrays.
     */
    private fun splitIntPairs(result: MutableList<Pair<Int, Int>>): Pair<IntArray, IntArray> {
        if (result.size > 1) {
            result.sortWith(PairFirstComparator<Pair<Int, Int>>())
        }

        val classCount = IntArray(result.size)
        val classLoadedOffset = IntArray(result.size)
        for (i in result.indices) {
            classCount[i] = result[i].first
            classLoadedOffset[i] = result[i].second
        }
        return classCount to classLoadedOffset
    }

    /**
     * Writes column gapTimeIndex, divided by 100, into currentEvents for every phase. It reports
     * whether any phase is still positive after that division, so a column holding only values
     * under 100 counts as empty.
     */
    private fun fillColumnAndCheck(currentEvents: IntArray, metrics: Array<IntArray>, gapTimeIndex: Int): Boolean {
        for (i in metrics.indices) {
            currentEvents[i] = metrics[i][gapTimeIndex] / 100
        }
        return currentEvents.any { it > 0 }
    }

    /**
     * Index i becomes time i * 100 and each value is divided by 1000. For example, entry 3 holding
     * 2,500,000 becomes the point (300, 2500).
     */
    fun reportByteValues(byteValues: LongArray) {
        val heapTime = IntArray(byteValues.size)
        val heap = IntArray(byteValues.size)
        for (i in byteValues.indices) {
            heapTime[i] = i * 100
            heap[i] = (byteValues[i] / 1000).toInt()
        }
        sender.setThroughputStats(heapTime, heap)
    }

    private data class GCEvent(val ms10Time: Int, val sum: Int, val name: String)

    /**
     * The counts are mutable because collectExceptionStats rewrites them in place, first into
     * deltas and then after the error subtraction, and accumulateExceptionBuckets increments
     * errorCount.
     */
    data class ExceptionEntry(val time: Long, var exceptionCount: Long, var errorCount: Long = 0)
}
