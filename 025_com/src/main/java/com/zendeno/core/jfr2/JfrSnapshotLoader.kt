package com.zendeno.core.jfr2

import com.welneria.framework.util.ClassNameUtil as NameUtil
import it.unimi.dsi.fastutil.ints.IntArrayList as CounterArray
import com.zendeno.agent.AgentEnvironment
import com.zendeno.core.mapping.NoopSink as EmptyProbeConfig
import com.zendeno.core.mapping.RecordingWriter as ProbeConfig
import com.zendeno.core.jfr.probes.TextEvent as ChunkEntry
import com.zendeno.core.jfr.probes.ExceptionEvent as ChunkHandle
import com.zendeno.core.jfr.probes.LoaderEvent as ClassDefineEvent
import com.zendeno.core.jfr.probes.ControlObjectEvent as ClassEvent
import com.zendeno.core.jfr.probes.LoadEvent as ClassLoadEvent
import com.zendeno.core.jfr.probes.DefineEvent as ClassUnloadEvent
import com.zendeno.core.jfr.probes.ErrorEvent as ExceptionProbe
import com.zendeno.core.jfr.probes.IoProbeEvent as IoEvent
import com.zendeno.core.jfr.probes.ReadEvent as IoReadEvent
import com.zendeno.core.jfr.probes.WriteEvent as IoWriteEvent
import com.zendeno.core.jfr.probes.isDefineEnabled as isClassDefineAvailable
import com.zendeno.core.paging.PagedList
import com.zendeno.core.util.NodeVisitor
import com.zendeno.core.model.MethodDescriptor2 as CallNode
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ClassControlObject
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.TimelineMarker
import com.zendeno.core.model.BookmarkType
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.NodeKind
import com.zendeno.core.model.ClassData as NodeStats
import com.zendeno.core.model.ThreadDump as ThreadDumpEntry
import com.zendeno.core.model.ThreadStack as ThreadDumpSample
import com.zendeno.core.model.ThreadRecord as ThreadInfo
import com.zendeno.core.model.ThreadState
import com.zendeno.core.model.ThreadStatus2
import com.zendeno.core.jfr.JfrSection
import com.zendeno.core.jfr.DumpedFrame as ThreadDumpFrame
import com.zendeno.core.jfr.parse as parseThreadDump
import com.zendeno.core.client.ClientBase as AgentCommunication
import com.zendeno.core.communication.AbortException as ChunkCancelled
import com.zendeno.core.snapshot.IndexedEntry as ClassCountData
import com.zendeno.core.snapshot.SelectedClassesResponse as ClassCountDiffData
import com.zendeno.core.snapshot.LockGroupData as SessionContext
import gnu.trove.map.hash.TLongObjectHashMap as ThreadDataMap
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.EnumSet
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.use
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCMethod
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.io.IOToolkit
import org.openjdk.jmc.common.item.Attribute
import org.openjdk.jmc.common.item.ICanonicalAccessorFactory
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.internal.ChunkInfo
import org.openjdk.jmc.flightrecorder.internal.EventArray
import org.openjdk.jmc.flightrecorder.internal.FlightRecordingLoader
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

/*
 * The two halves merged into this file imported these classes from other packages under the same
 * simple names; Kotlin allows one import per name, so these alternatives are kept as text only:
import com.zendeno.core.config.ProbeConfig
import com.zendeno.core.snapshot.data.SessionContext
 */

/**
 * Parses a .jfr snapshot file into a [SnapshotSession].
 */
