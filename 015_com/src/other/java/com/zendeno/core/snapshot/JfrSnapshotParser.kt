/*
 * Turns a JFR recording file into the agent's snapshot model: per-thread call trees and state
 * timelines, allocation and heap statistics, I/O, class, exception, locking and thread-dump
 * events. parse first reads the chunks to find the recording's time range. It then runs one reader
 * coroutine per event kind inside runBlocking; each reader subscribes to event type names on a
 * shared EventDispatcher, and a last coroutine publishes the chunks to it. Readers register class
 * and method descriptions in instance maps that draw ids from one counter, and afterwards parse
 * publishes those descriptions and the locking data to AgentCommunication and returns everything
 * bundled in a CommandDispatcher. The maps, samplers and counter live on the instance and parse
 * never resets them.
 */
package com.zendeno.core.snapshot

import com.welneria.framework.util.ClassNameUtil
import com.zendeno.agent.AgentEnvironment
import com.zendeno.core.comm.Feature
import com.zendeno.core.comm.agent.AgentCommunication
import com.zendeno.core.comm.agent.CancelledException
import com.zendeno.core.comm.data.AllObjectsDiffEvent
import com.zendeno.core.comm.data.AllObjectsEvent
import com.zendeno.core.comm.data.ThreadDumpData
import com.zendeno.core.deobfuscation.Deobfuscator
import com.zendeno.core.deobfuscation.NoOpDeobfuscator
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ClassControlObject
import com.zendeno.core.model.ClassDesc
import com.zendeno.core.model.ClassInstanceInfo
import com.zendeno.core.model.ClassType
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.MethodDescriptor2 as MethodDesc
import com.zendeno.core.model.SnapshotEvent
import com.zendeno.core.model.SnapshotEventType
import com.zendeno.core.model.ThreadDump
import com.zendeno.core.model.ThreadDumpEntryData
import com.zendeno.core.model.ThreadInfo
import com.zendeno.core.model.ThreadState
import com.zendeno.core.probe.buffer.RollingBuffer
import com.zendeno.core.snapshot.probe.ClassDefineEvent
import com.zendeno.core.snapshot.probe.ClassDefineSupport
import com.zendeno.core.snapshot.probe.ClassEvent
import com.zendeno.core.snapshot.probe.ClassLoadEvent
import com.zendeno.core.snapshot.probe.ClassUnloadEvent
import com.zendeno.core.snapshot.probe.ErrorThrowEvent
import com.zendeno.core.snapshot.probe.ExceptionEvent
import com.zendeno.core.snapshot.probe.ExceptionThrowEvent
import com.zendeno.core.snapshot.probe.FileIoEvent
import com.zendeno.core.snapshot.probe.IoEvent
import com.zendeno.core.snapshot.probe.SocketIoEvent
import com.zendeno.core.util.collection.longmap.LongObjectHashMap

import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCMethod
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IMCThreadGroup
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.io.IOToolkit
import org.openjdk.jmc.common.item.Attribute
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.internal.EventArray
import org.openjdk.jmc.flightrecorder.internal.FlightRecordingLoader
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

/**
 * Holds all state built up while one recording is parsed; agentCommunication supplies the
 * description maps and the cancel flag, and usedSections decides which readers do any work.
 */
