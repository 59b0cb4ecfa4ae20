/*
 * Turns a flight recording file into the profiler's snapshot data. parseSnapshot decompresses the
 * file if needed and scans it for its overall time range. It then hands the sorted chunks, this
 * builder and a set of result collections to ChunkLoadingTask; the internal process* methods fill
 * the same kinds of collections from events streamed through eventStreamer. Every process* method
 * shares the builder's maps from recording methods, types and threads to MethodInfo, ClassInfo and
 * ThreadData objects, numbered from one counter, and folds stack traces into call trees through
 * addStackTrace. Event times become nanosecond offsets from startTime, so startTime must be set
 * before any event is processed.
 */
package com.zendeno.core.recording

import com.welneria.framework.util.ClassNameUtil
import com.zendeno.agent.AgentEnvironment
import com.zendeno.core.comm.DataSection
import com.zendeno.core.comm.data.HeapComparison
import com.zendeno.core.comm.data.HeapSnapshot
import com.zendeno.core.comm.data.ThreadDumpData
import com.zendeno.core.communication.AbortException
import com.zendeno.core.comm.session.AgentCommunication
import com.zendeno.core.events.Bookmark
import com.zendeno.core.events.BookmarkType
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.model.ClassAllocation
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.heap2.FrameType
import com.zendeno.core.model.ClassLoaderInfo
import com.zendeno.core.model.FrameKey
import com.zendeno.core.model.MethodInfo
import com.zendeno.core.model.MonitorEventType
import com.zendeno.core.model.ThreadDump
import com.zendeno.core.model.ThreadDumpEntry
import com.zendeno.core.model.ThreadDumpThread
import com.zendeno.core.model.ThreadState
import com.zendeno.core.obfuscation.Deobfuscator
import com.zendeno.core.obfuscation.NoOpDeobfuscator
import com.zendeno.core.recording.buffer.MonitorEventList
import com.zendeno.core.recording.events.ClassDefineEvent
import com.zendeno.core.recording.events.ClassEvent
import com.zendeno.core.recording.events.ClassLoadEvent
import com.zendeno.core.recording.events.ClassUnloadEvent
import com.zendeno.core.recording.events.ErrorThrowEvent
import com.zendeno.core.recording.events.ExceptionEvent
import com.zendeno.core.recording.events.ExceptionThrowEvent
import com.zendeno.core.recording.events.IoEvent
import com.zendeno.core.recording.events.IoReadEvent
import com.zendeno.core.recording.events.IoWriteEvent
import com.zendeno.core.recording.events.isClassDefineAvailable
import com.zendeno.core.util.collection.primitive.LongObjectMap

import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.EnumSet
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.runBlocking

import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCMethod
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.io.IOToolkit
import org.openjdk.jmc.common.item.Attribute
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

/**
 * Collects the data of one snapshot. usedSections decides which event kinds the process* methods
 * handle, and agentCommunication receives the class and method tables, monitor data and
 * cancellation state.
 */