class JfrSnapshotLoader(
    val agentCommunication: AgentCommunication,
    val usedSections: EnumSet<JfrSection>
) {
    /**
     * Source of every class, method, package and thread id this loader creates, through nextId, so
     * ids are unique across all of these kinds. Ids below 10 are never handed out here.
     */
    private var idCounter: Long = 10
    private val methodMap = HashMap<IMCMethod, CallNode>()
    /**
     * One ClassInfo per JMC type, filled by getOrCreateClassNode from stack frames and from heap
     * and allocation statistics.
     */
    private val classMap = HashMap<IMCType, ClassInfo>()
    /**
     * Per-thread data keyed by threadKey: the Java thread id when the event has one, otherwise the
     * IMCThread object itself.
     */
    private val threadMap = HashMap<Any, ThreadData>()
    /**
     * Shared root for the stack traces of exception and class events. Those calls pass an amount
     * of 0, and the node returned for each event is what gets stored in that event.
     */
    private val emptyCallTree = CallTree(0L, 0.toShort())
    /**
     * Absolute start of the recording in epoch nanoseconds. It must be set before any collector
     * runs, because getRelativeTime subtracts it from every event time.
     */
    var startTime: Long = 0L
    var endTime: Long = 0L
    /**
     * True when the CPU section was requested. Monitor, socket and file collectors also run under
     * this flag alone, because their durations feed the thread-state data.
     */
    private val hasCpuSection: Boolean get() = usedSections.contains(JfrSection.CPU)

    // Reused key for child lookups in call trees
    private val childKey = IdLineNumberPair(0L, 0.toShort())
    /**
     * Collectors call subscribe on this to get a channel of event iterables. dispatch pushes event
     * arrays to the subscribers, and closeAll ends every channel so the collector loops can
     * finish.
     */
    internal val eventSource = EventDispatcher()
    /**
     * Gets the loader and the dispatcher. Its collectTelemetry result becomes the session
     * metadata, and its sender is handed on to the session.
     */
    internal val sampleRecorder = JfrMetricsCollector(agentCommunication, this, eventSource)
    /**
     * Holds the allocation tree files, the class statistics and the pending heap comparison. It is
     * closed when parsing fails and is otherwise handed to the session.
     */
    private val treeStore = CallTreeBuilder()
    private val internedStrings = HashMap<String, String>()
    private val eventList = ArrayList<TimelineMarker>()
    /**
     * Must be initialised after idCounter, since createSyntheticRoot draws ids. It holds the
     * truncated-traces method, whose id becomes the extra child that getStackTraceNode inserts
     * above truncated stacks.
     */
    private val syntheticMethod = createSyntheticRoot()

    /**
     * Parse the given JFR snapshot file.
     * Returns a SnapshotSession ready for navigation.
     */
    fun parseSnapshot(file: File, deobfuscator: ProbeConfig): SnapshotSession {
        // Set only when the input is compressed; it is removed in the finally block whether
        // parsing succeeds or fails.
        var tempFile: File? = null
        try {
            // Decompress if needed
            if (IOToolkit.isCompressedFile(file)) {
                // The decompressed copy goes to the agent temp directory and is parsed instead of
                // the original file.
                tempFile = File.createTempFile("jpro", ".jfr", AgentEnvironment.getTempDir())
                IOToolkit.openUncompressedStream(file).use { ins ->
                    IOToolkit.write(ins, tempFile, false)
                }
            }

            // Throws the abort exception when the client has cancelled. The catch block then
            // closes treeStore and rethrows it.
            checkCancelled()
            // Shared by the monitor-wait and monitor-enter collectors. The second size argument is
            // 1.5 times the first, so a maximum of 1000 gives 1500.
            val pagedExecEvents = PagedList(
                getMaxMonitors(), (getMaxMonitors() * 1.5).toInt()
            )
            val socketEvents = ArrayList<IoEvent>()
            val fileEvents = ArrayList<IoEvent>()
            val classEvents = ArrayList<ClassEvent>()
            val classLoaders = HashMap<String, ClassControlObject>()
            val threadDumpClassNameToClassDesc = HashMap<String, ClassInfo>()
            val threadDumpClassAndMethodToMethodDesc = HashMap<Pair<Long, String>, CallNode>()
            val sessionContext = SessionContext()
            val exceptionEvents = ArrayList<ChunkEntry>()
            // Written by the telemetry collector and stays null if that collector never assigns
            // it.
            var metadata: Pair<CounterArray, CounterArray>? = null
            // Loads monitor thresholds from the event stream. Long.MAX_VALUE in a threshold means
            // none was found and is reported as 0 below.
            val monitorThresholds = ChunkSink()
            // These flags are set by the collectors and combined by OR into the session's has-data
            // argument.
            var hasCpuData = false
            var hasMonitorWaitData = false
            var hasMonitorEnterData = false
            var hasSocketData = false
            var hasFileData = false

            // Parse the decompressed copy when there is one, otherwise the file as given.
            val parseFile = tempFile ?: file
            // The file stays open through runBlocking, because large recordings have their chunks
            // read a second time inside the producer coroutine.
            RandomAccessFile(parseFile, "r").use { raf ->
                val supplier = FlightRecordingLoader.createChunkSupplier(raf)
                val chunkInfos = FlightRecordingLoader.readChunkInfo(supplier)
                // Chunks are ordered by their start instant in epoch nanoseconds, so dispatch
                // follows recording order.
                val chunks = chunkInfos.sortedWith(ChunkStartComparator<ChunkInfo>())

                // A file without chunks is rejected before any time range is computed.
                if (chunks.isEmpty()) {
                    throw RuntimeException("Snapshot file is empty")
                }

                // Small files are read at once, larger ones chunk by chunk
                var eventArrays: Array<EventArray>? = null
                // Sentinels for the time range. If both are unchanged after the scan, no chunk
                // held any event and parsing stops with an IOException.
                var fileMinTime = Long.MAX_VALUE
                var fileMaxTime = 0L
                val fileSize = parseFile.length()
                // The property value must parse as a Long, otherwise toLong throws
                // NumberFormatException.
                val jfrSmallThreshold = System.getProperty("zendeno.jfrSmallThreshold", "50000000").toLong()
                // Below the threshold, all chunks are parsed once and kept in memory for
                // publishing. Above it, each chunk is parsed twice: once here for the time range,
                // and again inside the publisher. Only one chunk's arrays are held at a time. The
                // default is 50,000,000 bytes and can be changed with the
                // zendeno.jfrSmallThreshold system property.
                if (fileSize < jfrSmallThreshold) {
                    // All chunks are read in one call and the arrays are kept, so the producer can
                    // dispatch them without reading the file again.
                    val arrays = FlightRecordingLoader.readChunks(
                        NoOpRunnable(),
                        FlightRecordingLoader.createChunkSupplier(raf, chunks),
                        true,
                        true
                    ).arrays
                    eventArrays = arrays
                    val range = arrays.computeTimeRange()
                    fileMinTime = range.first
                    fileMaxTime = range.second
                } else {
                    // Each chunk is read on its own through a one-element sublist, and only its
                    // time range is kept. The arrays become garbage before the next chunk is read.
                    for (i in chunks.indices) {
                        val events = FlightRecordingLoader.readChunks(
                            NoOpRunnableAlt(),
                            FlightRecordingLoader.createChunkSupplier(raf, chunks.subList(i, i + 1)),
                            true,
                            true
                        ).arrays
                        // The file range is the minimum start and maximum end over all chunks,
                        // e.g. chunks spanning 100 to 200 and 150 to 300 give 100 to 300.
                        val (minTime, maxTime) = events.computeTimeRange()
                        if (minTime < fileMinTime) fileMinTime = minTime
                        if (maxTime > fileMaxTime) fileMaxTime = maxTime
                        checkCancelled()
                    }
                }

                checkCancelled()
                if (fileMinTime == Long.MAX_VALUE && fileMaxTime == 0L) {
                    throw IOException("The snapshot contains no events.")
                }
                // endTime keeps the same absolute scale as startTime, so endTime - startTime is
                // the recording length.
                startTime = fileMinTime
                endTime = fileMaxTime
                // runBlocking returns only after every child has finished, which happens once
                // closeAll has ended all subscriptions and each collector has returned.
                runBlocking {
                    // Feeds the events to the subscribed collectors
                    launch {
                        val arrays = eventArrays
                        if (arrays != null) {
                            eventSource.dispatch(arrays)
                        } else {
                            // Second pass for large files: each chunk is read again and dispatched
                            // on its own, with a cancellation check between chunks.
                            for (i in chunks.indices) {
                                eventSource.dispatch(
                                    FlightRecordingLoader.readChunks(
                                        NoOpRunnableAlt(),
                                        FlightRecordingLoader.createChunkSupplier(raf, chunks.subList(i, i + 1)),
                                        true,
                                        true
                                    ).arrays
                                )
                                checkCancelled()
                            }
                        }
                        // closeAll() is the point after which the subscription channels stop
                        // yielding, which lets every collector loop end and runBlocking return.
                        eventSource.closeAll()
                    }
                    // Each UNDISPATCHED launch runs its collector at once on this thread until it
                    // first suspends, normally while waiting on its subscription channel.
                    // Collectors whose section is off return immediately and leave their flag
                    // false.
                    launch(start = CoroutineStart.UNDISPATCHED) { metadata = sampleRecorder.collectTelemetry(this) }
                    launch(start = CoroutineStart.UNDISPATCHED) { hasCpuData = collectExecutionSamples() }
                    launch(start = CoroutineStart.UNDISPATCHED) { hasMonitorWaitData = collectMonitorWaits(pagedExecEvents) }
                    launch(start = CoroutineStart.UNDISPATCHED) { hasMonitorEnterData = collectMonitorEnters(pagedExecEvents) }
                    launch(start = CoroutineStart.UNDISPATCHED) { monitorThresholds.loadThresholds(eventSource) }
                    launch(start = CoroutineStart.UNDISPATCHED) { hasSocketData = collectSocketEvents(socketEvents) }
                    launch(start = CoroutineStart.UNDISPATCHED) { hasFileData = collectFileEvents(fileEvents) }
                    launch(start = CoroutineStart.UNDISPATCHED) { collectClassEvents(classEvents, classLoaders) }
                    launch(start = CoroutineStart.UNDISPATCHED) { collectExceptions(exceptionEvents) }
                    launch(start = CoroutineStart.UNDISPATCHED) {
                        collectThreadDumps(
                            deobfuscator, sessionContext,
                            threadDumpClassAndMethodToMethodDesc, threadDumpClassNameToClassDesc
                        )
                    }
                    launch(start = CoroutineStart.UNDISPATCHED) { collectThreadLifetimes() }
                    launch(start = CoroutineStart.UNDISPATCHED) { collectHeapStatistics() }
                    launch(start = CoroutineStart.UNDISPATCHED) { collectAllocations() }
                }
            }

            // Runs after runBlocking, so both monitor collectors have finished filling
            // pagedExecEvents.
            val monitorUsage = agentCommunication.getMonitorUsage()
            monitorUsage.setOwnedItems(pagedExecEvents, pagedExecEvents.offset)
            monitorUsage.setTotalTime(endTime / 1000)
            // A Long.MAX_VALUE threshold becomes 0. Any other value is narrowed by toInt, which
            // keeps only its low 32 bits.
            monitorUsage.setOwnedCount(
                (if (monitorThresholds.monitorEnterThreshold == Long.MAX_VALUE) 0L else monitorThresholds.monitorEnterThreshold).toInt()
            )
            monitorUsage.setWaitingCount(
                (if (monitorThresholds.parkThreshold == Long.MAX_VALUE) 0L else monitorThresholds.parkThreshold).toInt()
            )

            // The thread-dump maps hold method and class nodes created outside methodMap and
            // classMap, so they are resolved here together with the stack-frame nodes.
            buildCallGraph(threadDumpClassAndMethodToMethodDesc.values, threadDumpClassNameToClassDesc.values, deobfuscator)

            val telemetry = sampleRecorder.sender
            // Timeline markers from collectHeapStatistics, added only when heap statistics
            // produced bookmarks.
            telemetry.setThreadDumps(eventList.toTypedArray())
            // The per-thread data is written to this temp file. The returned table maps each
            // thread id to where its data lies in the file.
            val threadFile = File.createTempFile("jpro", ".cpu", AgentEnvironment.getTempDir())
            val threadTable = CountingDataOutput(threadFile.outputStream().buffered()).use { out ->
                buildThreadTable(out)
            }

            // The session owns treeStore, the thread file and the collected lists from here on.
            // The has-data flag is true if any of the five state collectors saw data.
            return SnapshotSession(
                agentCommunication,
                hasCpuData || hasMonitorWaitData || hasMonitorEnterData || hasSocketData || hasFileData,
                threadTable,
                threadFile,
                treeStore,
                sampleRecorder.sender,
                sessionContext,
                socketEvents, fileEvents, classEvents,
                ArrayList(classLoaders.values), exceptionEvents,
                metadata, startTime, endTime, monitorThresholds
            )
        } catch (e: Throwable) {
            // On any failure, including cancellation, the files and data already held by treeStore
            // are released before the error is passed on.
            treeStore.close()
            throw e
        } finally {
            // If the temp copy cannot be deleted now and still exists, deletion is deferred to JVM
            // exit.
            if (tempFile != null && !tempFile.delete() && tempFile.isFile) {
                tempFile.deleteOnExit()
            }
        }
    }

    /**
     * Called between chunks and before dispatching, so cancellation is noticed at chunk boundaries
     * rather than per event.
     */
    internal fun checkCancelled() {
        if (agentCommunication.isCanceled()) {
            throw ChunkCancelled()
        }
    }

    /**
     * Turns each jdk.ThreadDump event into one ThreadDumpSample, with its time relative to the
     * recording start divided by 1000. The dump text is parsed into threads, and each frame
     * becomes a (method id, line) pair. Threads that have a Java thread id reuse one ThreadInfo
     * across all dumps. Threads without an id get a new one in every dump. Methods and classes
     * come from the maps passed in, not from methodMap, and are registered later by
     * buildCallGraph.
     */
    internal suspend fun collectThreadDumps(
        deobfuscator: ProbeConfig,
        sessionContext: SessionContext,
        classAndMethodToMethodDesc: HashMap<Pair<Long, String>, CallNode>,
        classNameToClassDesc: HashMap<String, ClassInfo>
    ) {
        val methodCache = HashMap<ThreadDumpFrame, CallNode>()
        val threadIdMap = HashMap<Long, ThreadInfo>()
        for (iterable in eventSource.subscribe("jdk.ThreadDump")) {
            val startTimeAccessor = JfrAttributes.START_TIME.getAccessor(iterable.type)
            val resultAccessor = JdkAttributes.THREAD_DUMP_RESULT.getAccessor(iterable.type)
            // Event types missing either attribute are skipped entirely.
            if (resultAccessor == null || startTimeAccessor == null) continue

            for (item in iterable) {
                // A missing time counts as the recording start.
                val relativeTime = getRelativeTime(startTimeAccessor, item, 0L) / 1000
                val dumpResult = resultAccessor.getMember(item) ?: continue
                val threads = parseThreadDump(dumpResult)
                // Dumps that parse to no threads add no sample.
                if (threads.isEmpty()) continue
                val threadInfos = ArrayList<ThreadDumpEntry>()
                for (thread in threads) {
                    val threadId = thread.javaThreadId
                    val threadInfo = if (threadId == null) {
                        ThreadInfo(nextId(), thread.name)
                    } else {
                        threadIdMap.getOrPut(threadId) {
                            ThreadInfo(nextId(), thread.name)
                        }
                    }
                    val nodeIds = ArrayList<IdLineNumberPair>()
                    for (frame in thread.frames) {
                        val methodDesc = resolveThreadDumpMethod(
                            deobfuscator, methodCache, classAndMethodToMethodDesc, classNameToClassDesc, frame
                        )
                        // Line numbers are narrowed to Short, so values above 32767 wrap.
                        nodeIds.add(IdLineNumberPair(methodDesc.methodId, frame.lineNumber.toShort()))
                    }
                    // The state is matched by substring: e.g. TIMED_WAITING contains WAIT and
                    // becomes WAITING, BLOCKED becomes BLOCKED, and anything else, including an
                    // empty state, becomes RUNNABLE.
                    val nodeKind = if (thread.state.contains("WAIT") || thread.state.contains("SLEEP")) {
                        ThreadStatus2.WAITING
                    } else if (thread.state.contains("BLOCK")) {
                        ThreadStatus2.BLOCKED
                    } else {
                        ThreadStatus2.RUNNABLE
                    }
                    threadInfos.add(ThreadDumpEntry(threadInfo, nodeKind, nodeIds))
                }
                sessionContext.lockGroups.add(ThreadDumpSample(relativeTime, threadInfos))
            }
        }
    }

    /**
     * Returns 0 when the item has no thread or the thread has no thread group. Otherwise it
     * registers the thread through getOrCreateThread, so the thread also appears in the thread
     * table.
     */
    private fun readThreadId(
        accessor: IMemberAccessor<IMCThread, IItem>,
        item: IItem
    ): Long {
        val thread = accessor.getMember(item) ?: return 0L
        return if (thread.threadGroup == null) 0L else getOrCreateThread(thread).id
    }

    /**
     * Collects thrown errors and exceptions from one subscription to both event types. The type
     * identifier decides which event class is built. Event types lacking any of the five
     * attributes are skipped, and so are items without a class name.
     */
    internal suspend fun collectExceptions(list: MutableList<ChunkEntry>) {
        if (!usedSections.contains(JfrSection.EXCEPTIONS_PROBE)) return

        for (iterable in eventSource.subscribe("jdk.JavaErrorThrow", "jdk.JavaExceptionThrow")) {
            val isError = iterable.type.identifier == "jdk.JavaErrorThrow"
            val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(iterable.type)
            val threadAccessor = JfrAttributes.EVENT_THREAD.getAccessor(iterable.type)
            val timeAccessor = JfrAttributes.START_TIME.getAccessor(iterable.type)
            val classNameAccessor = JdkAttributes.EXCEPTION_THROWNCLASS_NAME.getAccessor(iterable.type)
            val messageAccessor = JdkAttributes.EXCEPTION_MESSAGE.getAccessor(iterable.type)
            if (classNameAccessor != null && messageAccessor != null && threadAccessor != null && stacktraceAccessor != null && timeAccessor != null) {
                for (item in iterable) {
                    val className = classNameAccessor.getMember(item) ?: continue
                    // Zero amount on the shared empty tree. addNodeType true gives events without
                    // frames a child with method id 0.
                    val callTree = getStackTraceNode(
                        stacktraceAccessor, item, this.emptyCallTree, 0L, 0, true
                    )
                    val threadId = readThreadId(threadAccessor, item)
                    val timestamp = getRelativeTime(timeAccessor, item, 0L) / 1000
                    // A missing message is stored as an empty string.
                    val message = intern(messageAccessor.getMember(item) ?: "")
                    val entry: ChunkEntry = if (isError) {
                        ExceptionProbe(
                            intern(className), callTree, threadId,
                            timestamp, message
                        )
                    } else {
                        ChunkHandle(
                            intern(className), callTree, threadId,
                            timestamp, message
                        )
                    }
                    list.add(entry)
                }
            }
        }
    }

    /**
     * Collects class load, unload and, where the runtime offers it, define events. Loader
     * statistics are keyed by the defining loader's string, and "null" is used when that string is
     * missing. Loader ids start at 1 for each call and grow in order of first sight.
     */
    internal suspend fun collectClassEvents(
        list: MutableList<ClassEvent>,
        classLoaders: HashMap<String, ClassControlObject>
    ) {
        if (!usedSections.contains(JfrSection.CLASS_PROBE)) return

        var nextLoaderId = 1
        fun getOrCreateStats(key: String): ClassControlObject {
            return classLoaders.getOrPut(key) {
                ClassControlObject(nextLoaderId++, key, 2, 0)
            }
        }

        // jdk.ClassDefine is subscribed only when isClassDefineAvailable returns true. That is why
        // the final else branch below handles exactly that type.
        val eventTypes = listOf("jdk.ClassLoad", "jdk.ClassUnload") +
            (if (isClassDefineAvailable()) listOf("jdk.ClassDefine") else emptyList())
        for (iterable in eventSource.subscribe(*eventTypes.toTypedArray())) {
            val threadAccessor = JfrAttributes.EVENT_THREAD.getAccessor(iterable.type)
            val timeAccessor = JfrAttributes.START_TIME.getAccessor(iterable.type)
            // Every branch needs the thread and the start time.
            if (threadAccessor == null || timeAccessor == null) continue

            if (iterable.type.identifier == "jdk.ClassLoad") {
                val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(iterable.type)
                val durationAccessor = JfrAttributes.DURATION.getAccessor(iterable.type)
                val loadedClassAccessor = JdkAttributes.CLASS_LOADED.getAccessor(iterable.type)
                val definingLoaderAccessor = JdkAttributes.CLASS_DEFINING_CLASSLOADER_STRING.getAccessor(iterable.type)
                val initiatingLoaderAccessor = JdkAttributes.CLASS_INITIATING_CLASSLOADER_STRING.getAccessor(iterable.type)
                // The duration and initiating-loader attributes are optional: durations then come
                // from getNanosOrDefault, and the initiating loader becomes an empty string.
                if (loadedClassAccessor != null && definingLoaderAccessor != null && stacktraceAccessor != null) {
                    for (item in iterable) {
                        val loadedClass = loadedClassAccessor.getMember(item)
                        if (loadedClass != null && loadedClass.fullName != null) {
                            val callTree = getStackTraceNode(stacktraceAccessor, item, emptyCallTree, 0L, 0, true)
                            val threadId = readThreadId(threadAccessor, item)
                            val timestamp = getRelativeTime(timeAccessor, item, 0L) / 1000
                            val duration = getNanosOrDefault(durationAccessor, item) / 1000
                            val definingLoader = definingLoaderAccessor.getMember(item) ?: "null"
                            val classLoader = getOrCreateStats(definingLoader)
                            val initiatingLoader = initiatingLoaderAccessor?.getMember(item) ?: ""
                            // Only a differing initiating loader is kept: e.g. defining "app" with
                            // initiating "app" stores "", while initiating "ext" stores "ext".
                            val otherLoader = if (initiatingLoader != definingLoader) initiatingLoader else ""
                            list.add(
                                ClassLoadEvent(
                                    intern(loadedClass.fullName), callTree, threadId, timestamp, duration,
                                    classLoader.id(), intern(otherLoader)
                                ).also { classLoader.addEvent(it) }
                            )
                        }
                    }
                }
            } else if (iterable.type.identifier == "jdk.ClassUnload") {
                // Unload events carry no stack trace, so their call tree is null.
                val unloadedClassAccessor = JdkAttributes.CLASS_UNLOADED.getAccessor(iterable.type)
                val definingLoaderAccessor = JdkAttributes.CLASS_DEFINING_CLASSLOADER_STRING.getAccessor(iterable.type)
                if (unloadedClassAccessor != null && definingLoaderAccessor != null) {
                    for (item in iterable) {
                        val loadedClass = unloadedClassAccessor.getMember(item)
                        if (loadedClass != null && loadedClass.fullName != null) {
                            val threadId = readThreadId(threadAccessor, item)
                            val timestamp = getRelativeTime(timeAccessor, item, 0L) / 1000
                            val definingLoader = definingLoaderAccessor.getMember(item) ?: "null"
                            val classLoader = getOrCreateStats(definingLoader)
                            list.add(
                                ClassUnloadEvent(
                                    intern(loadedClass.fullName), null, threadId, timestamp, classLoader.id()
                                ).also { classLoader.addEvent(it) }
                            )
                        }
                    }
                }
            } else {
                // Define events use the defining loader's id but are not added to that loader's
                // event list.
                val definedClassAccessor = JdkAttributes.CLASS_DEFINED.getAccessor(iterable.type)
                val definingLoaderAccessor = JdkAttributes.CLASS_DEFINING_CLASSLOADER_STRING.getAccessor(iterable.type)
                val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(iterable.type)
                if (definedClassAccessor != null && definingLoaderAccessor != null && stacktraceAccessor != null) {
                    for (item in iterable) {
                        val loadedClass = definedClassAccessor.getMember(item)
                        if (loadedClass != null && loadedClass.fullName != null) {
                            val callTree = getStackTraceNode(stacktraceAccessor, item, emptyCallTree, 0L, 0, true)
                            val threadId = readThreadId(threadAccessor, item)
                            val timestamp = getRelativeTime(timeAccessor, item, 0L) / 1000
                            val definingLoader = definingLoaderAccessor.getMember(item) ?: "null"
                            val classLoader = getOrCreateStats(definingLoader)
                            list.add(
                                ClassDefineEvent(
                                    intern(loadedClass.fullName), callTree, threadId, timestamp, classLoader.id()
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Records start and end times per thread from jdk.ThreadStart and jdk.ThreadEnd. Threads not
     * already known are added only when isIncludedThread is true. Once the channel is done, every
     * thread whose end lies before its start gets its start moved to its end, except the main
     * thread of the main group, which starts at 0.
     */
    internal suspend fun collectThreadLifetimes() {
        val threadAttribute = Attribute.attr("thread", UnitLookup.THREAD)
        val javaThreadAttribute = Attribute.attr("javalangthread", UnitLookup.THREAD)
        for (iterable in eventSource.subscribe("jdk.ThreadStart", "jdk.ThreadEnd")) {
            // Event types without a start time are timed by their end time instead.
            val timeAccessor = getEventTimeAccessor(iterable)
            val threadAccessor = getThreadAccessor(threadAttribute, javaThreadAttribute, iterable)
            if (timeAccessor == null || threadAccessor == null) continue

            val isStart = iterable.type.identifier == "jdk.ThreadStart"
            for (item in iterable) {
                val thread = threadAccessor.getMember(item) ?: continue
                // Known threads are updated even when isIncludedThread is false; the filter only
                // stops new ones from being added.
                var threadData = threadMap[threadKey(thread)]
                if (threadData == null && !thread.isIncludedThread) {
                    continue
                }
                if (threadData == null) {
                    threadData = getOrCreateThread(thread)
                }
                if (isStart) {
                    // A missing start time counts as the recording start, and a missing end time
                    // as -1.
                    threadData.startTime = getRelativeTime(timeAccessor, item, 0L)
                } else {
                    threadData.endTime = getRelativeTime(timeAccessor, item, -1L)
                }
            }
        }
        for (threadData in threadMap.values) {
            // E.g. start 2,000 and end 1,500 gives start 1,500. The main thread in the main group
            // gets 0 instead.
            if (threadData.endTime < threadData.startTime) {
                threadData.startTime = threadData.endTime
                if (threadData.thread.threadName == "main" && threadData.thread.threadGroup?.name == "main") {
                    threadData.startTime = 0L
                }
            }
        }
    }

    /**
     * Keeps jdk.ObjectCount statistics only for the lowest and highest GC id seen, clearing a map
     * whenever a new extreme shows up. For ids 3, 3, 5: both 3 items count into first and last,
     * then 5 clears last and only the third item counts there. One GC gives plain class counts,
     * two or more give a comparison of last against first.
     */
    internal suspend fun collectHeapStatistics() {
        if (!usedSections.contains(JfrSection.ALLOCATION)) return

        var firstGcId = -1L
        var firstGcTime = -1L
        var lastGcId = -1L
        var lastGcTime = -1L
        val firstClassStats = HashMap<IMCType, NodeStats>()
        val lastClassStats = HashMap<IMCType, NodeStats>()
        for (iterable in eventSource.subscribe("jdk.ObjectCount")) {
            val gcIdAccessor = JdkAttributes.GC_ID.getAccessor(iterable.type)
            val timeAccessor = JfrAttributes.START_TIME.getAccessor(iterable.type)
            val classAccessor = JdkAttributes.OBJECT_CLASS.getAccessor(iterable.type)
            val countAccessor = JdkAttributes.COUNT.getAccessor(iterable.type)
            val sizeAccessor = JdkAttributes.HEAP_TOTAL.getAccessor(iterable.type)
            // Event types missing any of the five attributes are skipped.
            if (gcIdAccessor == null || classAccessor == null || countAccessor == null || sizeAccessor == null || timeAccessor == null) continue

            for (item in iterable) {
                // Items without a GC id are ignored.
                val gcId = gcIdAccessor.getMember(item)?.longValue() ?: continue
                if (firstGcId == -1L || firstGcId > gcId) {
                    firstGcId = gcId
                    firstGcTime = getRelativeTime(timeAccessor, item, -1L)
                    firstClassStats.clear()
                }
                if (lastGcId < gcId) {
                    lastGcId = gcId
                    lastGcTime = getRelativeTime(timeAccessor, item, -1L)
                    lastClassStats.clear()
                }
                if (lastGcId == gcId) {
                    addObjectCount(classAccessor, countAccessor, sizeAccessor, item, lastClassStats)
                }
                if (firstGcId == gcId) {
                    addObjectCount(classAccessor, countAccessor, sizeAccessor, item, firstClassStats)
                }
            }
        }
        if (lastGcId > -1L) {
            // Relative times are in nanoseconds, so bookmarks are added when more than one second
            // passes between the last statistics and the recording end.
            var addBookmarks = endTime - startTime - lastGcTime > 1_000_000_000L
            // With a single GC, firstGcId is reset to -1, which selects plain counts instead of a
            // comparison and adds no first-statistics bookmark.
            if (firstGcId == lastGcId) {
                firstGcId = -1L
            } else {
                // With two GCs, bookmarks are also added when the first statistics came more than
                // one second after the start.
                addBookmarks = addBookmarks || firstGcTime > 1_000_000_000L
                if (addBookmarks) {
                    eventList.add(TimelineMarker(BookmarkType.JFR_FIRST_HEAP_STATS, firstGcTime.toTenMillisUnits()))
                }
            }
            if (addBookmarks) {
                eventList.add(TimelineMarker(BookmarkType.JFR_LAST_HEAP_STATS, lastGcTime.toTenMillisUnits()))
            }
            val lastStats = HashSet<NodeStats>()
            addClassStats(lastClassStats, lastStats)
            if (firstGcId == -1L) {
                treeStore.pending = ClassCountData(lastStats, 0)
            } else {
                val firstStats = HashSet<NodeStats>()
                addClassStats(firstClassStats, firstStats)
                treeStore.pending = ClassCountDiffData(lastStats, firstStats, 0)
            }
        }
    }

    /**
     * Builds the allocation call tree and per-class allocation totals when the allocation section
     * is on. When the telemetry section is on, it also sums allocated bytes into time buckets. It
     * returns at once when neither section is requested.
     */
    internal suspend fun collectAllocations() {
        val recordAllocations = usedSections.contains(JfrSection.ALLOCATION)
        val recordTelemetry = usedSections.contains(JfrSection.TELEMETRY)
        if (!recordAllocations && !recordTelemetry) return

        val classStats = HashMap<IMCType, NodeStats>()
        // One slot per whole second of the recording plus one, e.g. 59.5 seconds gives 59 + 1 = 60
        // slots.
        val allocatedBytes = LongArray(TimeUnit.NANOSECONDS.toSeconds(endTime - startTime).toInt() + 1)
        var hasAllocationTelemetry = false
        val allocationTree = AllocationSample(0L, 0.toShort())
        for (iterable in eventSource.subscribe(
            "jdk.ObjectAllocationInNewTLAB", "jdk.ObjectAllocationOutsideTLAB", "jdk.ObjectAllocationSample"
        )) {
            // The time accessor is fetched only for telemetry, so its presence alone decides per
            // item whether bytes go into the buckets.
            val timeAccessor = if (recordTelemetry) JfrAttributes.START_TIME.getAccessor(iterable.type) else null
            val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(iterable.type)
            val classAccessor = JdkAttributes.ALLOCATION_CLASS.getAccessor(iterable.type)
            val sizeAccessor = JdkAttributes.ALLOCATION_SIZE.getAccessor(iterable.type)
                ?: WEIGHT_ACCESSOR.getAccessor(iterable.type)
            val tlabSizeAccessor = JdkAttributes.TLAB_SIZE.getAccessor(iterable.type)
            if (stacktraceAccessor == null || sizeAccessor == null) continue

            for (item in iterable) {
                // The TLAB size is used in place of the allocation size whenever the event type
                // has one.
                val size = if (tlabSizeAccessor != null) getUsedBytes(tlabSizeAccessor, item) else getUsedBytes(sizeAccessor, item)
                if (recordAllocations) {
                    // Adds the size and a count of 1 along the stack path. The deepest node then
                    // also records the size for the allocated type.
                    val node = getStackTraceNode(stacktraceAccessor, item, allocationTree, size, 1, true)
                    val type = classAccessor?.getMember(item)
                    if (type != null) {
                        classStats.getOrPut(type) { NodeStats() }.addObject(size)
                        node.recordAllocation(type, size)
                    }
                }
                if (timeAccessor != null) {
                    hasAllocationTelemetry = true
                    // The bucket index from sampleRecorder is divided by 100 to pick the slot.
                    allocatedBytes[sampleRecorder.getBucketIndex(item, timeAccessor) / 100] += size
                }
            }
        }
        if (hasAllocationTelemetry) {
            sampleRecorder.reportByteValues(allocatedBytes)
        }
        if (recordAllocations) {
            writeAllocationTree(allocationTree, classStats)
        }
    }

    /**
     * Adds the class statistics to treeStore and creates the class and tree temp files, storing
     * both in treeStore before writing. A CallTreeWriter visits the allocation tree and writes to
     * both streams. Both streams are closed by use even when writing fails.
     */
    private fun writeAllocationTree(allocationTree: AllocationSample, classStats: HashMap<IMCType, NodeStats>) {
        addClassStats(classStats, treeStore.nodes)
        val classesFile = File.createTempFile("jpro", ".acd", AgentEnvironment.getTempDir())
        treeStore.mainFile = classesFile
        val treeFile = File.createTempFile("jpro", ".atr", AgentEnvironment.getTempDir())
        treeStore.dataFile = treeFile
        DataOutputStream(treeFile.outputStream().buffered()).use { treeOut ->
            DataOutputStream(classesFile.outputStream().buffered()).use { classesOut ->
                allocationTree.accept(CallTreeWriter(classesOut, this, treeOut) as NodeVisitor<CallTree>)
            }
        }
    }

    /**
     * Registers each type through getOrCreateClassNode, so the statistics carry the same class id
     * as the allocation tree nodes, and copies that id and the display name into them.
     */
    private fun addClassStats(classStats: HashMap<IMCType, NodeStats>, result: HashSet<NodeStats>) {
        for ((type, stats) in classStats) {
            val classInfo = getOrCreateClassNode(type)
            stats.setClassId(classInfo.id)
            stats.setName(classInfo.displayName)
            result.add(stats)
        }
    }

    /**
     * Builds the thread table that maps thread IDs to the written CPU data of each thread.
     */
    private fun buildThreadTable(out: CountingDataOutput): ThreadDataMap<ThreadData2> {
        val result = ThreadDataMap<ThreadData2>()
        for (td in threadMap.values) {
            // Each thread writes its data through the counting stream and returns its table entry.
            // An entry whose thread id is already in the table replaces the earlier one.
            val data = td.write(out, startTime, endTime)
            result.put(data.threadInfo.threadId, data)
        }
        return result
    }

    /**
     * Runs when the monitor section or the CPU section is on. With only CPU, the handler factory
     * gets recordMonitors false. Waits, sleeps and parks are all recorded as the WAITING state.
     */
    internal suspend fun collectMonitorWaits(pagedList: PagedList): Boolean {
        val recordMonitors = usedSections.contains(JfrSection.MONITORS)
        if (!recordMonitors && !hasCpuSection) {
            return false
        }
        return recordThreadStates(
            eventSource.subscribe("jdk.JavaMonitorWait", "jdk.ThreadSleep", "jdk.ThreadPark"),
            ThreadState.WAITING,
            MonitorWaitHandlerFactory(recordMonitors, this, pagedList)::createHandler
        )
    }

    /**
     * Same gate as collectMonitorWaits. Monitor enters are recorded as the BLOCKED state and share
     * the same paged list.
     */
    internal suspend fun collectMonitorEnters(pagedList: PagedList): Boolean {
        val recordMonitors = usedSections.contains(JfrSection.MONITORS)
        if (!recordMonitors && !hasCpuSection) {
            return false
        }
        return recordThreadStates(
            eventSource.subscribe("jdk.JavaMonitorEnter"),
            ThreadState.BLOCKED,
            MonitorEnterHandlerFactory(recordMonitors, this, pagedList)::createHandler
        )
    }

    /**
     * Returns the first instance stored for an equal string. Not synchronised, which is fine here
     * because all callers run on the runBlocking thread.
     */
    internal fun intern(s: String): String {
        return internedStrings.getOrPut(s) { s }
    }

    /**
     * Socket reads and writes are recorded as the NET_IO state. Socket events are kept only when
     * the socket section is requested.
     */
    internal suspend fun collectSocketEvents(list: MutableList<IoEvent>): Boolean {
        val recordSockets = usedSections.contains(JfrSection.SOCKET_PROBE)
        if (!recordSockets && !hasCpuSection) {
            return false
        }
        return recordThreadStates(
            eventSource.subscribe("jdk.SocketRead", "jdk.SocketWrite"),
            ThreadState.NET_IO,
            SocketIoHandlerFactory(recordSockets, this, list)::createHandler
        )
    }

    /**
     * File reads and writes are also recorded as NET_IO. File events are kept only when the file
     * section is requested.
     */
    internal suspend fun collectFileEvents(list: MutableList<IoEvent>): Boolean {
        val recordFiles = usedSections.contains(JfrSection.FILE_PROBE)
        if (!recordFiles && !hasCpuSection) {
            return false
        }
        return recordThreadStates(
            eventSource.subscribe("jdk.FileRead", "jdk.FileWrite"),
            ThreadState.NET_IO,
            FileIoHandlerFactory(recordFiles, this, list)::createHandler
        )
    }

    /**
     * Appends one read or write event, with time and duration divided by 1000.
     */
    internal fun addIoEvent(
        list: MutableList<IoEvent>,
        bytesAccessor: IMemberAccessor<IQuantity, IItem>?,
        item: IItem,
        isRead: Boolean,
        description: String,
        callTree: CallTree?,
        threadData: ThreadData,
        time: Long,
        duration: Long
    ) {
        // A missing accessor or value gives 0 bytes. toInt keeps only the low 32 bits, so counts
        // of 2^31 bytes or more wrap.
        val bytes = (bytesAccessor?.getMember(item)?.longValueIn(UnitLookup.BYTE) ?: 0L).toInt()
        list.add(
            if (isRead) {
                IoReadEvent(description, callTree, threadData.id, time / 1000, duration / 1000, bytes)
            } else {
                IoWriteEvent(description, callTree, threadData.id, time / 1000, duration / 1000, bytes)
            }
        )
    }

    /**
     * Adds the durations of the given events to the thread state trees of their threads.
     * Returns whether any stack traces were recorded.
     */
    internal suspend fun recordThreadStates(
        channel: ReceiveChannel<IItemIterable>,
        state: ThreadState,
        handlerFactory: (IItemIterable) -> (IItem, CallTree?, ThreadData, Long, Long) -> Unit = { { _, _, _, _, _ -> } }
    ): Boolean {
        var hasStackTraces = false
        for (iterable in channel) {
            val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(iterable.type)
            val threadAccessor = JfrAttributes.EVENT_THREAD.getAccessor(iterable.type)
            val durationAccessor = JfrAttributes.DURATION.getAccessor(iterable.type)
            val timeAccessor = JfrAttributes.START_TIME.getAccessor(iterable.type)
            val handler = handlerFactory(iterable)
            if (threadAccessor == null || durationAccessor == null) continue

            for (item in iterable) {
                val duration = getNanosOrDefault(durationAccessor, item)
                if (duration > 0L) {
                    // Resolved per item, so a thread first seen here gets a fresh ThreadData and
                    // id.
                    val threadData = getOrCreateThread(threadAccessor.getMember(item))
                    var callTree: CallTree? = null
                    if (stacktraceAccessor != null) {
                        callTree = getStackTraceNode(
                            stacktraceAccessor, item, threadData.getStateTree(state), duration / 1000, 1, false
                        )
                        hasStackTraces = true
                    }
                    if (timeAccessor != null) {
                        val time = getRelativeTime(timeAccessor, item)
                        threadData.addStateInterval(state, time, duration)
                        handler(item, callTree, threadData, time, duration)
                    }
                }
            }
        }
        return hasStackTraces
    }

    /**
     * Adds 1 along the stack of each execution sample in its thread's CPU tree. It returns true
     * once any sample item exists, even one without a thread.
     */
    internal suspend fun collectExecutionSamples(): Boolean {
        if (!hasCpuSection) {
            return false
        }
        var hasSamples = false
        for (iterable in eventSource.subscribe("jdk.ExecutionSample")) {
            val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(iterable.type)
            val threadAccessor = JfrAttributes.EVENT_THREAD.getAccessor(iterable.type)
            if (stacktraceAccessor == null || threadAccessor == null) continue

            for (item in iterable) {
                hasSamples = true
                val thread = threadAccessor.getMember(item)
                if (thread != null) {
                    val cpuTree = getOrCreateThread(thread).cpuTree
                    getStackTraceNode(stacktraceAccessor, item, cpuTree, 1L, 0, false)
                }
            }
        }
        return hasSamples
    }

    internal fun getOrCreateThread(thread: IMCThread): ThreadData {
        val key = threadKey(thread)
        // Creates the entry on first sight with the next id, so a thread's id is fixed by
        // whichever collector meets it first.
        return threadMap.getOrPut(key) { ThreadData(thread, nextId()) }
    }

    /**
     * Returns Any so boxed Long ids and IMCThread objects can key the same map. Two IMCThread
     * objects without ids count as one thread only if they are equal.
     */
    private fun threadKey(thread: IMCThread): Any = thread.threadId ?: thread

    /**
     * Adds the stack trace of the item below [rootTree] and returns the deepest node.
     */
    fun <T : CallTree> getStackTraceNode(
        stacktraceAccessor: IMemberAccessor<IMCStackTrace, IItem>,
        item: IItem,
        rootTree: T,
        amount: Long,
        cumulated: Int,
        addNodeType: Boolean
    ): T {
        // Adds amount and cumulated to the root, then to a truncated-traces child when the trace
        // is truncated. It then walks the frames from last to first, appending one child per
        // resolved method. E.g. frames [c, b, a] give root→a→b→c and return c. Frames that
        // getFrameMethod skips let the next frame attach to the previous node. A missing or empty
        // trace adds a child with method id 0 only when addNodeType is true.
        var callTree: CallTree = rootTree
        val stackTrace = stacktraceAccessor.getMember(item)
        callTree.addValues(amount, cumulated)
        // The truncated-traces method id goes directly below the root, so truncated stacks sit
        // apart from complete ones.
        if (stackTrace?.truncationState == IMCStackTrace.TruncationState.TRUNCATED) {
            childKey.set(syntheticMethod.methodId, 0)
            callTree = callTree.findOrAppendChild(childKey, CallTree.FACTORY)
            callTree.addValues(amount, cumulated)
        }
        val frames = stackTrace?.frames ?: emptyList()
        if (frames.isEmpty()) {
            if (addNodeType) {
                childKey.set(0L, 0)
                callTree = callTree.findOrAppendChild(childKey, CallTree.FACTORY)
                callTree.addValues(amount, cumulated)
            }
        } else {
            for (i in frames.indices.reversed()) {
                val frameNode = getFrameMethod(frames[i]) ?: continue
                childKey.set(frameNode.methodId, 0)
                callTree = callTree.findOrAppendChild(childKey, CallTree.FACTORY)
                callTree.addValues(amount, cumulated)
            }
        }
        @Suppress("UNCHECKED_CAST")
        return callTree as T
    }

    private fun buildCallGraph(
        methodStats: Collection<CallNode>,
        classStats: Collection<ClassInfo>,
        deobfuscator: ProbeConfig
    ) {
        val cumulationClass = ClassInfo(nextId(), NodeKind.CUMULATION_CLASS, "_zendeno_cumul_class")
        agentCommunication.classRegistry().addClassDesc(cumulationClass)

        val packageMap = HashMap<String, CallNode>()
        resolveNames(
            methodMap.values,
            classMap.values,
            cumulationClass, packageMap, deobfuscator
        )
        resolveNames(methodStats, classStats, cumulationClass, packageMap, EmptyProbeConfig())

        agentCommunication.classRegistry().invalidateView(Long.MAX_VALUE)
    }

    private fun resolveNames(
        methodStats: Collection<CallNode>,
        classStats: Collection<ClassInfo>,
        cumulationClass: ClassInfo,
        packageMap: HashMap<String, CallNode>,
        deobfuscator: ProbeConfig
    ) {
        val methodDescriptions = agentCommunication.methodStore()
        val classDescriptions = agentCommunication.classRegistry()

        for (classInfo in classStats) {
            if (deobfuscator.isEnabled()) {
                val deobfuscated = deobfuscator.deobfuscate(classInfo.name)
                if (deobfuscated !== classInfo.name) {
                    classInfo.setName(intern(deobfuscated))
                }
            }
            classDescriptions.addClassDesc(classInfo)
            val classMethod = CallNode(nextId(), classInfo.name, "()V", cumulationClass)
            methodDescriptions.addMethodDesc(classMethod)
            classDescriptions.putProbeClassDesc(classMethod.methodId, classInfo)
            classInfo.setMethodId(classMethod.methodId)

            // An empty package name is shown as "[default package]".
            val pkgName: String = NameUtil.getPackageName(classInfo.name).let {
                if (it == "") "[default package]" else it
            }
            // The package node is created on the first class of that package. Later classes reuse
            // it and get the same package id.
            val packageNode = packageMap.getOrPut(pkgName) {
                CallNode(nextId(), pkgName, "()V", cumulationClass)
            }
            methodDescriptions.addMethodDesc(packageNode)
            classInfo.setPackageId(packageNode.methodId)
        }

        for (methodDesc in methodStats) {
            val classInfo = methodDesc.classRef
            if (deobfuscator.isEnabled() && classInfo != null) {
                val deobfuscated = deobfuscator.findMethodSignature(
                    classInfo.name, false,
                    methodDesc.methodName, methodDesc.methodSignature
                )
                if (deobfuscated.newDescriptor !== methodDesc.methodSignature) {
                    methodDesc.setMethodSignature(intern(deobfuscated.newDescriptor))
                }
                if (deobfuscated.newName !== methodDesc.methodName) {
                    methodDesc.setMethodName(intern(deobfuscated.newName))
                }
            }
            methodDescriptions.addMethodDesc(methodDesc)
        }
    }

    /**
     * Registers the synthetic and truncated-traces classes and methods.
     * Returns the method that marks truncated stack traces.
     */
    private fun createSyntheticRoot(): CallNode {
        val syntheticClass = ClassInfo(nextId(), NodeKind.SYNTHETIC_NODE, "_zendeno_synthetic")
        agentCommunication.classRegistry().addClassDesc(syntheticClass)
        val syntheticMethod = CallNode(nextId(), "", "()V", syntheticClass)
        agentCommunication.methodStore().addMethodDesc(syntheticMethod)

        val truncatedClass = ClassInfo(nextId(), NodeKind.TRUNCATED_TRACES, "_zendeno_truncated")
        agentCommunication.classRegistry().addClassDesc(truncatedClass)
        val truncatedMethod = CallNode(nextId(), "Truncated traces", "()V", truncatedClass)
        agentCommunication.methodStore().addMethodDesc(truncatedMethod)
        return truncatedMethod
    }

    /**
     * Returns null for frames without a method or declaring type and for lambda classes whose name
     * contains "$$Lambda$". getStackTraceNode skips such frames. Other methods are cached per
     * IMCMethod, so repeated frames reuse one node.
     */
    private fun getFrameMethod(frame: IMCFrame): CallNode? {
        val method = frame.method
        if (method != null && method.type != null) {
            val fullName = method.type.fullName
            if (!fullName.contains("\$\$Lambda\$")) {
                return methodMap.getOrPut(method) {
                    CallNode(
                        nextId(),
                        method.methodName,
                        method.formalDescriptor,
                        getOrCreateClassNode(method.type)
                    )
                }
            }
        }
        return null
    }

    internal fun getOrCreateClassNode(type: IMCType): ClassInfo {
        // Created on first sight with kind NONE and the normalised type name.
        return classMap.getOrPut(type) {
            ClassInfo(nextId(), NodeKind.NONE, ClassInfo.normalizeName(type.fullName))
        }
    }

    /**
     * Post-increment: returns the current value and then raises the counter by one.
     */
    private fun nextId(): Long = idCounter++

    private fun getRelativeTime(
        accessor: IMemberAccessor<IQuantity, IItem>,
        item: IItem,
        defaultValue: Long = -1L
    ): Long {
        val quantity = accessor.getMember(item)
        val time = quantity?.longValueIn(UnitLookup.EPOCH_NS)
        return if (time != null) time - startTime else defaultValue
    }

    private fun getThreadDumpClass(
        classNameToClassDesc: HashMap<String, ClassInfo>,
        deobfuscator: ProbeConfig,
        className: String
    ): ClassInfo {
        return classNameToClassDesc.getOrPut(className) {
            val name = intern(if (deobfuscator.isEnabled()) deobfuscator.deobfuscate(className) else className)
            ClassInfo(nextId(), NodeKind.NONE, name)
        }
    }

    /**
     * Resolves the method of a thread dump frame, deobfuscating class and method names if active.
     */
    private fun resolveThreadDumpMethod(
        deobfuscator: ProbeConfig,
        methodCache: HashMap<ThreadDumpFrame, CallNode>,
        classAndMethodToMethodDesc: HashMap<Pair<Long, String>, CallNode>,
        classNameToClassDesc: HashMap<String, ClassInfo>,
        frame: ThreadDumpFrame
    ): CallNode {
        return if (deobfuscator.isEnabled()) {
            methodCache.getOrPut(frame) {
                val classInfo = getThreadDumpClass(classNameToClassDesc, deobfuscator, frame.className)
                val methodName = deobfuscator.findSourceMethod(
                    frame.className, true, frame.methodName, frame.lineNumber
                )
                classAndMethodToMethodDesc.getOrPut(Pair(classInfo.id, methodName)) {
                    CallNode(nextId(), methodName, "()V", classInfo)
                }
            }
        } else {
            val classInfo = getThreadDumpClass(classNameToClassDesc, deobfuscator, frame.className)
            classAndMethodToMethodDesc.getOrPut(Pair(classInfo.id, frame.methodName)) {
                CallNode(nextId(), frame.methodName, "()V", classInfo)
            }
        }
    }

    private fun getThreadAccessor(
        threadAttribute: ICanonicalAccessorFactory<IMCThread>,
        fallbackAttribute: ICanonicalAccessorFactory<IMCThread>,
        iterable: IItemIterable
    ): IMemberAccessor<IMCThread, IItem>? {
        // The "thread" attribute is tried first, and "javalangthread" only when the event type
        // lacks it.
        return threadAttribute.getAccessor(iterable.type) ?: fallbackAttribute.getAccessor(iterable.type)
    }

    // Uses the start time if the event type has one, otherwise the end time
    private fun getEventTimeAccessor(iterable: IItemIterable): IMemberAccessor<IQuantity, IItem>? {
        // Looks for an accessor key with the identifier "startTime" among the event type's keys.
        val startTimeKey = iterable.type.accessorKeys.keys.firstOrNull { it.identifier == "startTime" }
        return if (startTimeKey != null) {
            JfrAttributes.START_TIME.getAccessor(iterable.type)
        } else {
            JfrAttributes.END_TIME.getAccessor(iterable.type)
        }
    }

    private fun addObjectCount(
        classAccessor: IMemberAccessor<IMCType, IItem>,
        countAccessor: IMemberAccessor<IQuantity, IItem>,
        sizeAccessor: IMemberAccessor<IQuantity, IItem>,
        item: IItem,
        stats: HashMap<IMCType, NodeStats>
    ) {
        // Items without a type are skipped. A missing count counts as 0.
        val type = classAccessor.getMember(item) ?: return
        val count = countAccessor.getMember(item)?.longValue() ?: 0L
        val size = getUsedBytes(sizeAccessor, item)
        // Only entries where both the count and the size are positive are added.
        if (count > 0L && size > 0L) {
            stats.getOrPut(type) { NodeStats() }.addCounts(size, count)
        }
    }

    // Starts one analysis task per result on the unconfined dispatcher, then feeds the
    // already loaded event arrays, or else the chunks one at a time, into the event dispatcher.
    private suspend fun readChunkArrays(
        eventArrays: AtomicReference<Array<EventArray>?>,
        chunkInfos: List<ChunkInfo>,
        randomAccessFile: RandomAccessFile,
        timeRange: AtomicReference<Pair<CounterArray, CounterArray>?>,
        hasExecutionSamples: AtomicReference<Boolean?>,
        hasMonitorWaits: AtomicReference<Boolean?>,
        pagedWaitEvents: PagedList,
        hasMonitorEnter: AtomicReference<Boolean?>,
        cpuAccumulator: ChunkSink,
        hasFileIo: AtomicReference<Boolean?>,
        fileIoEvents: MutableList<IoEvent>,
        hasSocketIo: AtomicReference<Boolean?>,
        socketIoEvents: MutableList<IoEvent>,
        classLoadEvents: MutableList<ClassEvent>,
        classInfoMap: HashMap<String, ClassControlObject>,
        chunkHandles: MutableList<ChunkEntry>,
        probeConfig: ProbeConfig,
        sessionContext: SessionContext,
        threadRootNodes: HashMap<Pair<Long, String>, CallNode>,
        classesByName: HashMap<String, ClassInfo>
    ) {
        // On the unconfined dispatcher, each UNDISPATCHED launch runs its task until the task
        // first suspends, before the dispatching below starts. Preloaded arrays are dispatched at
        // once, or else each chunk is read and dispatched on its own after a cancellation check.
        // closeAll then lets every task finish, and withContext returns only after all of them are
        // done.
        withContext(Dispatchers.Unconfined) {
            launch(start = CoroutineStart.UNDISPATCHED, block = NAClosure1x1(timeRange, this@JfrSnapshotLoader))
            launch(start = CoroutineStart.UNDISPATCHED, block = NAClosure1x6(this@JfrSnapshotLoader))
            launch(start = CoroutineStart.UNDISPATCHED) {
                collectHeapStatistics()
            }
            launch(start = CoroutineStart.UNDISPATCHED) {
                hasExecutionSamples.set(collectExecutionSamples())
            }
            launch(start = CoroutineStart.UNDISPATCHED) {
                hasMonitorWaits.set(collectMonitorWaits(pagedWaitEvents))
            }
            launch(
                start = CoroutineStart.UNDISPATCHED,
                block = NAClosure1x10(hasMonitorEnter, this@JfrSnapshotLoader, pagedWaitEvents)
            )
            launch(start = CoroutineStart.UNDISPATCHED, block = NAClosure1x11(cpuAccumulator, this@JfrSnapshotLoader))
            launch(
                start = CoroutineStart.UNDISPATCHED,
                block = NAClosure1x13(hasFileIo, this@JfrSnapshotLoader, fileIoEvents)
            )
            launch(
                start = CoroutineStart.UNDISPATCHED,
                block = NAClosure1x12(hasSocketIo, this@JfrSnapshotLoader, socketIoEvents)
            )
            launch(
                start = CoroutineStart.UNDISPATCHED,
                block = NAClosure1x2(this@JfrSnapshotLoader, classLoadEvents, classInfoMap)
            )
            launch(start = CoroutineStart.UNDISPATCHED, block = NAClosure1x3(this@JfrSnapshotLoader, chunkHandles))
            launch(start = CoroutineStart.UNDISPATCHED, block = NAClosure1x4(this@JfrSnapshotLoader))
            launch(
                start = CoroutineStart.UNDISPATCHED,
                block = NAClosure1x5(
                    this@JfrSnapshotLoader,
                    probeConfig,
                    sessionContext,
                    threadRootNodes,
                    classesByName
                )
            )

            val arrays = eventArrays.get()
            if (arrays != null) {
                eventSource.dispatch(arrays)
            } else {
                for (chunkIndex in 0 until chunkInfos.size) {
                    checkCancelled()
                    eventSource.dispatch(
                        FlightRecordingLoader.readChunks(
                            Runnable { },
                            FlightRecordingLoader.createChunkSupplier(
                                randomAccessFile,
                                chunkInfos.subList(chunkIndex, chunkIndex + 1)
                            ),
                            true,
                            true
                        ).arrays
                    )
                }
            }
            eventSource.closeAll()
        }
    }

    /**
     * Orders chunks by start instant in epoch nanoseconds. compareValues compares the two longs
     * directly instead of subtracting them, so large values cannot overflow.
     */
    class ChunkStartComparator<T> : Comparator<ChunkInfo> {
        override fun compare(
            o1: ChunkInfo,
            o2: ChunkInfo
        ): Int {
            return compareValues(
                o1.chunkRange.start.longValueIn(UnitLookup.EPOCH_NS),
                o2.chunkRange.start.longValueIn(UnitLookup.EPOCH_NS)
            )
        }
    }

    /**
     * A Runnable whose run does nothing. It is passed to readChunks when all chunks are read at
     * once.
     */
    class NoOpRunnable : Runnable {
        override fun run() {
        }
    }

    /**
     * A second Runnable whose run does nothing. It is passed to readChunks when chunks are read
     * one at a time.
     */
    class NoOpRunnableAlt : Runnable {
        override fun run() {
        }
    }
}