class JfrSnapshotParser(

    val agentCommunication: AgentCommunication,

    val usedSections: EnumSet<Feature>
) {
    // source of ids for class, method and thread descriptions
    private var idCounter: Long = 10
    /**
     * Memoizes one MethodDesc per JMC method so that every frame of the same method maps to the
     * same id; filled by frameToMethodDescriptor and published in writeDescriptions.
     */
    private val methodMappings = HashMap<IMCMethod, MethodDesc>()
    /**
     * Memoizes one ClassDesc per JMC type; filled by classDescriptorFor and published in
     * writeDescriptions.
     */
    private val classMappings = HashMap<IMCType, ClassDesc>()
    /**
     * Samplers keyed by threadKey, which gives either the thread id or, when there is none, the
     * IMCThread object itself.
     */
    private val threadStates = HashMap<Any, ThreadSampler>()
    /**
     * One tree shared by exception, class-load and class-define events; each of those events keeps
     * the node its stack trace ends at.
     */
    private val rootCallTree: CallTree = CallTree(0L, 0)

    /**
     * Absolute nanosecond start of the earliest event; getTimestamp subtracts it, so every stored
     * timestamp is relative to the start of the recording.
     */
    var startTime: Long = 0

    var endTime: Long = 0

    /**
     * The "Truncated traces" method created in init; buildTreeWith inserts it as the first child
     * for stack traces marked as truncated.
     */
    private val syntheticMethod: MethodDesc

    // reusable frame key to avoid allocations when building the call tree:
    private val reusableFrameKey: IdLineNumberPair = IdLineNumberPair(0L, 0)
    /**
     * Fan-out point between the chunk publisher in parse and the reader coroutines; readers call
     * subscribe with event type names and iterate the returned channel until close.
     */
    internal val eventStreams: EventDispatcher = EventDispatcher()

    /**
     * Built with this parser and the dispatcher; parse hands its telemetry data to the
     * CommandDispatcher, and the allocation reader uses it to bucket sample times.
     */
    internal val allocationTracker: JfrStatsCollector = JfrStatsCollector(agentCommunication, this, eventStreams)

    /**
     * Collects the heap-count and allocation results; parse closes it when parsing fails and
     * otherwise hands it to the CommandDispatcher.
     */
    private val snapshotWriter: SnapshotReader = SnapshotReader()

    /**
     * Backs intern: maps each string to the first equal instance seen, so repeated names and
     * messages share one object for the lifetime of the parser.
     */
    private val internedStrings = HashMap<String, String>()
    /**
     * Heap-stats markers added by readHeapStats and given to the telemetry data after all readers
     * have finished.
     */
    private val statsEntries: MutableList<SnapshotEvent> = ArrayList<SnapshotEvent>()

    private val isCpuEnabled: Boolean
        get() = usedSections.contains(Feature.CPU)

    /**
     * Runs after the field initializers above, so idCounter is already set when the synthetic
     * classes and methods draw their ids.
     */
    init {
        this.syntheticMethod = createSyntheticNodes()
    }

    /**
     * Blocks until every reader has consumed the whole recording, so it must be called off any
     * thread that cannot wait; failures, including CancelledException, propagate after the
     * snapshot writer is closed and the temp copy is deleted.
     */
    @Throws(Exception::class)
    fun parse(file: File, deobfuscator: Deobfuscator): CommandDispatcher {
        var tmpFile: File? = null
        try {
            // Compressed recordings are unpacked into a temp file first, because the chunk loader
            // needs random access; the finally block removes the copy again.
            if (IOToolkit.isCompressedFile(file)) {
                tmpFile = File.createTempFile(
                    "jpro", ".jfr",
                    AgentEnvironment.getTempDir()
                )
                IOToolkit.openUncompressedStream(file)
                    .use { `in` -> IOToolkit.write(`in`, tmpFile, false) }
            }

            // now, read the JFR file -- first, get the time range that it spans:
            checkCancelled()

            // The rolling locking buffer gets half again as much as the base size as its second
            // argument; for a base of 1000 that is (1000 * 1.5).toInt() = 1500.
            val bufferSize = (bufferSizeOf() * 1.5).toInt()

            val lockingHistory = RollingBuffer(bufferSizeOf(), bufferSize)

            val socketEvents = ArrayList<IoEvent>()
            val fileEvents = ArrayList<IoEvent>()
            val classEvents = ArrayList<ClassEvent>()
            val classProbeObjectCache = HashMap<String, ClassControlObject>()
            val threadDumpClassNameToClassDesc = HashMap<String, ClassDesc>()
            val threadDumpClassAndMethodToMethodDesc = HashMap<Pair<Long, String>, MethodDesc>()

            val thdStats = ThreadDumpData()
            val exceptionEvents = ArrayList<ExceptionEvent>()
            var recordingInfo: Pair<*, *>? = null
            val lockingStats = LockingStats()
            var hasCpuData = false
            var hasWaitData = false
            var hasBlockedData = false
            var hasSocketData = false
            var hasFileData = false

            // Either the unpacked temp copy or the given file; all chunk reads below go through
            // the same RandomAccessFile.
            val jfrFile = tmpFile ?: file
            RandomAccessFile(jfrFile, "r").use { input ->
                val chunkInfos = FlightRecordingLoader.readChunkInfo(FlightRecordingLoader.createChunkSupplier(input))
                // Chunks are ordered by their start time so they are published in time order,
                // whatever their order in the file.
                val sortedChunkInfos =
                    chunkInfos.sortedWith { a, b -> compareValues(a.chunkTimespan.start, b.chunkTimespan.start) }

                // A file without chunks is rejected before any reader starts.
                if (sortedChunkInfos.isEmpty()) {
                    throw RuntimeException("Snapshot file is empty")
                }
                // first, pre-parse the full file to get the start and end time:
                var eventsFromSmallSnapshot: Array<EventArray>? = null
                var firstStartTime: Long = Long.MAX_VALUE
                var lastEndTime: Long = 0
                val length = jfrFile.length()
                // Files under this size, in bytes (50,000,000 unless the system property overrides
                // it), are decoded once and kept in memory; larger files are decoded chunk by
                // chunk here and decoded again chunk by chunk when published, trading time for
                // memory.
                val smallFileThreshold =
                    System.getProperty("zendeno.jfrSmallThreshold", 50000000L.toString()).toLong()
                if (length < smallFileThreshold) {
                    // read all chunks in one pass:
                    eventsFromSmallSnapshot = FlightRecordingLoader.readChunks(
                        Runnable { }, FlightRecordingLoader.createChunkSupplier(
                            input, sortedChunkInfos
                        ), true, true
                    )
                    val firstLastEvent: Pair<Long, Long> = timeRangeOf(eventsFromSmallSnapshot!!)
                    firstStartTime = firstLastEvent.first
                    lastEndTime = firstLastEvent.second
                } else {
                    // for large files: read one chunk at a time
                    for (i in sortedChunkInfos.indices) {
                        // Each single-chunk read widens the running range: the smallest start and
                        // the largest end seen across the chunks become the recording's bounds.
                        val eventArrays_: Array<EventArray>? = FlightRecordingLoader.readChunks(Runnable { },
                            FlightRecordingLoader.createChunkSupplier(input, sortedChunkInfos
                                .subList(i, i + 1)),
                            true, true
                        )
                        val firstLastEvent: Pair<Long, Long> = timeRangeOf(eventArrays_!!)
                        val firstStartTime_ = firstLastEvent.first
                        val lastEndTime_ = firstLastEvent.second
                        if (firstStartTime_ < firstStartTime) {
                            firstStartTime = firstStartTime_
                        }
                        if (lastEndTime_ > lastEndTime) {
                            lastEndTime = lastEndTime_
                        }
                        checkCancelled()
                    }
                }
                checkCancelled()
                // Both sentinels still in place means no chunk produced a time range, so there is
                // nothing to place on a timeline.
                if (firstStartTime == Long.MAX_VALUE && lastEndTime == 0L) {
                    throw IOException("The snapshot contains no events.")
                }
                this.startTime = firstStartTime
                this.endTime = lastEndTime
                // runBlocking runs all launched children on the calling thread, so the shared
                // maps, samplers and the id counter are only ever touched by one reader at a time,
                // switching where a reader suspends on its channel; the flags assigned inside are
                // read only after runBlocking returns, which waits for every child.
                runBlocking {
                    launch { readThreadLifecycle() }
                    launch { hasCpuData = readCpuSamples() }
                    launch { hasWaitData = readMonitorWaits(lockingHistory) }
                    launch { hasBlockedData = readMonitorEnters(lockingHistory) }
                    launch { hasSocketData = readSocketIO(socketEvents) }
                    launch { hasFileData = readFileIO(fileEvents) }
                    launch { readClassLoads(classEvents, classProbeObjectCache) }
                    launch { readExceptions(exceptionEvents) }
                    launch {
                        readThreadDumps(
                            deobfuscator, thdStats,
                            threadDumpClassAndMethodToMethodDesc, threadDumpClassNameToClassDesc
                        )
                    }
                    launch { readHeapStats() }
                    launch { readAllocationSamples() }
                    // The publisher is launched last; readers whose feature is off return without
                    // subscribing and receive nothing.
                    launch {
                        // feed the subscribed readers with the recorded events:
                        val smallSnapshotEvents = eventsFromSmallSnapshot
                        if (smallSnapshotEvents != null) {
                            eventStreams.publish(smallSnapshotEvents)
                        } else {
                            for (i in sortedChunkInfos.indices) {
                                eventStreams.publish(
                                    FlightRecordingLoader.readChunks(
                                        Runnable { },
                                        FlightRecordingLoader.createChunkSupplier(input, sortedChunkInfos.subList(i, i + 1)),
                                        true, true
                                    )
                                )
                                checkCancelled()
                            }
                        }
                        // Closing ends the readers' channel iteration; without it their hasNext
                        // calls would suspend forever and runBlocking would never return.
                        eventStreams.close()
                    }
                }
            }

            // The locking buffer filled by the monitor readers is handed over together with how
            // many entries it dropped; the end time is divided by 1000 like the event timestamps.
            val lockingHistoryData = agentCommunication.getLockingHistoryData()
            lockingHistoryData.setEvents(lockingHistory, lockingHistory.getDiscardedCount())
            lockingHistoryData.setEndTime(endTime / 1000)
            // Long.MAX_VALUE means no minimum was recorded and becomes 0 before the value is
            // narrowed to Int.
            lockingHistoryData.setMinStart(
                (if (lockingStats.getMinStart() == Long.MAX_VALUE) 0L else lockingStats.getMinStart()).toInt()
            )
            lockingHistoryData.setMinEnd(
                (if (lockingStats.getMinEnd() == Long.MAX_VALUE) 0L else lockingStats.getMinEnd()).toInt()
            )

            // Descriptions are published only after all readers finished, because the readers keep
            // adding classes and methods while they walk stack traces.
            writeDescriptions(
                threadDumpClassAndMethodToMethodDesc.values,
                threadDumpClassNameToClassDesc.values,
                deobfuscator
            )
            // statsEntries holds only the heap-stats markers, which readHeapStats adds before
            // runBlocking returns.
            allocationTracker.getTelemetryData().setSnapshotEvents(statsEntries.toTypedArray())

            val threadFile = File.createTempFile("jpro", ".cpu", AgentEnvironment.getTempDir())
            // use closes the thread tree stream before the records are returned, so threadFile is
            // fully written when the CommandDispatcher receives it.
            val threadRecords = ThreadTreeOutputStream(threadFile.outputStream().buffered()).use { writer ->
                threadDumpsToTreeStats(writer)
            }
            return CommandDispatcher(
                agentCommunication,
                hasCpuData || hasWaitData || hasBlockedData || hasSocketData || hasFileData,
                threadRecords,
                threadFile,
                snapshotWriter,
                allocationTracker.getTelemetryData(),
                thdStats,
                socketEvents,
                fileEvents,
                classEvents,
                ArrayList(classProbeObjectCache.values),
                exceptionEvents,
                recordingInfo,
                startTime,
                endTime,
                lockingStats
            )
        } catch (t: Throwable) {
            // The writer may already own temp files written by recordState, so it is closed before
            // the error is rethrown.
            this.snapshotWriter.close()
            throw t
        } finally {
            // When an immediate delete fails while the file still exists, deletion is deferred to
            // JVM exit.
            if (tmpFile != null && !tmpFile.delete() && tmpFile.isFile()) {
                tmpFile.deleteOnExit()
            }
        }
    }

    /**
     * Called between chunk reads so a cancel request stops parsing by throwing CancelledException
     * out of parse.
     */
    internal fun checkCancelled() {
        if (this.agentCommunication.isCancelled()) {
            throw CancelledException()
        }
    }

    /**
     * Sets start and end times on samplers from thread start and end events, creating a sampler
     * only for threads that either already have one or pass hasThreadInfo.
     */
    private suspend fun readThreadLifecycle() {
        val threadAttribute = Attribute.attr("thread", UnitLookup.THREAD)
        val javaThreadAttribute = Attribute.attr("javalangthread", UnitLookup.THREAD)
        val threadAccessorOf = AaClosure17(threadAttribute, javaThreadAttribute)
        val startTimeAccessorOf = { itemIterable: IItemIterable ->
            JfrAttributes.START_TIME.getAccessor(itemIterable.getType())
        }
        val iterator = eventStreams.subscribe("jdk.ThreadStart", "jdk.ThreadEnd").iterator()
        while (iterator.hasNext()) {
            val event = iterator.next()

            val startTimeStampAccessor = startTimeAccessorOf(event)
            val threadAccess = threadAccessorOf(event)
            if ((startTimeStampAccessor == null) || (threadAccess == null)) {
                continue
            }
            if (event.getType().identifier == "jdk.ThreadStart") {
                for (item in event) {
                    val tt = threadAccess.getMember(item) as IMCThread? ?: continue
                    var sampler = threadStates.get(threadKey(tt))
                    // Threads not seen before are only tracked when hasThreadInfo accepts them, so
                    // lifecycle events alone do not add threads that fail that check.
                    if (sampler == null && !hasThreadInfo(tt)) {
                        continue
                    }
                    if (sampler == null) {
                        sampler = threadStateOf(tt)
                    }
                    sampler.setStartTime(getTimestamp(startTimeStampAccessor, item, 0L))
                }
            } else {
                // ThreadEnd:
                for (item in event) {
                    val tt = threadAccess.getMember(item) as IMCThread? ?: continue
                    var sampler = threadStates.get(threadKey(tt))
                    if (sampler == null && !hasThreadInfo(tt)) {
                        continue
                    }
                    if (sampler == null) {
                        sampler = threadStateOf(tt)
                    }
                    // A ThreadEnd item without a timestamp stores -1 as the end time, while a
                    // ThreadStart item without one stores 0.
                    sampler.setEndTime(getTimestamp(startTimeStampAccessor, item, -1L))
                }
            }
        }

        // a thread that ends before it starts is moved to its end time; the main thread then starts at 0:
        for (sampler in threadStates.values) {
            // Example: a sampler with start 5,000 and end 3,000 gets start 3,000; if it is the
            // thread named "main" in the group named "main", its start becomes 0 instead.
            if (sampler.getEndTime() < sampler.getStartTime()) {
                sampler.setStartTime(sampler.getEndTime())
                if (sampler.getThread().threadName == "main") {
                    val threadGroup = sampler.getThread().threadGroup
                    if (threadGroup?.name == "main") {
                        sampler.setStartTime(0L)
                    }
                }
            }
        }
    }

    /**
     * Builds one allocation call tree with per-type sizes when allocation profiling is on, and a
     * bytes-per-second series when telemetry is on; with neither, nothing subscribes.
     */
    private suspend fun readAllocationSamples() {
        val supportsProfiling = this.usedSections.contains(Feature.ALLOCATION)
        val supportsTelemetry = this.usedSections.contains(Feature.TELEMETRY)
        if (!supportsProfiling && !supportsTelemetry) {
            return
        }
        val lastTypeInfo = HashMap<IMCType, ClassInstanceInfo>()
        // array for byte samples per second (for telemetry):
        val length = TimeUnit.NANOSECONDS.toSeconds(this.endTime - this.startTime).toInt() + 1
        val byteSamples = LongArray(length)
        var addSample = false

        // call tree for allocation samples, reused for all events:
        val typeInfo = AllocationCallTree(0L, 0)
        val stream = this.eventStreams.subscribe(
            "jdk.ObjectAllocationInNewTLAB",
            "jdk.ObjectAllocationOutsideTLAB"
        )
        val iterator = stream.iterator()

        while (iterator.hasNext()) {
            val event = iterator.next()
            val cellType = event.getType()
            // telemetry:
            val accessorAllocStart = if (supportsTelemetry) (JfrAttributes.START_TIME.getAccessor(cellType)) else null
            // all event types:
            val accessorAllocStack = JfrAttributes.EVENT_STACKTRACE.getAccessor(cellType)
            val accessorAllocClass = JdkAttributes.ALLOCATION_CLASS.getAccessor(cellType)
            val accessorAllocSize = JdkAttributes.ALLOCATION_SIZE.getAccessor(cellType)
            val accessorTlabSize = JdkAttributes.TLAB_SIZE.getAccessor(cellType)

            // check if we have the right accessor functions:
            if ((accessorAllocStack == null) || (accessorAllocSize == null)) {
                continue
            }

            // Items of event types lacking the stack or size accessor were skipped above, so both
            // are present for every item here.
            for (item in event) {
                // the TLAB size is used where available:
                val allocSize = if (accessorTlabSize != null)
                    JfrConversions.readSize(accessorTlabSize, item)
                else
                    JfrConversions.readSize(accessorAllocSize, item)

                if (supportsProfiling) {
                    // first, find out the call tree node for this allocation sample:
                    val callTreeNodeInfo = buildTreeWith(
                        accessorAllocStack, item,
                        typeInfo, allocSize, 1, true
                    )

                    // then, record the instance type and the size of the allocation in this sample:
                    val idSize = if (accessorAllocClass != null) (accessorAllocClass.getMember(item)) else null
                    if (idSize != null) {
                        // The per-type totals are later turned into class statistics by
                        // recordState, while record stores the same type and size on the call tree
                        // node.
                        val instanceInfo = lastTypeInfo.computeIfAbsent(idSize) { ClassInstanceInfo() }
                        instanceInfo.addSize(allocSize)
                        callTreeNodeInfo.record(idSize, allocSize)
                    }
                }

                // The accessor is only fetched when telemetry is on, so this branch runs only for
                // telemetry.
                if (accessorAllocStart != null) {
                    addSample = true
                    // bucket for byte samples:
                    val index = allocationTracker.indexOf(item, accessorAllocStart)
                    byteSamples[index / 100] += allocSize
                }
            }
        }

        // The series is only handed over when at least one item had a start-time accessor, which
        // keeps an all-zero series from being recorded.
        if (addSample) {
            allocationTracker.recordByteSamples(byteSamples)
        }

        if (supportsProfiling) {
            recordState(typeInfo, lastTypeInfo)
        }
    }

    /**
     * Adds every execution sample to its thread's running tree with value 1 and weight 0; returns
     * true when any sample item was seen, even one whose thread was null.
     */
    private suspend fun readCpuSamples(): Boolean {
        if (!isCpuEnabled) {
            return false
        }
        var changed = false

        val stream = eventStreams.subscribe("jdk.ExecutionSample")
        // read CPU samples and build thread call trees:
        val iterator = stream.iterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            val type = event.getType()

            val accStackTrace = JfrAttributes.EVENT_STACKTRACE.getAccessor(type)
            val accThread = JfrAttributes.EVENT_THREAD.getAccessor(type)
            if ((accStackTrace == null) || (accThread == null)) {
                continue
            }

            for (item in event) {
                changed = true
                val thread = accThread.getMember(item) as IMCThread? ?: continue

                val sampler = threadStateOf(thread)
                val parent = sampler.getRunningTree()
                buildTreeWith(accStackTrace, item, parent, 1L, 0, false)
            }
        }
        return changed
    }

    /**
     * Keeps the object counts of the lowest and the highest GC id seen and turns them into one
     * all-objects event, or a diff event when the two ids differ.
     */
    private suspend fun readHeapStats() {
        if (!usedSections.contains(Feature.ALLOCATION)) {
            return
        }

        val events = eventStreams.subscribe("jdk.ObjectCount")
        val iterator = events.iterator()

        var firstGcId: Long = -1
        var firstTimestamp: Long = -1
        var lastGcId: Long = -1
        var lastTimestamp: Long = -1

        val firstSummary = HashMap<IMCType, ClassInstanceInfo>()
        val lastSummary = HashMap<IMCType, ClassInstanceInfo>()

        while (iterator.hasNext()) {
            val event = iterator.next()
            val type_ = event.getType()

            val accGCId = JdkAttributes.GC_ID.getAccessor(type_)
            val accTimestamp = JfrAttributes.START_TIME.getAccessor(type_)
            val accClass = JdkAttributes.OBJECT_CLASS.getAccessor(type_)
            val accCount = JdkAttributes.COUNT.getAccessor(type_)
            val accHeap = JdkAttributes.HEAP_TOTAL.getAccessor(type_)

            if ((accGCId == null) || (accClass == null) || (accCount == null) || (accHeap == null)
                || (accTimestamp == null)
            ) {
                continue
            }

            val statsCollector = AaClosure8(accClass, accCount, accHeap)

            for (item in event) {
                val gcIdQuantity = accGCId.getMember(item) as IQuantity? ?: continue
                val gcId: Long = gcIdQuantity.longValue()

                // A lower GC id restarts the first summary; the very first item sets both first
                // and last, so its counts enter both summaries.
                if ((firstGcId == (-1).toLong()) || (firstGcId > gcId)) {
                    firstGcId = gcId
                    firstTimestamp = getTimestamp(accTimestamp, item, -1L)
                    firstSummary.clear()
                }
                // A higher GC id restarts the last summary, dropping counts collected for the
                // previous highest id.
                if (lastGcId < gcId) {
                    lastGcId = gcId
                    lastTimestamp = getTimestamp(accTimestamp, item, -1L)
                    lastSummary.clear()
                }

                // Items of ids between the lowest and the highest are not stored in either
                // summary.
                if (lastGcId == gcId) {
                    statsCollector(item, lastSummary)
                }
                if (firstGcId == gcId) {
                    statsCollector(item, firstSummary)
                }
            }
        }

        // Example with a 10 s recording: last stats at 9.5 s give 10 - 9.5 = 0.5 s, not over a
        // second, and first stats at 0.5 s are not over a second either, so no marker is added;
        // last stats at 8 s would add both markers.
        if (lastGcId > -1) {
            // markers are only written for heap stats taken more than a second away from the recording's edges
            var resetFirst = (endTime - startTime - lastTimestamp) > 1000000000L

            // With a single GC id there is nothing to diff, so firstGcId is reset to -1 and only
            // the last summary is written.
            if (firstGcId == lastGcId) {
                firstGcId = -1
            } else {
                resetFirst = resetFirst || (firstTimestamp > 1000000000L)
                if (resetFirst) {
                    statsEntries.add(
                        SnapshotEvent(SnapshotEventType.JFR_FIRST_HEAP_STATS, JfrConversions.convertTime(firstTimestamp))
                    )
                }
            }
            if (resetFirst) {
                statsEntries.add(
                    SnapshotEvent(SnapshotEventType.JFR_LAST_HEAP_STATS, JfrConversions.convertTime(lastTimestamp))
                )
            }

            // collectClassStats also registers a ClassDesc for every type it meets.
            val types = HashSet<ClassInstanceInfo>()
            collectClassStats(lastSummary, types)
            if (firstGcId == -1L) {
                snapshotWriter.add(AllObjectsEvent(types, 0))
            } else {
                val firstTypes = HashSet<ClassInstanceInfo>()
                collectClassStats(firstSummary, firstTypes)
                snapshotWriter.add(AllObjectsDiffEvent(types, firstTypes, 0))
            }
        }
    }

    /**
     * Turns Java error and exception throw events into events carrying the thrown class name, the
     * node for their stack in rootCallTree, the thread id, a microsecond timestamp and the
     * message.
     */
    private suspend fun readExceptions(postProcessor: MutableList<ExceptionEvent>) {
        if (!usedSections.contains(Feature.EXCEPTIONS_PROBE)) {
            return
        }
        val events = eventStreams.subscribe("jdk.JavaErrorThrow", "jdk.JavaExceptionThrow")
        for (event in events) {
            val type = event.getType()
            // The event type alone decides between an error and an exception event; both are read
            // with the same accessors.
            val isError = (type.identifier == "jdk.JavaErrorThrow")

            val accStackTrace = JfrAttributes.EVENT_STACKTRACE.getAccessor(event.getType())
            val accThread = JfrAttributes.EVENT_THREAD.getAccessor(event.getType())
            val accDate = JfrAttributes.START_TIME.getAccessor(event.getType())
            val accThrownClass = JdkAttributes.EXCEPTION_THROWNCLASS_NAME.getAccessor(event.getType())
            val accMessage = JdkAttributes.EXCEPTION_MESSAGE.getAccessor(event.getType())

            if ((accThrownClass == null) || (accMessage == null) || (accThread == null) || (accStackTrace == null)
                || (accDate == null)
            ) {
                continue
            }

            for (item in event) {
                val thrownClass: String = accThrownClass.getMember(item) ?: continue

                // Value and weight are 0, so only the tree shape grows; a trace without frames
                // still gets the synthetic frame-less child so the event has its own node.
                val callTree = buildTreeWith(accStackTrace, item, rootCallTree, 0L, 0, true)

                val threadId = threadIdOf(accThread, item)
                // getTimestamp gives nanoseconds since the recording start; dividing by 1000 gives
                // microseconds, so 2,000,000 ns becomes 2000.
                val timestamp = getTimestamp(accDate, item, 0L) / 1000
                val message = intern(accMessage.getMember(item) ?: "")

                postProcessor.add(
                    if (isError)
                        ErrorThrowEvent(
                            intern(thrownClass),
                            callTree,
                            threadId,
                            timestamp,
                            message
                        )
                    else
                        ExceptionThrowEvent(
                            intern(thrownClass),
                            callTree,
                            threadId,
                            timestamp,
                            message
                        )
                )
            }
        }
    }

    /**
     * Parses the text of each thread dump event into ThreadDump entries whose frames point to
     * method descriptions created through the two closures, which also fill the two maps passed in
     * for writeDescriptions.
     */
    private suspend fun readThreadDumps(
        deobfuscator: Deobfuscator,
        thdStats: ThreadDumpData,
        threadDumpClassAndMethodToMethodDesc: HashMap<Pair<Long, String>, MethodDesc>,
        threadDumpClassNameToClassDesc: HashMap<String, ClassDesc>
    ) {
        val methodCache = HashMap<String, MethodDesc>()
        val threadInfos = HashMap<Long, ThreadInfo>()
        // The class and method lookups share the caller's maps, so equal classes and methods found
        // across dumps reuse one description.
        val classDescOf = AaClosure14(this, threadDumpClassNameToClassDesc, deobfuscator)
        val methodDescOf = AaClosure15(this, deobfuscator, methodCache, classDescOf, threadDumpClassAndMethodToMethodDesc)

        val events = eventStreams.subscribe("jdk.ThreadDump")
        val iterator = events.iterator()

        while (iterator.hasNext()) {
            val event = iterator.next()
            val type_ = event.getType()

            val accTimestamp = JfrAttributes.START_TIME.getAccessor(type_)
            val accThreadDump = JdkAttributes.THREAD_DUMP_RESULT.getAccessor(type_)
            if ((accThreadDump == null) || (accTimestamp == null)) {
                continue
            }

            for (item in event) {
                val timestamp: Long = getTimestamp(accTimestamp, item, 0L) / 1000
                val threadDump: String = accThreadDump.getMember(item) ?: continue

                val threadDumpEntries = ThreadDumpParser.parseThreadDump(threadDump)

                if (!threadDumpEntries.isEmpty()) {
                    val threadStats = ArrayList<ThreadDumpEntryData>()

                    for (threadDump_ in threadDumpEntries) {
                        val threadId = threadDump_.threadId
                        // A thread without an id in the dump text gets a new ThreadInfo for every
                        // entry, so it is not matched across dumps; threads with an id keep one
                        // ThreadInfo for the whole parse.
                        val threadInfo = if (threadId == null) {
                            ThreadInfo(nextId(), threadDump_.threadName, "")
                        } else {
                            threadInfos.getOrPut(threadId) { ThreadInfo(nextId(), threadDump_.threadName, "") }
                        }
                        val frames = ArrayList<IdLineNumberPair>()

                        for (frame in threadDump_.frames) {
                            val method = methodDescOf(frame)
                            // The line number is narrowed to Short, so numbers above
                            // Short.MAX_VALUE wrap.
                            frames.add(IdLineNumberPair(method.id, frame.lineNumber.toShort()))
                        }

                        val stateName = threadDump_.state
                        // WAIT or SLEEP anywhere in the state name wins: TIMED_WAITING and
                        // SLEEPING become WAITING, BLOCKED becomes BLOCKED, and anything else, for
                        // example RUNNABLE, becomes RUNNABLE.
                        val state: ThreadState =
                            if (!stateName.contains("WAIT") && !stateName.contains("SLEEP")) {
                                if (stateName.contains("BLOCK")) ThreadState.BLOCKED else ThreadState.RUNNABLE
                            } else {
                                ThreadState.WAITING
                            }
                        threadStats.add(ThreadDumpEntryData(threadInfo, state, frames))
                    }

                    thdStats.getThreadDumps().add(ThreadDump(timestamp, threadStats))
                }
            }
        }
    }

    /**
     * Collects class load, unload and, when ClassDefineSupport allows it, define events, grouping
     * them by defining class loader through the shared cache so each loader gets one
     * ClassControlObject and id.
     */
    private suspend fun readClassLoads(
        postProcessor: MutableList<ClassEvent>,
        classProbeObjectCache: HashMap<String, ClassControlObject>
    ) {
        if (!usedSections.contains(Feature.CLASS_PROBE)) {
            return
        }
        // Loader ids start at 1 and are handed to the loader lookup closure together with the
        // cache.
        val nextClassLoaderId = AtomicReference<Int?>(1)
        val classLoaderOf = AaClosure4(classProbeObjectCache, nextClassLoaderId)
        val classLoadEventTypes = ArrayList<String>()
        classLoadEventTypes.add("jdk.ClassLoad")
        classLoadEventTypes.add("jdk.ClassUnload")
        val isClassDefineEnabled: Boolean = ClassDefineSupport.isEnabled()
        if (isClassDefineEnabled) {
            classLoadEventTypes.add("jdk.ClassDefine")
        }

        val streams = eventStreams.subscribe(*classLoadEventTypes.toTypedArray())
        val iterator = streams.iterator()

        while (iterator.hasNext()) {
            val next = iterator.next()
            val accThread = JfrAttributes.EVENT_THREAD.getAccessor(next.getType())
            val accDate = JfrAttributes.START_TIME.getAccessor(next.getType())
            if ((accThread == null) || (accDate == null)) {
                continue
            }
            if (next.getType().identifier == "jdk.ClassLoad") {
                val accStackTrace = JfrAttributes.EVENT_STACKTRACE.getAccessor(next.getType())
                val accDuration = JfrAttributes.DURATION.getAccessor(next.getType())
                val accLoadedClass = JdkAttributes.CLASS_LOADED.getAccessor(next.getType())
                val accDefClassLoader = JdkAttributes.CLASS_DEFINING_CLASSLOADER_STRING.getAccessor(next.getType())
                val accClassLoader = JdkAttributes.CLASS_INITIATING_CLASSLOADER_STRING.getAccessor(next.getType())
                if ((accLoadedClass == null) || (accDefClassLoader == null) || (accStackTrace == null)) {
                    continue
                }
                for (item in next) {
                    val type: IMCType = accLoadedClass.getMember(item) ?: continue
                    val typeName = type.fullName ?: continue

                    val callTree = buildTreeWith(accStackTrace, item, rootCallTree, 0L, 0, true)

                    val threadId = threadIdOf(accThread, item)
                    val timestamp = getTimestamp(accDate, item, 0L) / 1000
                    val duration = getDuration(accDuration, item) / 1000
                    // A missing loader string is looked up under the literal "null", so all such
                    // classes share one loader entry.
                    val defLoaderItem = accDefClassLoader.getMember(item) ?: "null"
                    val classProbeDefiningClassLoader = classLoaderOf(defLoaderItem)
                    val loaderName = accClassLoader?.getMember(item) ?: ""
                    // The initiating loader is only kept when it differs from the defining loader;
                    // otherwise the empty string is stored.
                    val loaderNameItem = if (loaderName != defLoaderItem) loaderName else ""
                    val classLoadEvent = ClassLoadEvent(
                        intern(typeName),
                        callTree,
                        threadId,
                        timestamp, duration,
                        classProbeDefiningClassLoader.getId(),
                        intern(loaderNameItem)
                    )
                    classProbeDefiningClassLoader.addEvent(classLoadEvent)
                    postProcessor.add(classLoadEvent)
                }
            } else if (next.getType().identifier == "jdk.ClassUnload") {
                val accUnloadedClass = JdkAttributes.CLASS_UNLOADED.getAccessor(next.getType())
                val accUnloadedClassDefLoader = JdkAttributes.CLASS_DEFINING_CLASSLOADER_STRING.getAccessor(next.getType())
                if ((accUnloadedClass == null) || (accUnloadedClassDefLoader == null)) {
                    continue
                }
                for (item in next) {
                    val type: IMCType = accUnloadedClass.getMember(item) ?: continue
                    val typeName = type.fullName ?: continue

                    val threadId = threadIdOf(accThread, item)
                    val timestamp = getTimestamp(accDate, item, 0L) / 1000
                    val defLoaderName___ = accUnloadedClassDefLoader.getMember(item) ?: "null"
                    val classProbeDefiningClassLoader = classLoaderOf(defLoaderName___)

                    val classUnloadEvent = ClassUnloadEvent(
                        intern(typeName), null, threadId,
                        timestamp, classProbeDefiningClassLoader.getId()
                    )
                    classProbeDefiningClassLoader.addEvent(classUnloadEvent)
                    postProcessor.add(classUnloadEvent)
                }
            } else {
                val accClassDefine = JdkAttributes.CLASS_DEFINED.getAccessor(next.getType())
                val accClassDefiningClassLoader = JdkAttributes.CLASS_DEFINING_CLASSLOADER_STRING.getAccessor(next.getType())
                val accEventStackTrace = JfrAttributes.EVENT_STACKTRACE.getAccessor(next.getType())
                if ((accClassDefine == null) || (accClassDefiningClassLoader == null) || (accEventStackTrace == null)) {
                    continue
                }
                for (item in next) {
                    val type: IMCType = accClassDefine.getMember(item) ?: continue
                    val typeName = type.fullName ?: continue

                    val callTree = buildTreeWith(accEventStackTrace, item, rootCallTree, 0L, 0, true)

                    val threadId = threadIdOf(accThread, item)
                    val timestamp = getTimestamp(accDate, item, 0L) / 1000
                    val defLoaderName_ = accClassDefiningClassLoader.getMember(item) ?: "null"
                    val classProbeDefiningClassLoader = classLoaderOf(defLoaderName_)
                    postProcessor.add(
                        ClassDefineEvent(
                            intern(typeName), callTree,
                            threadId, timestamp,
                            classProbeDefiningClassLoader.getId()
                        )
                    )
                }
            }
        }
    }

    /**
     * Socket events feed the thread timelines when CPU data is wanted and are also turned into I/O
     * events by the handler when the socket probe is on; with both off, nothing subscribes.
     */
    private suspend fun readSocketIO(postProcessor: MutableList<IoEvent>): Boolean {
        val socketProbe = usedSections.contains(Feature.SOCKET_PROBE)
        if (!socketProbe && !isCpuEnabled) {
            return false
        }

        val streams = eventStreams.subscribe("jdk.SocketRead", "jdk.SocketWrite")
        return collectThreadResults(
            streams,
            ThreadState.NET_IO,
            AaClosure12(this, socketProbe, postProcessor)
        )
    }

    /**
     * Same as the socket reader but for file reads and writes, using the same NET_IO thread state;
     * events are collected when the file probe or CPU recording is on.
     */
    private suspend fun readFileIO(postProcessor: MutableList<IoEvent>): Boolean {
        val fileProbe = usedSections.contains(Feature.FILE_PROBE)
        if (!fileProbe && !isCpuEnabled) {
            return false
        }

        val streams = eventStreams.subscribe("jdk.FileRead", "jdk.FileWrite")
        return collectThreadResults(
            streams,
            ThreadState.NET_IO,
            AaClosure6(this, fileProbe, postProcessor)
        )
    }

    /**
     * Monitor waits, sleeps and parks all go into the WAITING trees; the factory is given the
     * locking buffer and whether the monitors feature is on.
     */
    private suspend fun readMonitorWaits(postProcessor: RollingBuffer): Boolean {
        val monitors = usedSections.contains(Feature.MONITORS)
        if (!monitors && !isCpuEnabled) {
            return false
        }

        val streams = eventStreams.subscribe("jdk.JavaMonitorWait", "jdk.ThreadSleep", "jdk.ThreadPark")
        return collectThreadResults(streams, ThreadState.WAITING, MonitorWaitHandlerFactory(this, monitors, postProcessor))
    }

    /**
     * Monitor enter events go into the BLOCKED trees and, through the factory, into the locking
     * buffer.
     */
    private suspend fun readMonitorEnters(postProcessor: RollingBuffer): Boolean {
        val monitors = usedSections.contains(Feature.MONITORS)
        if (!monitors && !isCpuEnabled) {
            return false
        }
        val streams = eventStreams.subscribe("jdk.JavaMonitorEnter")
        return collectThreadResults(streams, ThreadState.BLOCKED, MonitorBlockedHandlerFactory(this, monitors, postProcessor))
    }

    /**
     * Shared loop of the I/O and monitor readers: for each event with a positive duration it adds
     * the stack to the thread's tree for the given state, records the state interval on the
     * sampler and calls the handler; returns true when any stack was added.
     */
    private suspend fun collectThreadResults(
        streams: ReceiveChannel<IItemIterable>,
        blocked: ThreadState,
        handlerFactory: (IItemIterable) -> (IItem, CallTree?, ThreadSampler, Long, Long) -> Unit =
            { { _, _, _, _, _ -> } }
    ): Boolean {
        var changed = false

        val iterator = streams.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()

            val accStackTrace = JfrAttributes.EVENT_STACKTRACE.getAccessor(next.getType())
            val accThread = JfrAttributes.EVENT_THREAD.getAccessor(next.getType())
            val accDuration = JfrAttributes.DURATION.getAccessor(next.getType())
            val accDate = JfrAttributes.START_TIME.getAccessor(next.getType())

            // The handler is built for every event batch, even one skipped just below for a
            // missing thread or duration accessor.
            val handler = handlerFactory(next)
            if ((accThread == null) || (accDuration == null)) {
                continue
            }

            for (item in next) {
                val duration = getDuration(accDuration, item)
                // events without a duration are skipped
                if (duration > 0) {
                    // Threads are created on demand here, so every thread with a positive-duration
                    // event gets a sampler, and threadStateOf receives whatever getMember returns.
                    val sampler = threadStateOf(accThread.getMember(item))
                    var callTree: CallTree? = null
                    // Tree values are the duration in microseconds with weight 1, so blocked and
                    // I/O trees sum time rather than sample counts.
                    if (accStackTrace != null) {
                        val parent = sampler.treeFor(blocked)
                        callTree = buildTreeWith(accStackTrace, item, parent, duration / 1000, 1, false)
                        changed = true
                    }
                    // Without a start time neither the state interval nor the handler is recorded,
                    // although the stack was already added to the tree.
                    if (accDate != null) {
                        val startTime = getTimestamp(accDate, item)
                        sampler.recordState(blocked, startTime, duration)
                        handler(item, callTree, sampler, startTime, duration)
                    }
                }
            }
        }

        return changed
    }

    /**
     * Shared by the socket and file handlers: reads the transferred byte count if that accessor
     * exists, else 0, and appends one I/O event with times converted from nanoseconds to
     * microseconds.
     */
    internal fun addIoEvent(
        postProcessor: MutableList<IoEvent>,
        accReadQuantity: IMemberAccessor<IQuantity, IItem>?,
        item: IItem,
        socketProbe: Boolean,
        methodSignature: String,
        callTree: CallTree?,
        threadSampler: ThreadSampler,
        startTime: Long,
        duration: Long
    ) {
        var readBytes: Long = 0
        if (accReadQuantity != null) {
            val read: IQuantity? = accReadQuantity.getMember(item)
            if (read != null) {
                readBytes = read.longValueIn(UnitLookup.BYTE)
            }
        }

        // The flag alone picks the event class: true makes a SocketIoEvent, false a FileIoEvent.
        postProcessor.add(
            if (socketProbe)
                SocketIoEvent(
                    methodSignature,
                    callTree,
                    threadSampler.getThreadId(),
                    startTime / 1000,
                    duration / 1000,
                    readBytes.toInt()
                )
            else
                FileIoEvent(
                    methodSignature,
                    callTree,
                    threadSampler.getThreadId(),
                    startTime / 1000,
                    duration / 1000,
                    readBytes.toInt()
                )
        )
    }

    /**
     * Returns the first equal string seen, so the events and descriptions share instances instead
     * of keeping one copy per event.
     */
    internal fun intern(signature: String): String {
        return internedStrings.getOrPut(signature) { signature }
    }

    /**
     * Writes the allocation results: class statistics into the writer's class set, then the call
     * tree streamed through AllocationTreeWriter into two temp files registered on the writer.
     */
    private fun recordState(typeInfo: AllocationCallTree, allocationTypeToInfo: HashMap<IMCType, ClassInstanceInfo>) {
        // calculate sizes for each instance class:
        collectClassStats(allocationTypeToInfo, snapshotWriter.getClassInfos())

        // write classes and the call tree into temporary files:
        val tempFile = File.createTempFile("jpro", ".acd", AgentEnvironment.getTempDir())
        this.snapshotWriter.setCache(tempFile)

        val cTmpFile = File.createTempFile("jpro", ".atr", AgentEnvironment.getTempDir())
        this.snapshotWriter.setStreamFile(cTmpFile)
        // Both files are registered on the writer before writing; the nested use blocks close the
        // inner stream first and the outer one last.
        DataOutputStream(cTmpFile.outputStream().buffered()).use { streamOut ->
            DataOutputStream(tempFile.outputStream().buffered()).use { os ->
                typeInfo.write(AllocationTreeWriter(os, streamOut, this, tempFile, typeInfo))
            }
        }
    }

    /**
     * For each type, looks up or creates its ClassDesc, copies values from it into the
     * ClassInstanceInfo and adds that info to the given set.
     */
    private fun collectClassStats(typeInfo: HashMap<IMCType, ClassInstanceInfo>, used: HashSet<ClassInstanceInfo>) {
        for (entry in typeInfo.entries) {
            val classDesc = classDescriptorFor(entry.key)
            entry.value.setSize(classDesc.id)
            entry.value.setCount(classDesc.getCount())
            used.add(entry.value)
        }
    }

    /**
     * Builds one record per sampler, clipped to the recording's start and end, writing the trees
     * through the shared stream; a later sampler with the same thread id replaces the earlier
     * record.
     */
    private fun threadDumpsToTreeStats(writer: ThreadTreeOutputStream): LongObjectHashMap<ThreadRecord> {
        // one record per thread, keyed by thread id:
        val result = LongObjectHashMap<ThreadRecord>()
        for (sampler in threadStates.values) {
            val lastRecord: ThreadRecord = sampler.buildThreadRecord(writer, this.startTime, this.endTime)
            result.put(lastRecord.getThreadDesc().threadId, lastRecord)
        }
        return result
    }

    /**
     * Publishes the classes and methods found in stack frames, then those found in thread dumps,
     * all under one cumulation class, and finally sets the description timestamp to
     * Long.MAX_VALUE.
     */
    private fun writeDescriptions(
        threadDumpMethods: Collection<MethodDesc>,
        threadDumpClasses: Collection<ClassDesc>,
        deobfuscator: Deobfuscator
    ) {
        // The cumulation class owns the per-class and per-package helper methods created in
        // addDescriptions.
        val cumulationClass = ClassDesc(nextId(), ClassType.CUMULATION_CLASS, "_zendeno_cumul_class")
        agentCommunication.getClassDescriptions().getClassIdToClassDesc().put(cumulationClass.id, cumulationClass)
        val packageMethods = HashMap<String, MethodDesc>()
        // The same package map is passed to both calls, so a package seen in frames and in dumps
        // gets one package method.
        addDescriptions(methodMappings.values, classMappings.values, cumulationClass, packageMethods, deobfuscator)
        // Thread-dump descriptions are passed a no-op mapper, so their names are published
        // unchanged.
        addDescriptions(threadDumpMethods, threadDumpClasses, cumulationClass, packageMethods, NoOpDeobfuscator())
        agentCommunication.getClassDescriptions().setTimestamp(Long.MAX_VALUE)
    }

    /**
     * Registers every class and method in AgentCommunication's id maps; when the mapper is
     * enabled, names are rewritten first, and each class gets a class method and a package method.
     */
    private fun addDescriptions(
        methods: Collection<MethodDesc>,
        classes: Collection<ClassDesc>,
        cumulationClass: ClassDesc,
        packageMethods: HashMap<String, MethodDesc>,
        deobfuscator: Deobfuscator
    ) {
        val methodIdToMethodDesc = agentCommunication.getMethodDescriptions().getMethodIdToMethodDesc()
        val classIdToClassDesc = agentCommunication.getClassDescriptions().getClassIdToClassDesc()
        val classMethodDescIdToClassDesc = agentCommunication.getClassDescriptions().getClassMethodDescIdToClassDesc()
        for (classDesc in classes) {
            if (deobfuscator.isEnabled()) {
                val deobfuscated = deobfuscator.deobfuscateClass(classDesc.name)
                // Identity comparison: a new name is only interned and stored when the mapper
                // returns a different String instance.
                if (deobfuscated !== classDesc.name) {
                    classDesc.name = intern(deobfuscated)
                }
            }
            classIdToClassDesc.put(classDesc.id, classDesc)
            // every class also gets a method node named after the class and one named after its package:
            val classMethod = MethodDesc(nextId(), classDesc.name, "()V", cumulationClass)
            methodIdToMethodDesc.put(classMethod.id, classMethod)
            classMethodDescIdToClassDesc.put(classMethod.id, classDesc)
            classDesc.setClassMethodId(classMethod.id)
            // Classes without a package are grouped under "[default package]".
            val packageName = ClassNameUtil.getPackageName(classDesc.name).let {
                if (it == "") "[default package]" else it
            }
            // Package methods are created once per package name; the put below runs for every
            // class but stores the same entry again.
            val packageMethod = packageMethods.getOrPut(packageName) {
                MethodDesc(nextId(), packageName, "()V", cumulationClass)
            }
            methodIdToMethodDesc.put(packageMethod.id, packageMethod)
            classDesc.setPackageMethodId(packageMethod.id)
        }
        for (methodDesc in methods) {
            val classDesc = methodDesc.classDesc
            if (deobfuscator.isEnabled() && classDesc != null) {
                val deobfuscated = deobfuscator.deobfuscateMethod(
                    classDesc.name, false, methodDesc.methodName, methodDesc.methodSignature
                )
                // Signature and name are checked separately, so either one alone may be replaced.
                if (deobfuscated.descriptor !== methodDesc.methodSignature) {
                    methodDesc.methodSignature = intern(deobfuscated.descriptor)
                }
                if (deobfuscated.name !== methodDesc.methodName) {
                    methodDesc.methodName = intern(deobfuscated.name)
                }
            }
            methodIdToMethodDesc.put(methodDesc.id, methodDesc)
        }
    }

    /**
     * Registers two synthetic classes with one method each; if nothing drew an id earlier, the
     * counter hands out 10 and 11 for the first pair and 12 and 13 for the truncated-traces pair,
     * whose method is returned.
     */
    private fun createSyntheticNodes(): MethodDesc {
        // synthetic class "_zendeno_synthetic" with an unnamed method:
        val syntheticClass = ClassDesc(nextId(), ClassType.SYNTHETIC_NODE, "_zendeno_synthetic")
        val classDescriptions = agentCommunication.getClassDescriptions()
        classDescriptions.getClassIdToClassDesc().put(syntheticClass.id, syntheticClass)

        val tmpMethod = MethodDesc(nextId(), "", "()V", syntheticClass)
        val methodDescriptions = agentCommunication.getMethodDescriptions()
        methodDescriptions.getMethodIdToMethodDesc().put(tmpMethod.id, tmpMethod)

        // synthetic class "_zendeno_truncated" with the method "Truncated traces":
        val truncatedTracesClass = ClassDesc(nextId(), ClassType.TRUNCATED_TRACES, "_zendeno_truncated")
        classDescriptions.getClassIdToClassDesc().put(truncatedTracesClass.id, truncatedTracesClass)

        val truncatedTracesMethod = MethodDesc(nextId(), "Truncated traces", "()V", truncatedTracesClass)
        methodDescriptions.getMethodIdToMethodDesc().put(truncatedTracesMethod.id, truncatedTracesMethod)

        return truncatedTracesMethod
    }

    /**
     * Memoized by JMC type; a new description gets the next id, ClassType.NONE and the name
     * produced by ClassDesc.nameOf.
     */
    internal fun classDescriptorFor(classInfo: IMCType): ClassDesc {
        val ptr = classMappings[classInfo]
        if (ptr != null) {
            return ptr
        }
        val id = nextId()
        val classDesc = ClassDesc(
            id, ClassType.NONE,
            ClassDesc.nameOf(classInfo.fullName)
        )
        classMappings[classInfo] = classDesc
        return classDesc
    }

    /**
     * Post-increment: the first call returns 10 and leaves 11 in the counter.
     */
    internal fun nextId(): Long {
        val result = idCounter
        idCounter++
        return result
    }

    /**
     * Returns the sampler for the thread's key, creating it with a fresh id from the counter the
     * first time the thread is seen.
     */
    internal fun threadStateOf(thread: IMCThread): ThreadSampler {
        val tid = threadKey(thread)
        val sampler = threadStates[tid]
        if (sampler != null) {
            return sampler
        }
        val newSampler: ThreadSampler = ThreadSampler(thread, this.nextId())
        threadStates[tid] = newSampler
        return newSampler
    }

    /**
     * Two JMC thread objects with the same id share one sampler; without an id the object's own
     * equality decides.
     */
    private fun threadKey(thread: IMCThread): Any {
        // the thread id if known, otherwise the thread itself:
        if (thread.threadId != null) {
            return thread.threadId
        }
        return thread
    }

    /**
     * Returns 0 for a missing thread and for a thread without a thread group; otherwise the
     * sampler's id, creating the sampler if needed.
     */
    private fun threadIdOf(
        accThread: IMemberAccessor<IMCThread, IItem>,
        item: IItem
    ): Long {
        val thread: IMCThread? = accThread.getMember(item)
        if (thread == null) {
            return 0
        }
        val group: IMCThreadGroup? = thread.threadGroup
        // threads without a thread group get the id 0
        if (group == null) {
            return 0
        }
        val sampler = threadStateOf(thread)
        return sampler.getThreadId()
    }

    /**
     * Reads an absolute epoch-nanosecond value and returns it relative to startTime; a missing
     * value yields defaultValue, which is -1 unless the caller passes another.
     */
    private fun getTimestamp(date: IMemberAccessor<IQuantity, IItem>, item: IItem, defaultValue: Long = -1L): Long {
        val endValue: IQuantity? = date.getMember(item)
        val endTime: Long? = if (endValue != null) endValue.longValueIn(UnitLookup.EPOCH_NS) else null
        if (endTime != null) {
            return endTime - this.startTime
        }
        return defaultValue
    }

    /**
     * Walks one stack trace into the tree below rootTree and returns the deepest node reached.
     * Every node on the path, rootTree included, gets duration and weight added once, so parents
     * always total at least their children. When frames exist, the returned node is the one for
     * the outermost frame that maps to a method. The cast back to T only holds if
     * CallTree.FACTORY makes children of the same class as rootTree.
     */
    fun <T : CallTree> buildTreeWith(
        stacktraceAccessor: IMemberAccessor<IMCStackTrace, IItem>, item: IItem,
        rootTree: T, duration: Long, weight: Int, includeSyntheticNodeIfNoFrames: Boolean
    ): T {
        // The accumulation starts at the given root, so the root itself counts each call once.
        var callTree: CallTree = rootTree
        val stackTrace: IMCStackTrace? = stacktraceAccessor.getMember(item)
        callTree.addValues(duration, weight)

        // 1) add synthetic node for truncated traces:
        if (stackTrace?.truncationState == IMCStackTrace.TruncationState.TRUNCATED) {
            // The one key object is overwritten before each lookup, which relies on no two tree
            // builds running at the same moment.
            this.reusableFrameKey.set(syntheticMethod.id, 0)
            callTree = callTree.findOrAppendChild(reusableFrameKey, CallTree.FACTORY)
            callTree.addValues(duration, weight)
        }

        // 2) build call tree with stack traces:
        val frames: List<IMCFrame> = stackTrace?.frames ?: emptyList()
        if (frames.isEmpty()) {
            if (includeSyntheticNodeIfNoFrames) {
                this.reusableFrameKey.set(0L, 0)
                callTree = callTree.findOrAppendChild(reusableFrameKey, CallTree.FACTORY)
                callTree.addValues(duration, weight)
            }
        } else {
            // the frames start at the innermost call, so they are walked backwards
            val iterator = frames.listIterator(frames.size)
            // Frames without a method, lambda frames and frames without a type add no node, so
            // their callees attach to the nearest mapped caller.
            while (iterator.hasPrevious()) {
                val frame = iterator.previous()

                val methodDesc: MethodDesc? = frameToMethodDescriptor(frame)
                if (methodDesc != null) {
                    this.reusableFrameKey.set(methodDesc.id, 0)
                    callTree = callTree.findOrAppendChild(reusableFrameKey, CallTree.FACTORY)
                    callTree.addValues(duration, weight)
                }
            }
        }
        // The node returned is the last one appended, which is the node for the first element of
        // frames that maps to a method, or the root when nothing was appended.
        @Suppress("UNCHECKED_CAST")
        return callTree as T
    }

    /**
     * Returns null for frames without a method or type and for lambda classes; otherwise a
     * description memoized per JMC method, named from the method's name and formal descriptor and
     * owned by the class description of its type.
     */
    private fun frameToMethodDescriptor(frame: IMCFrame): MethodDesc? {
        val method: IMCMethod? = frame.method

        if ((method == null) || (method.type == null)) {
            return null
        }

        val type = method.type
        val fullName = type.fullName

        // frames of lambda classes are skipped:
        if (fullName.contains("\$\$Lambda\$")) {
            return null
        }
        // The lookup comes after the lambda check, so lambda methods are never stored in the map.
        val ptr = methodMappings[method]
        if (ptr != null) {
            return ptr
        }
        val id = this.nextId()

        val result: MethodDesc = MethodDesc(
            id, method.methodName, method
                .getFormalDescriptor(), classDescriptorFor(method.getType())
        )
        methodMappings[method] = result
        return result
    }
}