class SnapshotBuilder(
    private val agentCommunication: AgentCommunication,
    private val usedSections: EnumSet<DataSection>
) {

    /**
     * One MethodInfo per distinct recording method, filled by getOrCreateFrame and copied into the
     * agent's method table by registerClasses at the end of parseSnapshot.
     */
    private val methodMap = HashMap<IMCMethod, MethodInfo>()
    /**
     * One ClassInfo per recording type, filled by getOrCreateClassInfo; every entry is registered,
     * with its cumulation and package methods, by registerClasses.
     */
    private val classMap = HashMap<IMCType, ClassInfo>()
    /**
     * Keyed by threadKey, so a thread with an id maps by that id and a thread without one maps by
     * its own object.
     */
    private val threadData = HashMap<Any, ThreadData>()
    /** Shared call tree for the stack traces of probe events. */
    private val rootTree: CallTreeNode2 = CallTreeNode2(0L, 0.toShort())

    /**
     * Set by parseSnapshot from the earliest and latest event times before chunk processing
     * starts; getOffsetFromStart subtracts startTime, so offsets taken before that point are
     * measured from 0.
     */
    var startTime: Long = 0
    var endTime: Long = 0

    /**
     * Source of all ids from nextId for classes, methods and threads. Because it starts at 10 and
     * only counts up, 0 never matches a real id, which lets monitor events and addStackTrace use 0
     * for no class, no owner or an empty stack.
     */
    private var counter: Long = 10

    /**
     * Holds the "Truncated traces" method that createSyntheticRoot returns; addStackTrace uses its
     * id as the child key under which truncated stacks are grouped.
     */
    private val syntheticRoot: MethodInfo
    /** Reused key for child lookups in call trees. */
    private val truncatedFrame: FrameKey = FrameKey(0L, 0.toShort())

    /**
     * Supplies the per-type event batches that every process* method reads with streamEvents.
     */
    internal val eventStreamer: ContentElementsHolder = ContentElementsHolder()
    /**
     * Given this builder and the event holder, it provides telemetryData, time slots for
     * allocation events and the stored allocation rates.
     */
    internal val allocationTracker: AllocationTracker = AllocationTracker(agentCommunication, this, eventStreamer)
    /**
     * Receives heap snapshots, allocation files and class allocations; closed in parseSnapshot
     * when parsing fails and otherwise passed on to the CommandDispatcher.
     */
    private val snapshotOutput: SnapshotOutput = SnapshotOutput()
    /**
     * Pool of interned strings used by getOrCreateMember, so repeated class names, messages and
     * paths share one instance.
     */
    private val stringPool = HashMap<String, String>()
    /**
     * Heap statistics bookmarks added by processObjectCounts and handed to telemetry near the end
     * of parseSnapshot.
     */
    private val heapStats = ArrayList<Bookmark>()

    /**
     * Kotlin runs initializers in declaration order, and counter is declared above this block, so
     * the ids taken by createSyntheticRoot are 10 to 13.
     */
    init {
        syntheticRoot = createSyntheticRoot()
    }

    /**
     * Turning on CPU alone still makes the monitor, socket and file methods run, so that their
     * durations reach the thread states and call trees, while their own event lists stay empty.
     */
    private val isCpuEnabled: Boolean
        get() = usedSections.contains(DataSection.CPU)

    fun getAgentCommunication(): AgentCommunication = agentCommunication

    fun getUsedSections(): EnumSet<DataSection> = usedSections

    // --- Core parsing ---

    fun parseSnapshot(file: File, deobfuscator: Deobfuscator): CommandDispatcher {
        // Declared outside the try so the finally block can remove the temporary copy whether
        // parsing succeeds or fails.
        var decompressedFile: File? = null
        try {
            // Sentinels for the running minimum and maximum: any real start time is below
            // MAX_VALUE and any real end time above 0.
            var localStartTime = java.lang.Long.MAX_VALUE
            var localEndTime: Long = 0

            // A compressed recording is first written out uncompressed to a temporary file in the
            // agent's temp directory, and all later reading uses that copy.
            if (IOToolkit.isCompressedFile(file)) {
                decompressedFile = File.createTempFile("jpro", ".jfr", AgentEnvironment.getTempDir())
                IOToolkit.openUncompressedStream(file).use { `is` ->
                    IOToolkit.write(`is`, decompressedFile, false)
                }
            }
            // Cancellation is checked between each expensive phase, so an abort stops parsing with
            // an AbortException instead of finishing.
            checkCancelled()

            // The second size is one and a half times the first: an initial capacity of 1000 gives
            // 1500.
            val monitorEvents = MonitorEventList(initialCapacity(), (initialCapacity() * 1.5).toInt())
            val socketEvents = mutableListOf<IoEvent>()
            val fileEvents = mutableListOf<IoEvent>()
            val classEvents = mutableListOf<ClassEvent>()
            val classLoaders = hashMapOf<String, ClassLoaderInfo>()
            val threadDumpClassNameToClassDesc = hashMapOf<String, ClassInfo>()
            val threadDumpClassAndMethodToMethodDesc = hashMapOf<Pair<Long, String>, MethodInfo>()
            val threadDumps = ThreadDumpData()
            val exceptionEvents = mutableListOf<ExceptionEvent>()
            // These holders, together with the hasX flags that start at false, are passed to
            // ChunkLoadingTask so it can report what it found; after the task they feed the
            // CommandDispatcher.
            val recordingInfo = AtomicReference<Pair<*, *>?>(null)
            val minimumTracker = MinimumTracker()
            val hasCpuSamples = AtomicReference<Boolean?>(false)
            val hasWaitEvents = AtomicReference<Boolean?>(false)
            val hasBlockedEvents = AtomicReference<Boolean?>(false)
            val hasSocketEvents = AtomicReference<Boolean?>(false)
            val hasFileEvents = AtomicReference<Boolean?>(false)

            // From here on every read uses the uncompressed copy if one was made, and the original
            // file otherwise.
            val fileToRead = decompressedFile ?: file

            // The random access file stays open for the chunk scan and the whole of
            // ChunkLoadingTask, and is closed once both finish.
            java.io.RandomAccessFile(fileToRead, "r").use { raf ->
                val sortedChunks = AtomicReference<List<ChunkInfo>?>(null)
                // Chunks are put in start order by ChunkStartComparator, and that sorted list is
                // what ChunkLoadingTask receives.
                val chunkInfo = FlightRecordingLoader.readChunkInfo(FlightRecordingLoader.createChunkSupplier(raf))
                    .sortedWith(ChunkStartComparator())
                sortedChunks.set(chunkInfo)
                // A file with no chunk headers is rejected before any event is read.
                if (chunkInfo.isEmpty()) {
                    throw RuntimeException("Snapshot file is empty")
                }
                // Stays null for large files, so only a small file passes its already loaded
                // events on to ChunkLoadingTask.
                val eventsFromSmallSnapshot = AtomicReference<Array<EventArray>?>(null)
                // A system property that is not a whole number makes Long.parseLong throw
                // NumberFormatException, which aborts parsing.
                val fileLength = fileToRead.length()
                val threshold = java.lang.Long.parseLong(
                    System.getProperty("zendeno.jfrSmallThreshold", Integer.toString(50000000))
                )

                // Files below the threshold, 50,000,000 bytes by default and changeable through
                // the zendeno.jfrSmallThreshold system property, are read in one pass and kept
                // in memory for ChunkLoadingTask; larger files are only scanned here for their
                // time range, one chunk at a time.
                if (fileLength < threshold) {
                    // Small file — read all at once
                    val allContent = FlightRecordingLoader.readChunks(
                        NoOpRunnableA(),
                        FlightRecordingLoader.createChunkSupplier(raf, chunkInfo),
                        true,
                        true
                    )
                    eventsFromSmallSnapshot.set(allContent)
                    val timeRange = getTimeRange(allContent)
                    localStartTime = timeRange.first
                    localEndTime = timeRange.second
                } else {
                    // Large file — process chunk by chunk
                    for (i in chunkInfo.indices) {
                        // Each pass reads a one-chunk sub-list and merges its range into the
                        // running minimum and maximum. For example, chunks spanning 5 to 9 and 2
                        // to 7 give a start of 2 and an end of 9.
                        val content = FlightRecordingLoader.readChunks(
                            NoOpRunnableB(),
                            FlightRecordingLoader.createChunkSupplier(raf, chunkInfo.subList(i, i + 1)),
                            true,
                            true
                        )
                        val timeRange = getTimeRange(content)
                        if (timeRange.first < localStartTime) localStartTime = timeRange.first
                        if (timeRange.second > localEndTime) localEndTime = timeRange.second
                        checkCancelled()
                    }
                }
                checkCancelled()

                // Both values still at their sentinels means no chunk yielded a time range.
                if (localStartTime == java.lang.Long.MAX_VALUE && localEndTime == 0L) {
                    throw IOException("The snapshot contains no events.")
                }

                // Stored before the task runs, because every process* method measures event times
                // from startTime.
                startTime = localStartTime
                endTime = localEndTime

                // ChunkLoadingTask is the coroutine block, and runBlocking holds the calling
                // thread until it completes.
                runBlocking(
                    block = ChunkLoadingTask(
                        eventsFromSmallSnapshot, sortedChunks, raf, this, fileToRead, recordingInfo,
                        hasCpuSamples, hasWaitEvents, monitorEvents, hasBlockedEvents, minimumTracker,
                        hasSocketEvents, socketEvents, hasFileEvents, fileEvents, classEvents, classLoaders,
                        exceptionEvents, deobfuscator, threadDumps, threadDumpClassAndMethodToMethodDesc,
                        threadDumpClassNameToClassDesc
                    )
                )
            }

            // The end time is divided by 1000 before it is stored in the monitor data.
            agentCommunication.monitorData.also { monitorData ->
                monitorData.setEvents(monitorEvents, monitorEvents.totalCount)
                monitorData.setEndTime(endTime / 1000)
                // A minimum left at Long.MAX_VALUE means none was recorded and is stored as 0;
                // other values are cut to Int.
                monitorData.setFirstMinimum(
                    (if (minimumTracker.firstMinimum == Long.MAX_VALUE) 0L else minimumTracker.firstMinimum).toInt()
                )
                monitorData.setSecondMinimum(
                    (if (minimumTracker.secondMinimum == Long.MAX_VALUE) 0L else minimumTracker.secondMinimum).toInt()
                )
            }
            // Runs after all events are loaded, so every class and method created during
            // processing is registered. The entries collected from thread dumps are registered
            // without translation.
            registerClasses(
                threadDumpClassAndMethodToMethodDesc.values,
                threadDumpClassNameToClassDesc.values,
                deobfuscator
            )
            // The bookmarks from processObjectCounts are attached to the telemetry here, after all
            // chunks have been processed.
            val telemetryData = allocationTracker.telemetryData
            telemetryData.setBookmarks(heapStats.toTypedArray())
            // Thread snapshots go to a temporary .cpu file. use closes the output even when
            // writing fails, and the returned map goes to the dispatcher.
            val threadFile = File.createTempFile("jpro", ".cpu", AgentEnvironment.getTempDir())
            val threads = ThreadOutput(threadFile.outputStream().buffered()).use { output ->
                writeThreadData(output)
            }
            // The boolean is true when any of the five event kinds reported a sample or stack
            // trace.
            return CommandDispatcher(
                agentCommunication,
                hasCpuSamples.get() == true || hasWaitEvents.get() == true || hasBlockedEvents.get() == true ||
                    hasSocketEvents.get() == true || hasFileEvents.get() == true,
                threads,
                threadFile,
                snapshotOutput,
                allocationTracker.telemetryData,
                threadDumps,
                socketEvents,
                fileEvents,
                classEvents,
                ArrayList(classLoaders.values),
                exceptionEvents,
                recordingInfo.get(),
                startTime,
                endTime,
                minimumTracker
            )
        } catch (e: Throwable) {
            // Only the failure path closes the output here; on success it belongs to the returned
            // dispatcher.
            snapshotOutput.close()
            throw e
        } finally {
            // If the temporary copy cannot be deleted now but still exists, it is scheduled for
            // deletion when the JVM exits.
            decompressedFile?.let { tmp ->
                if (!tmp.delete() && tmp.isFile) {
                    tmp.deleteOnExit()
                }
            }
        }
    }

    /**
     * Throws AbortException whenever agentCommunication.isReady is true, which ends any loop that
     * calls it.
     */
    internal fun checkCancelled() {
        if (agentCommunication.isReady) {
            throw AbortException()
        }
    }

    /**
     * Turns each jdk.ThreadDump event's text into a ThreadDump of per-thread entries with frame
     * keys and states, and appends it to threadDumps. Classes and methods found in the dump text
     * go into the two maps passed in, which parseSnapshot later registers.
     */
    internal suspend fun processThreadDumps(
        deobfuscator: Deobfuscator,
        threadDumps: ThreadDumpData,
        threadDumpClassAndMethodToMethodDesc: HashMap<Pair<Long, String>, MethodInfo>,
        threadDumpClassNameToClassDesc: HashMap<String, ClassInfo>
    ) {
        // Name cache shared by all frame lookups in this call, so a repeated name is resolved
        // once.
        val nameCache = hashMapOf<String, String>()
        // Threads that carry an id keep the same ThreadDumpThread across all dumps; a thread
        // without an id gets a new one in every dump.
        val threadsById = hashMapOf<Long, ThreadDumpThread>()
        val classInfoLookup = ClassInfoLookup(this, threadDumpClassNameToClassDesc, deobfuscator)
        val frameNodeLookup = FrameNodeLookup(
            this, deobfuscator, nameCache, classInfoLookup, threadDumpClassAndMethodToMethodDesc
        )
        // Event types lacking a start time or a result field are skipped whole.
        for (itemIterable in eventStreamer.streamEvents("jdk.ThreadDump")) {
            val startTimeAccessor = JfrAttributes.START_TIME.getAccessor(itemIterable.type)
            val resultAccessor = JdkAttributes.THREAD_DUMP_RESULT.getAccessor(itemIterable.type)
            if (resultAccessor != null && startTimeAccessor != null) {
                for (item in itemIterable) {
                    // Offset from startTime divided by 1000; a missing start time gives 0.
                    val time = getOffsetFromStart(startTimeAccessor, item, 0L) / 1000
                    val result = resultAccessor.getMember(item)
                    if (result != null) {
                        val parsedThreads = parseThreadDump(result)
                        if (parsedThreads.isNotEmpty()) {
                            val entries = mutableListOf<ThreadDumpEntry>()
                            for (parsedThread in parsedThreads) {
                                val threadId = parsedThread.threadId
                                val thread = if (threadId == null) {
                                    ThreadDumpThread(nextId(), parsedThread.name, "")
                                } else {
                                    threadsById.getOrPut(threadId) { ThreadDumpThread(nextId(), parsedThread.name, "") }
                                }
                                val frames = ArrayList<FrameKey>()
                                for (frame in parsedThread.frames) {
                                    val method = frameNodeLookup(frame)
                                    // The line number is cut to a Short, so a line number of 70000
                                    // is stored as 4464.
                                    frames.add(FrameKey(method.id, frame.lineNumber.toShort()))
                                }
                                // Matching uses substrings in this order: any state containing
                                // WAIT or SLEEP is WAITING, so TIMED_WAITING is WAITING; then
                                // BLOCK gives BLOCKED; every other state, such as NEW, counts as
                                // RUNNABLE.
                                val state = if (!parsedThread.state.contains("WAIT") && !parsedThread.state.contains("SLEEP")) {
                                    if (parsedThread.state.contains("BLOCK")) ThreadState.BLOCKED else ThreadState.RUNNABLE
                                } else {
                                    ThreadState.WAITING
                                }
                                entries.add(ThreadDumpEntry(thread, state, frames))
                            }
                            threadDumps.dumps.add(ThreadDump(time, entries))
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 for a missing thread or one without a thread group. Otherwise it returns that
     * thread's ThreadData id and creates the ThreadData if it is new.
     */
    private fun getThreadId(threadAccessor: IMemberAccessor<IMCThread, IItem>, item: IItem): Long {
        return threadAccessor.getMember(item)?.let { thread ->
            if (thread.threadGroup == null) 0L else getThreadData(thread).id
        } ?: 0L
    }

    /**
     * Records one event per thrown Throwable with its interned class name, message, thread, time
     * and a node of the shared rootTree for its stack.
     */
    internal suspend fun processExceptions(exceptionEvents: MutableList<ExceptionEvent>) {
        if (!usedSections.contains(DataSection.EXCEPTIONS_PROBE)) {
            return
        }
        for (itemIterable in eventStreamer.streamEvents("jdk.JavaErrorThrow", "jdk.JavaExceptionThrow")) {
            // Both event types arrive through one stream, so the type identifier decides between
            // error and exception events.
            val isError = itemIterable.type.identifier == "jdk.JavaErrorThrow"
            val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(itemIterable.type)
            val threadAccessor = JfrAttributes.EVENT_THREAD.getAccessor(itemIterable.type)
            val startTimeAccessor = JfrAttributes.START_TIME.getAccessor(itemIterable.type)
            val classNameAccessor = JdkAttributes.EXCEPTION_THROWNCLASS_NAME.getAccessor(itemIterable.type)
            val messageAccessor = JdkAttributes.EXCEPTION_MESSAGE.getAccessor(itemIterable.type)
            // An event type missing any of the five fields is skipped entirely, and items without
            // a class name are dropped.
            if (classNameAccessor != null && messageAccessor != null && threadAccessor != null &&
                stacktraceAccessor != null && startTimeAccessor != null
            ) {
                for (item in itemIterable) {
                    val className = classNameAccessor.getMember(item)
                    if (className != null) {
                        // The trace goes into the shared tree with a value of 0 and a count of 0.
                        // The returned node is the deepest frame, or a child keyed 0 when the
                        // stack is empty.
                        val callTree = addStackTrace(stacktraceAccessor, item, rootTree, 0L, 0, true)
                        val threadId = getThreadId(threadAccessor, item)
                        val time = getOffsetFromStart(startTimeAccessor, item, 0L) / 1000
                        // A missing message becomes an empty string, so events always carry a
                        // non-null message.
                        val message = getOrCreateMember(messageAccessor.getMember(item) ?: "")
                        exceptionEvents.add(
                            if (isError) {
                                ErrorThrowEvent(getOrCreateMember(className), callTree, threadId, time, message)
                            } else {
                                ExceptionThrowEvent(getOrCreateMember(className), callTree, threadId, time, message)
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds class load, unload and define events and groups load and unload events under
     * per-loader ClassLoaderInfo entries keyed by the loader's string form.
     */
    internal suspend fun processClassEvents(
        classEvents: MutableList<ClassEvent>,
        classLoaders: HashMap<String, ClassLoaderInfo>
    ) {
        if (!usedSections.contains(DataSection.CLASS_PROBE)) {
            return
        }
        // Loader ids handed out by the lookup start at 1 and are shared by all three event types.
        val nextClassLoaderId = AtomicReference<Int?>(1)
        val classLoaderLookup = MemberNameLookup(classLoaders, nextClassLoaderId)
        // jdk.ClassDefine is only requested when isClassDefineAvailable says so.
        val eventTypes = listOf("jdk.ClassLoad", "jdk.ClassUnload") +
            (if (isClassDefineAvailable()) listOf("jdk.ClassDefine") else emptyList())
        for (itemIterable in eventStreamer.streamEvents(*eventTypes.toTypedArray())) {
            val threadAccessor = JfrAttributes.EVENT_THREAD.getAccessor(itemIterable.type)
            val startTimeAccessor = JfrAttributes.START_TIME.getAccessor(itemIterable.type)
            // Without a thread or a start time none of the three event kinds can be placed, so the
            // whole type is skipped.
            if (threadAccessor == null || startTimeAccessor == null) {
                continue
            }
            if (itemIterable.type.identifier == "jdk.ClassLoad") {
                val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(itemIterable.type)
                val durationAccessor = JfrAttributes.DURATION.getAccessor(itemIterable.type)
                val loadedClassAccessor = JdkAttributes.CLASS_LOADED.getAccessor(itemIterable.type)
                val definingLoaderAccessor = JdkAttributes.CLASS_DEFINING_CLASSLOADER_STRING.getAccessor(itemIterable.type)
                val initiatingLoaderAccessor = JdkAttributes.CLASS_INITIATING_CLASSLOADER_STRING.getAccessor(itemIterable.type)
                // The initiating loader is optional, but a load event type without a loaded class,
                // defining loader or stack trace is skipped.
                if (loadedClassAccessor != null && definingLoaderAccessor != null && stacktraceAccessor != null) {
                    for (item in itemIterable) {
                        val loadedClass = loadedClassAccessor.getMember(item)
                        if (loadedClass != null && loadedClass.fullName != null) {
                            val callTree = addStackTrace(stacktraceAccessor, item, rootTree, 0L, 0, true)
                            val threadId = getThreadId(threadAccessor, item)
                            val time = getOffsetFromStart(startTimeAccessor, item, 0L) / 1000
                            val duration = getNanos(durationAccessor, item) / 1000
                            // A missing defining loader is keyed as the string "null", so all such
                            // classes share one ClassLoaderInfo.
                            val definingLoader = definingLoaderAccessor.getMember(item) ?: "null"
                            val classLoader = classLoaderLookup(definingLoader)
                            val initiatingLoader = initiatingLoaderAccessor?.getMember(item) ?: ""
                            // Kept only when it differs from the defining loader: with both equal
                            // to the same loader string the event stores an empty string.
                            val otherLoader = if (initiatingLoader != definingLoader) initiatingLoader else ""
                            classEvents.add(
                                ClassLoadEvent(
                                    getOrCreateMember(loadedClass.fullName), callTree, threadId, time, duration,
                                    classLoader.id, getOrCreateMember(otherLoader)
                                ).also { classLoader.addEvent(it) }
                            )
                        }
                    }
                }
            } else if (itemIterable.type.identifier == "jdk.ClassUnload") {
                val unloadedClassAccessor = JdkAttributes.CLASS_UNLOADED.getAccessor(itemIterable.type)
                val definingLoaderAccessor = JdkAttributes.CLASS_DEFINING_CLASSLOADER_STRING.getAccessor(itemIterable.type)
                if (unloadedClassAccessor != null && definingLoaderAccessor != null) {
                    for (item in itemIterable) {
                        val unloadedClass = unloadedClassAccessor.getMember(item)
                        if (unloadedClass != null && unloadedClass.fullName != null) {
                            val threadId = getThreadId(threadAccessor, item)
                            val time = getOffsetFromStart(startTimeAccessor, item, 0L) / 1000
                            val definingLoader = definingLoaderAccessor.getMember(item) ?: "null"
                            val classLoader = classLoaderLookup(definingLoader)
                            classEvents.add(
                                ClassUnloadEvent(
                                    getOrCreateMember(unloadedClass.fullName), null, threadId, time, classLoader.id
                                ).also { classLoader.addEvent(it) }
                            )
                        }
                    }
                }
            } else {
                val definedClassAccessor = JdkAttributes.CLASS_DEFINED.getAccessor(itemIterable.type)
                val definingLoaderAccessor = JdkAttributes.CLASS_DEFINING_CLASSLOADER_STRING.getAccessor(itemIterable.type)
                val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(itemIterable.type)
                if (definedClassAccessor != null && definingLoaderAccessor != null && stacktraceAccessor != null) {
                    for (item in itemIterable) {
                        val definedClass = definedClassAccessor.getMember(item)
                        if (definedClass != null && definedClass.fullName != null) {
                            val callTree = addStackTrace(stacktraceAccessor, item, rootTree, 0L, 0, true)
                            val threadId = getThreadId(threadAccessor, item)
                            val time = getOffsetFromStart(startTimeAccessor, item, 0L) / 1000
                            val definingLoader = definingLoaderAccessor.getMember(item) ?: "null"
                            val classLoader = classLoaderLookup(definingLoader)
                            classEvents.add(
                                ClassDefineEvent(
                                    getOrCreateMember(definedClass.fullName), callTree, threadId, time, classLoader.id
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets start and end offsets on ThreadData from jdk.ThreadStart and jdk.ThreadEnd events, then
     * moves a thread's start back to its first event when that came earlier.
     */
    internal suspend fun processThreadLifecycle() {
        val threadAttribute = Attribute.attr("thread", UnitLookup.THREAD)
        val javaLangThreadAttribute = Attribute.attr("javalangthread", UnitLookup.THREAD)
        // Built from both the "thread" and "javalangthread" attributes, so either form of thread
        // field can be read.
        val threadAccessorFinder = AccessorFinder(threadAttribute, javaLangThreadAttribute)
        val timeAccessorFinder = { itemIterable: IItemIterable ->
            JfrAttributes.START_TIME.getAccessor(itemIterable.type)
        }
        for (itemIterable in eventStreamer.streamEvents("jdk.ThreadStart", "jdk.ThreadEnd")) {
            val timeAccessor = timeAccessorFinder(itemIterable)
            val threadAccessor = threadAccessorFinder(itemIterable)
            if (timeAccessor == null || threadAccessor == null) {
                continue
            }
            if (itemIterable.type.identifier == "jdk.ThreadStart") {
                for (item in itemIterable) {
                    val thread = threadAccessor.getMember(item) ?: continue
                    // A thread already known from other events is always updated; an unknown
                    // thread gets ThreadData only when shouldTrackThread accepts it.
                    var data = threadData[threadKey(thread)]
                    if (data == null && !shouldTrackThread(thread)) {
                        continue
                    }
                    if (data == null) {
                        data = getThreadData(thread)
                    }
                    // A start event without a time gives an offset of 0, while an end event
                    // without a time gives -1 below.
                    data.startTime = getOffsetFromStart(timeAccessor, item, 0L)
                }
            } else {
                for (item in itemIterable) {
                    val thread = threadAccessor.getMember(item) ?: continue
                    var data = threadData[threadKey(thread)]
                    if (data == null && !shouldTrackThread(thread)) {
                        continue
                    }
                    if (data == null) {
                        data = getThreadData(thread)
                    }
                    data.endTime = getOffsetFromStart(timeAccessor, item, -1L)
                }
            }
        }
        // This pass runs after both event types, so every thread's first event time is compared
        // with its final start time.
        for (data in threadData.values) {
            if (data.firstEventTime < data.startTime) {
                data.startTime = data.firstEventTime
                // The thread named main in the group named main is treated as started at the
                // beginning of the recording.
                if (data.thread.threadName == "main" && data.thread.threadGroup?.name == "main") {
                    data.startTime = 0L
                }
            }
        }
    }

    /**
     * Compares class counts from the first and last garbage collections in the jdk.ObjectCount
     * events. One GC gives a plain HeapSnapshot, more give a HeapComparison, and bookmarks are
     * added when either GC lies more than a second from the recording's edges.
     */
    internal suspend fun processObjectCounts() {
        if (!usedSections.contains(DataSection.ALLOCATION)) {
            return
        }
        // -1 marks that no GC id has been seen yet.
        var firstGcId = -1L
        var firstGcTime = -1L
        var lastGcId = -1L
        var lastGcTime = -1L
        val firstCounts = HashMap<IMCType, ClassAllocation>()
        val lastCounts = HashMap<IMCType, ClassAllocation>()
        for (itemIterable in eventStreamer.streamEvents("jdk.ObjectCount")) {
            val gcIdAccessor = JdkAttributes.GC_ID.getAccessor(itemIterable.type)
            val startTimeAccessor = JfrAttributes.START_TIME.getAccessor(itemIterable.type)
            val objectClassAccessor = JdkAttributes.OBJECT_CLASS.getAccessor(itemIterable.type)
            val countAccessor = JdkAttributes.COUNT.getAccessor(itemIterable.type)
            val heapTotalAccessor = JdkAttributes.HEAP_TOTAL.getAccessor(itemIterable.type)
            if (gcIdAccessor != null && objectClassAccessor != null && countAccessor != null &&
                heapTotalAccessor != null && startTimeAccessor != null
            ) {
                val accumulator = TypeCountAccumulator(objectClassAccessor, countAccessor, heapTotalAccessor)
                for (item in itemIterable) {
                    val gcIdQuantity = gcIdAccessor.getMember(item) ?: continue
                    val gcId = gcIdQuantity.longValue()
                    // Tracks the smallest and largest GC ids, clearing the matching map when a new
                    // one is found. For ids arriving as 5, 3, 7: 5 fills both maps, 3 resets and
                    // fills firstCounts, and 7 resets and fills lastCounts.
                    if (firstGcId == -1L || firstGcId > gcId) {
                        firstGcId = gcId
                        firstGcTime = getOffsetFromStart(startTimeAccessor, item, -1L)
                        firstCounts.clear()
                    }
                    if (lastGcId < gcId) {
                        lastGcId = gcId
                        lastGcTime = getOffsetFromStart(startTimeAccessor, item, -1L)
                        lastCounts.clear()
                    }
                    if (lastGcId == gcId) {
                        accumulator(item, lastCounts)
                    }
                    if (firstGcId == gcId) {
                        accumulator(item, firstCounts)
                    }
                }
            }
        }
        if (lastGcId > -1L) {
            // Offsets are in nanoseconds, so 1000000000 is one second; a bookmark is wanted when
            // the last GC ended more than a second before the recording did.
            var addBookmarks = endTime - startTime - lastGcTime > 1000000000L
            // With only one GC there is nothing to compare, and resetting firstGcId selects the
            // single snapshot below.
            if (firstGcId == lastGcId) {
                firstGcId = -1L
            } else {
                // With two GCs, a first GC more than a second after the start also enables both
                // bookmarks.
                addBookmarks = addBookmarks || firstGcTime > 1000000000L
                if (addBookmarks) {
                    heapStats.add(Bookmark(BookmarkType.JFR_FIRST_HEAP_STATS, toBookmarkTime(firstGcTime)))
                }
            }
            if (addBookmarks) {
                heapStats.add(Bookmark(BookmarkType.JFR_LAST_HEAP_STATS, toBookmarkTime(lastGcTime)))
            }
            // The ClassAllocation objects themselves receive their class id and name and are then
            // placed in the set.
            val lastAllocations = HashSet<ClassAllocation>()
            resolveClassAllocations(lastCounts, lastAllocations)
            if (firstGcId == -1L) {
                snapshotOutput.setHeapSnapshot(HeapSnapshot(lastAllocations, 0))
            } else {
                val firstAllocations = HashSet<ClassAllocation>()
                resolveClassAllocations(firstCounts, firstAllocations)
                snapshotOutput.setHeapSnapshot(HeapComparison(lastAllocations, firstAllocations, 0))
            }
        }
    }

    /**
     * Builds a size-weighted allocation call tree with per-type totals when ALLOCATION is on, and
     * per-second allocated byte totals for telemetry when TELEMETRY is on.
     */
    internal suspend fun processAllocations() {
        val allocationEnabled = usedSections.contains(DataSection.ALLOCATION)
        val telemetryEnabled = usedSections.contains(DataSection.TELEMETRY)
        if (!allocationEnabled && !telemetryEnabled) {
            return
        }
        val typeAllocations = HashMap<IMCType, ClassAllocation>()
        // One slot per whole second of the recording plus one: a 2.5 second range gives 3 slots.
        val allocatedBytes = LongArray(TimeUnit.NANOSECONDS.toSeconds(endTime - startTime).toInt() + 1)
        var hasTelemetry = false
        val allocationTree = AllocationCallTree(0L, 0.toShort())
        for (itemIterable in eventStreamer.streamEvents(
            "jdk.ObjectAllocationInNewTLAB",
            "jdk.ObjectAllocationOutsideTLAB",
            "jdk.ObjectAllocationSample"
        )) {
            val startTimeAccessor = if (telemetryEnabled) JfrAttributes.START_TIME.getAccessor(itemIterable.type) else null
            val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(itemIterable.type)
            val classAccessor = JdkAttributes.ALLOCATION_CLASS.getAccessor(itemIterable.type)
            // Event types without an allocation size fall back to the allocation weight attribute.
            val sizeAccessor = JdkAttributes.ALLOCATION_SIZE.getAccessor(itemIterable.type)
                ?: allocationWeightAttribute().getAccessor(itemIterable.type)
            val tlabSizeAccessor = JdkAttributes.TLAB_SIZE.getAccessor(itemIterable.type)
            if (stacktraceAccessor != null && sizeAccessor != null) {
                for (item in itemIterable) {
                    // The TLAB size is used in place of the allocation size for event types that
                    // have one.
                    val size = if (tlabSizeAccessor != null) getLongValue(tlabSizeAccessor, item) else getLongValue(sizeAccessor, item)
                    if (allocationEnabled) {
                        // Each event adds its size and a count of 1 along its stack, and the
                        // deepest node also records the size per allocated type.
                        val callTree = addStackTrace(stacktraceAccessor, item, allocationTree, size, 1, true)
                        val type = classAccessor?.getMember(item)
                        if (type != null) {
                            typeAllocations.getOrPut(type) { ClassAllocation() }.addSize(size)
                            callTree.addAllocation(type, size)
                        }
                    }
                    if (startTimeAccessor != null) {
                        hasTelemetry = true
                        // The slot from getTimeSlot is divided by 100 to pick the entry of
                        // allocatedBytes.
                        allocatedBytes[allocationTracker.getTimeSlot(item, startTimeAccessor) / 100] += size
                    }
                }
            }
        }
        // Rates are only set when at least one event had a start time read.
        if (hasTelemetry) {
            allocationTracker.setAllocationRates(allocatedBytes)
        }
        if (allocationEnabled) {
            // The files are written only when allocation data was collected; telemetry alone needs
            // no files.
            writeOutputFiles(allocationTree, typeAllocations)
        }
    }

    /**
     * Fills snapshotOutput's class allocations, then writes the allocation tree and its class
     * table into two new temporary files registered with snapshotOutput before writing starts.
     */
    private fun writeOutputFiles(
        allocationTree: AllocationCallTree,
        typeFile: HashMap<IMCType, ClassAllocation>
    ) {
        resolveClassAllocations(typeFile, snapshotOutput.classAllocations)
        val classTableFile = File.createTempFile("jpro", ".acd", AgentEnvironment.getTempDir())
        snapshotOutput.setClassesFile(classTableFile)
        val treeFile = File.createTempFile("jpro", ".atr", AgentEnvironment.getTempDir())
        snapshotOutput.setTreeFile(treeFile)
        // Both streams are buffered and closed by use, the class table stream first, even when the
        // traversal throws.
        DataOutputStream(java.io.BufferedOutputStream(java.io.FileOutputStream(treeFile), 8192)).use { treeDos ->
            DataOutputStream(java.io.BufferedOutputStream(java.io.FileOutputStream(classTableFile), 8192)).use { tableDos ->
                allocationTree.traverse(TreeExportVisitor(tableDos, treeDos, this, classTableFile, allocationTree))
            }
        }
    }

    /**
     * Sets each allocation's class id and display name from getOrCreateClassInfo, which may create
     * new ClassInfo entries, and adds the allocation to the target set.
     */
    private fun resolveClassAllocations(
        typeAllocations: HashMap<IMCType, ClassAllocation>,
        target: HashSet<ClassAllocation>
    ) {
        for ((type, allocation) in typeAllocations) {
            val classInfo = getOrCreateClassInfo(type)
            allocation.setClassId(classInfo.id)
            allocation.setClassName(classInfo.displayName)
            target.add(allocation)
        }
    }

    /**
     * Each ThreadData writes itself into the shared output with the recording's time range, and
     * the resulting snapshots are keyed by their thread id.
     */
    private fun writeThreadData(output: ThreadOutput): LongObjectMap<ThreadSnapshot> {
        val threads = LongObjectMap<ThreadSnapshot>()
        for (data in threadData.values) {
            val snapshot = data.write(output, startTime, endTime)
            threads.put(snapshot.thread.threadId, snapshot)
        }
        return threads
    }

    /**
     * Adds monitor wait, sleep and park durations as WAITING time. Monitor events are recorded
     * only when MONITORS is on and the type has an address and class field; sleep events only add
     * time.
     */
    internal suspend fun processMonitorWaits(monitorEvents: MonitorEventList): Boolean {
        val monitorsEnabled = usedSections.contains(DataSection.MONITORS)
        if (!monitorsEnabled && !isCpuEnabled) {
            return false
        }
        return processDurationEvents(
            eventStreamer.streamEvents("jdk.JavaMonitorWait", "jdk.ThreadSleep", "jdk.ThreadPark"),
            ThreadState.WAITING
        ) { itemIterable ->
            if (monitorsEnabled) {
                val type = itemIterable.type
                if (type.identifier == "jdk.JavaMonitorWait" || type.identifier == "jdk.ThreadPark") {
                    val addressAccessor = JdkAttributes.MONITOR_ADDRESS.getAccessor(type)
                    val isPark = type.identifier == "jdk.ThreadPark"
                    // Park events name their object class "parkedClass" and monitor waits
                    // "monitorClass".
                    val classAccessor = Attribute.attr(if (isPark) "parkedClass" else "monitorClass", UnitLookup.CLASS)
                        .getAccessor(type)
                    val eventType = if (isPark) MonitorEventType.PARKED else MonitorEventType.WAITING
                    if (addressAccessor != null && classAccessor != null) {
                        return@processDurationEvents { item, callTree, threadData, eventStart, duration ->
                            val address = getAddress(addressAccessor, item)
                            val monitorClass = classAccessor.getMember(item)
                            val classId = if (monitorClass == null) 0L else getOrCreateClassInfo(monitorClass).id
                            monitorEvents.addEvent(
                                MonitorEvent(
                                    eventType, eventStart / 1000, address, classId, duration / 1000,
                                    threadData.id, 0L, callTree
                                )
                            )
                        }
                    }
                }
            }
            // Fallback handler for types that record no monitor event, so durations are still
            // added to thread states.
            return@processDurationEvents { _, _, _, _, _ -> }
        }
    }

    /**
     * Adds monitor enter durations as BLOCKED time and, when MONITORS is on, records a BLOCKED
     * monitor event naming the previous owner thread.
     */
    internal suspend fun processMonitorBlocks(monitorEvents: MonitorEventList): Boolean {
        val monitorsEnabled = usedSections.contains(DataSection.MONITORS)
        if (!monitorsEnabled && !isCpuEnabled) {
            return false
        }
        return processDurationEvents(
            eventStreamer.streamEvents("jdk.JavaMonitorEnter"),
            ThreadState.BLOCKED
        ) { itemIterable ->
            if (monitorsEnabled) {
                val type = itemIterable.type
                val addressAccessor = JdkAttributes.MONITOR_ADDRESS.getAccessor(type)
                val classAccessor = JdkAttributes.MONITOR_CLASS.getAccessor(type)
                val previousOwnerAccessor = JdkAttributes.MONITOR_PREVIOUS_OWNER.getAccessor(type)
                if (addressAccessor != null && classAccessor != null && previousOwnerAccessor != null) {
                    return@processDurationEvents { item, callTree, threadData, eventStart, duration ->
                        val address = getAddress(addressAccessor, item)
                        val monitorClass = classAccessor.getMember(item)
                        val classId = if (monitorClass == null) 0L else getOrCreateClassInfo(monitorClass).id
                        val previousOwner = previousOwnerAccessor.getMember(item)
                        // A previous owner not seen before gets a new ThreadData here; an absent
                        // owner is stored as 0.
                        val ownerId = if (previousOwner == null) 0L else getThreadData(previousOwner).id
                        monitorEvents.addEvent(
                            MonitorEvent(
                                MonitorEventType.BLOCKED, eventStart / 1000, address, classId, duration / 1000,
                                threadData.id, ownerId, callTree
                            )
                        )
                    }
                }
            }
            return@processDurationEvents { _, _, _, _, _ -> }
        }
    }

    /**
     * Returns the first pooled instance equal to the given string, adding the string itself when
     * none exists, so later equal strings share one object.
     */
    internal fun getOrCreateMember(string: String): String {
        val existing = stringPool[string]
        if (existing == null) {
            stringPool[string] = string
            return string
        }
        return existing
    }

    /**
     * Adds socket read and write durations as NET_IO time and, when SOCKET_PROBE is on, records
     * IoEvents described as host or address plus port.
     */
    internal suspend fun processSocketEvents(socketEvents: MutableList<IoEvent>): Boolean {
        val socketEnabled = usedSections.contains(DataSection.SOCKET_PROBE)
        if (!socketEnabled && !isCpuEnabled) {
            return false
        }
        return processDurationEvents(
            eventStreamer.streamEvents("jdk.SocketRead", "jdk.SocketWrite"),
            ThreadState.NET_IO
        ) { itemIterable ->
            if (socketEnabled) {
                val type = itemIterable.type
                val isRead = type.identifier == "jdk.SocketRead"
                val hostAccessor = JdkAttributes.IO_HOST.getAccessor(type)
                val addressAccessor = JdkAttributes.IO_ADDRESS.getAccessor(type)
                val portAccessor = JdkAttributes.IO_PORT.getAccessor(type)
                val bytesAccessor = Attribute.attr(if (isRead) "bytesRead" else "bytesWritten", UnitLookup.MEMORY)
                    .getAccessor(type)
                // A type with neither host nor address gets the no-op handler and only contributes
                // time.
                if (hostAccessor != null || addressAccessor != null) {
                    return@processDurationEvents { item, callTree, threadData, eventStart, duration ->
                        val host = hostAccessor?.getMember(item) ?: ""
                        val address = addressAccessor?.getMember(item) ?: ""
                        // A missing port becomes 0, giving descriptions such as "db:0".
                        val port = portAccessor?.getMember(item)?.longValue()?.toInt() ?: 0
                        // A blank host falls back to the address: host "db" and port 5432 give
                        // "db:5432", while an empty host uses the address string instead.
                        val description = getOrCreateMember("${if (host.isNotBlank()) host else address}:$port")
                        addIoEvent(
                            socketEvents, bytesAccessor, item, isRead, description, callTree, threadData,
                            eventStart, duration
                        )
                    }
                }
            }
            return@processDurationEvents { _, _, _, _, _ -> }
        }
    }

    /**
     * Adds file read and write durations, also as NET_IO time, and records IoEvents keyed by path
     * when FILE_PROBE is on.
     */
    internal suspend fun processFileEvents(fileEvents: MutableList<IoEvent>): Boolean {
        val fileEnabled = usedSections.contains(DataSection.FILE_PROBE)
        if (!fileEnabled && !isCpuEnabled) {
            return false
        }
        return processDurationEvents(
            eventStreamer.streamEvents("jdk.FileRead", "jdk.FileWrite"),
            ThreadState.NET_IO
        ) { itemIterable ->
            if (fileEnabled) {
                val type = itemIterable.type
                val isRead = type.identifier == "jdk.FileRead"
                val pathAccessor = JdkAttributes.IO_PATH.getAccessor(type)
                val bytesAccessor = (if (isRead) JdkAttributes.IO_FILE_BYTES_READ else JdkAttributes.IO_FILE_BYTES_WRITTEN)
                    .getAccessor(type)
                if (pathAccessor != null) {
                    return@processDurationEvents { item, callTree, threadData, eventStart, duration ->
                        val path = getOrCreateMember(pathAccessor.getMember(item) ?: "null")
                        addIoEvent(
                            fileEvents, bytesAccessor, item, isRead, path, callTree, threadData,
                            eventStart, duration
                        )
                    }
                }
            }
            return@processDurationEvents { _, _, _, _, _ -> }
        }
    }

    /**
     * Creates a read or write event with times divided by 1000. The byte count is converted to
     * bytes and cut to Int, and it is 0 when the type has no byte field or the item has no value.
     */
    internal fun addIoEvent(
        ioEvents: MutableList<IoEvent>,
        bytesAccessor: IMemberAccessor<IQuantity, IItem>?,
        item: IItem,
        isRead: Boolean,
        description: String,
        callTree: CallTreeNode2?,
        threadData: ThreadData,
        eventStart: Long,
        duration: Long
    ) {
        val bytes = (bytesAccessor?.getMember(item)?.longValueIn(UnitLookup.BYTE) ?: 0L).toInt()
        ioEvents.add(
            if (isRead) {
                IoReadEvent(description, callTree, threadData.id, eventStart / 1000, duration / 1000, bytes)
            } else {
                IoWriteEvent(description, callTree, threadData.id, eventStart / 1000, duration / 1000, bytes)
            }
        )
    }

    /**
     * Shared loop of the duration-based methods. For each item with a positive duration it adds
     * the stack to the thread's tree for the given state, weighted by the duration in
     * microseconds, adds the state duration, and calls the handler made for the item's type.
     * Returns whether any stack trace was added.
     */
    internal suspend fun processDurationEvents(
        channel: ReceiveChannel<IItemIterable>,
        threadState: ThreadState,
        handlerFactory: (IItemIterable) -> (IItem, CallTreeNode2?, ThreadData, Long, Long) -> Unit =
            { { _, _, _, _, _ -> } }
    ): Boolean {
        var hasStackTraces = false
        for (itemIterable in channel) {
            val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(itemIterable.type)
            val threadAccessor = JfrAttributes.EVENT_THREAD.getAccessor(itemIterable.type)
            val durationAccessor = JfrAttributes.DURATION.getAccessor(itemIterable.type)
            val startTimeAccessor = JfrAttributes.START_TIME.getAccessor(itemIterable.type)
            // The factory runs once per event type, so field lookups happen once and not for each
            // item.
            val handler = handlerFactory(itemIterable)
            // Types without a thread or duration field are skipped; a missing stack trace or start
            // time only drops that part of the work.
            if (threadAccessor != null && durationAccessor != null) {
                for (item in itemIterable) {
                    val duration = getNanos(durationAccessor, item)
                    // Events with zero or negative duration are ignored entirely.
                    if (duration > 0L) {
                        val data = getThreadData(threadAccessor.getMember(item))
                        var callTree: CallTreeNode2? = null
                        if (stacktraceAccessor != null) {
                            callTree = addStackTrace(
                                stacktraceAccessor, item, data.getCallTree(threadState), duration / 1000, 1, false
                            )
                            hasStackTraces = true
                        }
                        // Both the state duration and the handler need the start offset, so
                        // without a start time neither runs.
                        if (startTimeAccessor != null) {
                            val eventStart = getOffsetFromStart(startTimeAccessor, item)
                            data.addStateDuration(threadState, eventStart, duration)
                            handler(item, callTree, data, eventStart, duration)
                        }
                    }
                }
            }
        }
        return hasStackTraces
    }

    /**
     * Adds each execution sample to its thread's CPU tree with a value of 1 and a count of 0.
     * Returns true once any sample item is seen, even one without a thread.
     */
    internal suspend fun processExecutionSamples(): Boolean {
        if (!isCpuEnabled) {
            return false
        }
        var hasSamples = false
        for (itemIterable in eventStreamer.streamEvents("jdk.ExecutionSample")) {
            val stacktraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(itemIterable.type)
            val threadAccessor = JfrAttributes.EVENT_THREAD.getAccessor(itemIterable.type)
            if (stacktraceAccessor != null && threadAccessor != null) {
                for (item in itemIterable) {
                    hasSamples = true
                    val thread = threadAccessor.getMember(item)
                    if (thread != null) {
                        val cpuTree = getThreadData(thread).cpuTree
                        addStackTrace(stacktraceAccessor, item, cpuTree, 1L, 0, false)
                    }
                }
            }
        }
        return hasSamples
    }

    /**
     * Post-increment: returns the current value and then advances, so the first call returns 10.
     */
    internal fun nextId(): Long {
        return counter++
    }

    /**
     * Registers a synthetic class and method and a truncated-traces class and method with the
     * agent tables, and returns the truncated-traces method.
     */
    private fun createSyntheticRoot(): MethodInfo {
        val syntheticClass = ClassInfo(nextId(), FrameType.SYNTHETIC_NODE, "_zendeno_synthetic")
        agentCommunication.classDescriptions.classIdToClassDesc.put(syntheticClass.id, syntheticClass)
        val syntheticMethod = MethodInfo(nextId(), "", "()V", syntheticClass)
        agentCommunication.methodDescriptions.methodIdToMethodDesc.put(syntheticMethod.id, syntheticMethod)

        val truncatedClass = ClassInfo(nextId(), FrameType.TRUNCATED_TRACES, "_zendeno_truncated")
        agentCommunication.classDescriptions.classIdToClassDesc.put(truncatedClass.id, truncatedClass)
        val truncatedMethod = MethodInfo(nextId(), "Truncated traces", "()V", truncatedClass)
        agentCommunication.methodDescriptions.methodIdToMethodDesc.put(truncatedMethod.id, truncatedMethod)

        return truncatedMethod
    }

    /**
     * Creates at most one ClassInfo per type, with a normalized name and a new id, and no frame
     * type.
     */
    internal fun getOrCreateClassInfo(ty: IMCType): ClassInfo {
        var classInfo = classMap[ty]
        if (classInfo == null) {
            classInfo = ClassInfo(nextId(), FrameType.NONE, ClassInfo.normalizeName(ty.fullName))
            classMap[ty] = classInfo
        }
        return classInfo
    }

    /**
     * Returns null for frames without a method or type and for classes whose name contains
     * $$Lambda$. addStackTrace skips those frames, so lambda frames merge into their caller's
     * node.
     */
    private fun getOrCreateFrame(frame: IMCFrame): MethodInfo? {
        val method = frame.method
        if (method != null && method.type != null) {
            val className = method.type.fullName
            if (className.contains("\$\$Lambda\$")) {
                return null
            }
            var frame2 = methodMap[method]
            if (frame2 == null) {
                frame2 = MethodInfo(nextId(), method.methodName, method.formalDescriptor, getOrCreateClassInfo(method.type))
                methodMap[method] = frame2
            }
            return frame2
        }
        return null
    }

    /**
     * Gets or creates the ThreadData for a thread under threadKey, giving each new thread the next
     * id.
     */
    internal fun getThreadData(thread: IMCThread): ThreadData {
        val key = threadKey(thread)
        var threadData = threadData[key]
        if (threadData == null) {
            threadData = ThreadData(thread, nextId())
            this.threadData[key] = threadData
        }
        return threadData
    }

    private fun threadKey(thread: IMCThread): Any = thread.threadId ?: thread

    private fun registerClasses(
        requestedMethods: Collection<MethodInfo>,
        requestedClasses: Collection<ClassInfo>,
        deobfuscator: Deobfuscator
    ) {
        val cumulationClass = ClassInfo(nextId(), FrameType.CUMULATION_CLASS, "_zendeno_cumul_class")
        agentCommunication.classDescriptions.classIdToClassDesc.put(cumulationClass.id, cumulationClass)

        val packageMap = HashMap<String, MethodInfo>()
        registerMethods(methodMap.values, classMap.values, cumulationClass, packageMap, deobfuscator)
        registerMethods(requestedMethods, requestedClasses, cumulationClass, packageMap, NoOpDeobfuscator())
        // The class table is marked valid with no end time.
        agentCommunication.classDescriptions.setValidUntil(java.lang.Long.MAX_VALUE)
    }

    /**
     * For each class: translate its name when enabled, register it, and create a cumulation method
     * named after it and a package method shared per package. Then register each method,
     * translating its name and descriptor when enabled.
     */
    private fun registerMethods(
        methods: Collection<MethodInfo>,
        classes: Collection<ClassInfo>,
        cumulationClass: ClassInfo,
        packageMap: HashMap<String, MethodInfo>,
        deobfuscator: Deobfuscator
    ) {
        val methodTable = agentCommunication.methodDescriptions.methodIdToMethodDesc
        val classTable = agentCommunication.classDescriptions.classIdToClassDesc
        val methodClassTable = agentCommunication.classDescriptions.classMethodDescIdToClassDesc

        for (classInfo in classes) {
            if (deobfuscator.isEnabled) {
                val translatedName = deobfuscator.deobfuscateClassName(classInfo.name)
                // The identity check replaces the name only when a different string object comes
                // back, and the new name is pooled first.
                if (translatedName !== classInfo.name) {
                    classInfo.name = getOrCreateMember(translatedName)
                }
            }
            classTable.put(classInfo.id, classInfo)
            val cumulationMethod = MethodInfo(nextId(), classInfo.name, "()V", cumulationClass)
            methodTable.put(cumulationMethod.id, cumulationMethod)
            methodClassTable.put(cumulationMethod.id, classInfo)
            classInfo.setCumulationMethodId(cumulationMethod.id)

            val packageName = ClassNameUtil.getPackageName(classInfo.name)
            // Classes with an empty package name are grouped under "[default package]".
            val pName = if (packageName == "") "[default package]" else packageName
            var packageMethod = packageMap[pName]
            if (packageMethod == null) {
                packageMethod = MethodInfo(nextId(), pName, "()V", cumulationClass)
                packageMap[pName] = packageMethod
            }
            // Putting the same package method again keeps the table unchanged; the class still
            // gets the package method's id.
            methodTable.put(packageMethod.id, packageMethod)
            classInfo.setPackageMethodId(packageMethod.id)
        }

        for (methodInfo in methods) {
            val methodClass = methodInfo.classInfo
            if (deobfuscator.isEnabled && methodClass != null) {
                val deobfuscatedMethod = deobfuscator.deobfuscateMethod(
                    methodClass.name, false, methodInfo.methodName, methodInfo.methodSignature
                )
                // The descriptor and name are each replaced only when the translated value is a
                // different object.
                val deobfuscatedDescriptor = deobfuscatedMethod.descriptor
                if (deobfuscatedDescriptor !== methodInfo.methodSignature) {
                    methodInfo.methodSignature = getOrCreateMember(deobfuscatedDescriptor)
                }
                val deobfuscatedMethodName = deobfuscatedMethod.name
                if (deobfuscatedMethodName !== methodInfo.methodName) {
                    methodInfo.methodName = getOrCreateMember(deobfuscatedMethodName)
                }
            }
            methodTable.put(methodInfo.id, methodInfo)
        }
    }

    /**
     * Walks the stack from the last frame to the first, adding the value and count to the root and
     * to every node on the way. For a list [c, b, a] the path is root, a, b, c, and the node for c
     * is returned. Truncated stacks pass through the truncated-traces child first; when nothing
     * else is added, the root or that child is returned.
     */
    fun <T : CallTreeNode2> addStackTrace(
        stacktraceAccessor: IMemberAccessor<IMCStackTrace, IItem>,
        item: IItem,
        rootTree: T,
        timeOffset2: Long,
        count: Int,
        addSyntheticThread: Boolean
    ): T {
        var tree: CallTreeNode2 = rootTree
        val stackTrace = stacktraceAccessor.getMember(item)
        // The root always gets the value, even when the item has no stack trace.
        tree.addValue(timeOffset2, count)
        if (stackTrace?.truncationState == IMCStackTrace.TruncationState.TRUNCATED) {
            // The one truncatedFrame key is reset before every child lookup, so each lookup reads
            // the id set just before it.
            truncatedFrame.set(syntheticRoot.id, 0.toShort())
            tree = tree.addOrGetChild(truncatedFrame, CallTreeNode2.CHILD_CREATOR)
            tree.addValue(timeOffset2, count)
        }
        val frameList = stackTrace?.frames ?: emptyList()
        if (frameList.isEmpty()) {
            // Only callers that pass true get a child keyed 0 for an empty or missing stack;
            // otherwise the value stays on the current node.
            if (addSyntheticThread) {
                truncatedFrame.set(0L, 0.toShort())
                tree = tree.addOrGetChild(truncatedFrame, CallTreeNode2.CHILD_CREATOR)
                tree.addValue(timeOffset2, count)
            }
        } else {
            for (i in frameList.indices.reversed()) {
                val frame = frameList[i]
                val method = getOrCreateFrame(frame)
                // Frames rejected by getOrCreateFrame add no level, so their value stays on the
                // enclosing node.
                if (method != null) {
                    truncatedFrame.set(method.id, 0.toShort())
                    tree = tree.addOrGetChild(truncatedFrame, CallTreeNode2.CHILD_CREATOR)
                    tree.addValue(timeOffset2, count)
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        return tree as T
    }

    /**
     * Nanosecond offset of the event's start from startTime, or the given default when the item
     * has no timestamp.
     */
    private fun getOffsetFromStart(
        timestampAccessor: IMemberAccessor<IQuantity, IItem>,
        row: IItem,
        default: Long = -1L
    ): Long {
        val timestamp = timestampAccessor.getMember(row)?.longValueIn(UnitLookup.EPOCH_NS)
        return if (timestamp != null) timestamp - startTime else default
    }
}
