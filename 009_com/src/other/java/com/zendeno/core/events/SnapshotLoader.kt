/*
 * Turns a Flight Recorder file, decompressed to a temporary file first if needed, into a
 * ProbeSession. loadSnapshot reads and sorts the chunk list and takes the recording's time range
 * from it. It then registers handlers for each enabled probe on one EventDispatcher and parses the
 * chunks one at a time through that dispatcher's parser extensions. After parsing it closes out
 * the handlers, writes per-thread sample tables to a temporary file and packs everything into the
 * session. The handlers share the thread-state map, the call tree under rootNode with its stack
 * cache, the reused frameStack scratch value, and startTime and endTime. startTime and endTime
 * must be set before any chunk is parsed, because every handler converts its timestamps against
 * them.
 */
package com.zendeno.core.events

import com.zendeno.agent.AgentEnvironment
import com.zendeno.core.events.collect.EventBrowserCollector
import com.zendeno.core.events.collect.MonitorEventBuffer
import com.zendeno.core.events.probe.ClassDefineEvent
import com.zendeno.core.events.probe.ClassLoadEvent
import com.zendeno.core.events.probe.ClassProbeEvent
import com.zendeno.core.events.probe.ClassUnloadEvent
import com.zendeno.core.events.probe.ErrorThrowEvent
import com.zendeno.core.events.probe.ExceptionEvent
import com.zendeno.core.events.probe.ExceptionThrowEvent
import com.zendeno.core.events.probe.IoEvent
import com.zendeno.core.events.probe.IoReadEvent
import com.zendeno.core.events.probe.IoWriteEvent
import com.zendeno.core.events.probe.JfrFeatures
import com.zendeno.core.events.reader.FieldAccessor
import com.zendeno.core.events.reader.RecordingReader
import com.zendeno.core.events.reader.StandardFields
import com.zendeno.core.heap.CallInfo
import com.zendeno.core.heap.CallTreeNode
import com.zendeno.core.heap.ClassDescriptor2
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.ClassKind
import com.zendeno.core.model.ClassLoaderInfo
import com.zendeno.core.heap.MethodInfo
import com.zendeno.core.heap.MonitorState
import com.zendeno.core.heap.ThreadDump
import com.zendeno.core.heap.ThreadDumpEvent
import com.zendeno.core.model.ThreadInfo
import com.zendeno.core.model.ThreadStatus2
import com.zendeno.core.session.ProbeType
import com.zendeno.core.session.control.CancelledException
import com.zendeno.core.session.JfrSession
import com.zendeno.core.session.progress.ProgressStep
import com.zendeno.core.session.snapshot.CallTreeBuilder
import com.zendeno.core.symbols.SymbolTable
import com.zendeno.core.util.collections.primitive.LongTreeMap
import com.zendeno.core.util.collections.primitive.SampleTable

import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.EnumSet
import java.util.IdentityHashMap

import org.openjdk.jmc.common.IMCClassLoader
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.io.IOToolkit
import org.openjdk.jmc.common.item.IAttribute
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.IUnit
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.common.util.FormatToolkit
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.internal.FlightRecordingLoader
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ParserExtensionRegistry
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * One loader holds the state of a load: probes decides which handlers get registered, and session
 * receives progress, is polled for cancellation and supplies the snapshot writer.
 */
class SnapshotLoader(
    val session: JfrSession,
    val probes: EnumSet<ProbeType>
) {

    /**
     * Keyed by threadKey, which is the thread id if there is one and the IMCThread object
     * otherwise. Platform threads get a ThreadSampleState; virtual threads get a plain ThreadState
     * that feeds the shared sampleBuffer.
     */
    internal val threadStates = HashMap<Any, ThreadState>()
    /**
     * Common root under which exception and class events hang the call-tree nodes built from their
     * stack traces.
     */
    internal val rootNode = CallTreeNode(0L, 0.toShort())
    /**
     * Maps a stack trace object, compared by identity rather than equals, to the leaf node
     * buildStackNode reached for it. It is cleared after each chunk.
     */
    internal val stackNodes = IdentityHashMap<IMCStackTrace, CallTreeNode>()
    /**
     * Shared by every virtual-thread state; buildThreadTables turns it into a single snapshot.
     */
    private val sampleBuffer = ThreadTable()
    /**
     * Epoch nanoseconds: the earliest chunk start and the latest chunk end. Both are set in
     * loadSnapshot before parsing and read by toRelativeTime and clampTime.
     */
    var startTime = 0L
    var endTime = 0L
    /**
     * Scratch key that buildStackNode overwrites with set() before each getOrCreateChild call,
     * instead of allocating one per frame.
     */
    private val frameStack = MethodInfo(0L, 0.toShort())
    private var recordingReader = RecordingReader()
    /**
     * Built from the reader's type registry; every register* method in this class adds its
     * handlers here.
     */
    private val eventDispatcher = EventDispatcher(recordingReader.getTypeRegistry())
    /**
     * Its registerHandlers result becomes the GC flag passed to ProbeSession, and getResults
     * supplies the collected GC data.
     */
    internal val sampleCollector = GcCollector(session, this, eventDispatcher)
    /**
     * Closed if loading throws; otherwise handed on to the ProbeSession.
     */
    internal val storage = AllocationTracker()
    /**
     * Source of ids, interned strings and frame and type resolution for every handler; finish is
     * called on it once all chunks are parsed.
     */
    private val resolver = MethodDescResolver(session)

    /**
     * The CPU probe also switches on the wait, monitor-enter, socket and file pause handlers, even
     * when their own probes are off.
     */
    private val isCpuProfiling: Boolean get() = probes.contains(ProbeType.CPU)

    /**
     * Runs the whole load: prepare the file, work out the time range, register handlers, parse
     * chunk by chunk, finish the collectors, then build the ProbeSession. Any Throwable, including
     * cancellation, closes storage and the reader before it is rethrown.
     */
    fun loadSnapshot(element: File, symbols: SymbolTable): ProbeSession {
        try {
            var jfrFile = element
            // A compressed input is copied to an uncompressed temporary file that is registered
            // with the reader. All later reading uses that copy.
            if (IOToolkit.isCompressedFile(element)) {
                // -1 is reported wherever no percentage is available.
                session.progress(ProgressStep.EXTRACTING_SNAPSHOT, -1)
                jfrFile = File.createTempFile("jpro", ".jfr", AgentEnvironment.getTempDir())
                recordingReader.addTempFile(jfrFile)
                IOToolkit.openUncompressedStream(element).use { stream ->
                    IOToolkit.write(stream, jfrFile, false)
                }
            }
            // Throws CancelledException; the outer catch closes storage and the reader and
            // rethrows it.
            checkCancelled()
            val monitorEvents = MonitorEventBuffer(monitorBufferCapacity(), (monitorBufferCapacity() * 1.5).toInt())
            val socketEvents = ArrayList<IoEvent>()
            val fileEvents = ArrayList<IoEvent>()
            val classEvents = ArrayList<ClassProbeEvent>()
            val classLoaders = HashMap<String, ClassLoaderInfo>()
            val classInfos = HashMap<String, ClassInfo>()
            // Keyed by class id and method name. Only thread dumps fill it, and its values go to
            // resolver.finish afterwards.
            val methodInfos = HashMap<Pair<Long, String>, CallInfo>()
            val callTreeBuilder = CallTreeBuilder()
            val exceptionEvents = ArrayList<ExceptionEvent>()
            val recordingInfo = RecordingInfoCollector()
            val miscEvents = MiscEventCollector()
            // An inactive symbol table is never given to the reader, so names stay as they are
            // recorded.
            if (symbols.isActive()) {
                recordingReader.setSymbolTable(symbols)
            }
            // This one RandomAccessFile serves both the chunk-info read and every per-chunk
            // supplier inside the parsing loop.
            val randomAccessFile = RandomAccessFile(jfrFile, "r")
            recordingReader.setFile(randomAccessFile)
            val chunkInfo =
                FlightRecordingLoader.readChunkInfo(FlightRecordingLoader.createChunkSupplier(randomAccessFile))
            // The sorted list, not the raw chunk info, drives the reader's chunks, the time range
            // and the parsing order.
            val sortedChunks = chunkInfo.sortedWith(ChunkInfoComparator())
            // progress is only reported for recordings with enough chunks
            val progressTotal = if (sortedChunks.size >= MIN_CHUNK_COUNT) sortedChunks.size else 0
            if (progressTotal > 0) {
                session.progress(ProgressStep.EXTRACTING_SNAPSHOT, 0)
            } else {
                session.progress(ProgressStep.EXTRACTING_SNAPSHOT, -1)
            }
            recordingReader.setChunks(sortedChunks)
            // The emptiness check comes after setChunks; the exception goes through the outer
            // catch, which does the cleanup.
            if (sortedChunks.isEmpty()) {
                throw RuntimeException("Snapshot file is empty")
            }
            // Minimum and maximum search over the chunk ranges in epoch nanoseconds; endTime keeps
            // its prior value as its floor. Example: chunks [100,200] and [150,300] give startTime
            // 100 and endTime 300.
            startTime = Long.MAX_VALUE
            for (chunk in sortedChunks) {
                val chunkStart =
                    (chunk.getChunkRange().getStart() as IQuantity).longValueIn(UnitLookup.EPOCH_NS as IUnit?)
                if (chunkStart < startTime) {
                    startTime = chunkStart
                }
                val chunkEnd =
                    (chunk.getChunkRange().getEnd() as IQuantity).longValueIn(UnitLookup.EPOCH_NS as IUnit?)
                if (chunkEnd > endTime) {
                    endTime = chunkEnd
                }
            }
            // If no chunk lowered the sentinel, startTime falls back to 0, so relative times are
            // not taken against Long.MAX_VALUE.
            if (startTime == Long.MAX_VALUE) {
                startTime = 0L
            }
            // Every handler is registered before the chunk loop, because createParserExtensions
            // inside the loop builds the parser extensions from what is registered. The
            // pause-probe collectors returned here are combined into ProbeSession's flag later.
            val gcResult = sampleCollector.registerHandlers()
            registerAllocationProbes()
            registerHeapSummaryProbes()
            val executionSamples = registerExecutionSampleProbe()
            val waits = registerWaitProbe(monitorEvents)
            val blocks = registerMonitorEnterProbe(monitorEvents)
            recordingInfo.register(eventDispatcher)
            val socketResult = registerSocketProbe(socketEvents)
            val fileResult = registerFileProbe(fileEvents)
            registerClassProbes(classEvents, classLoaders)
            registerExceptionProbes(exceptionEvents)
            registerThreadLifecycle()
            // Registered no matter which probes are set. Its method and class maps end up in
            // resolver.finish.
            collectThreadDumps(symbols, callTreeBuilder, methodInfos, classInfos)
            miscEvents.register(eventDispatcher, this)
            // When the event browser is on, eventTypes collects type data across all chunks and is
            // handed to the reader after the loop.
            val eventBrowser = probes.contains(ProbeType.EVENT_BROWSER)
            val eventTypes = LinkedHashMap<Any?, Any?>()
            // chunks are parsed one at a time so that per-chunk caches can be dropped in between
            for (chunkIndex in sortedChunks.indices) {
                checkCancelled()
                // A fresh browser collector each chunk, so it only ever holds that chunk's items.
                val browserCollector = EventBrowserCollector()
                val parserExtensions = ParserExtensionRegistry.getParserExtensions()
                val extensions = parserExtensions +
                        eventDispatcher.createParserExtensions(
                            eventBrowser,
                            eventTypes
                        ) + browserCollector.getParserExtensions()
                // The supplier covers only chunk chunkIndex, through subList(chunkIndex,
                // chunkIndex + 1), so the extensions see one chunk per call.
                FlightRecordingLoader.readChunks(
                    {},
                    extensions,
                    FlightRecordingLoader.createChunkSupplier(randomAccessFile, sortedChunks.subList(chunkIndex, chunkIndex + 1)),
                    true,
                    true
                )
                if (eventBrowser) {
                    val collected = browserCollector.getCollectedTypes()
                    // Each collected type is moved into the reader's store and its slot is nulled,
                    // so its items can be released while the remaining types are still being
                    // stored.
                    for (index in collected.indices) {
                        recordingReader
                            .getEventTypeStore(collected[index]!!.getType(), collected[index]!!.getAttributeIds(), collected[index]!!.getFields())
                            .addItems(collected[index]!!.getItems(), recordingReader)
                        collected[index] = null
                    }
                }
                if (progressTotal > 0) {
                    // Worked example: with 8 chunks, finishing index 3 reports (4 * 100) / 8 = 50.
                    session.progress(ProgressStep.EXTRACTING_SNAPSHOT, ((chunkIndex + 1) * 100) / progressTotal)
                }
                // Only the lookup caches are cleared; the nodes stay in the tree under rootNode.
                stackNodes.clear()
                for (state in threadStates.values) {
                    if (state is ThreadSampleState) {
                        state.getStackCache().clear()
                    }
                }
            }
            // Clean-up order: the dispatcher finishes first, then each platform thread state, then
            // the shared virtual-thread buffer.
            recordingReader.setEventTypes(eventTypes)
            eventDispatcher.finish()
            for (state in threadStates.values) {
                if (state is ThreadSampleState) {
                    state.finish()
                }
            }
            sampleBuffer.finish()
            val snapshotWriter = session.getSnapshotWriter()
            snapshotWriter.setMonitorEvents(monitorEvents, monitorEvents.getTotalCount())
            // endTime goes from epoch nanoseconds to microseconds here.
            snapshotWriter.setEndTime(endTime / 1000)
            // Long.MAX_VALUE counts as no value and becomes 0; the result is then narrowed to Int.
            snapshotWriter.setPrimaryValue((if (recordingInfo.getPrimaryValue() == Long.MAX_VALUE) 0L else recordingInfo.getPrimaryValue()).toInt())
            snapshotWriter.setSecondaryValue((if (recordingInfo.getSecondaryValue() == Long.MAX_VALUE) 0L else recordingInfo.getSecondaryValue()).toInt())
            // Runs after all chunks, so the method and class infos from thread dumps are complete
            // when the symbols are applied.
            resolver.finish(methodInfos.values, classInfos.values, symbols)
            // Thread tables are streamed into this temporary file; use closes the stream even if
            // building fails.
            val cpuFile = File.createTempFile("jpro", ".cpu", AgentEnvironment.getTempDir())
            val threadTables = SnapshotOutputStream(cpuFile.outputStream().buffered())
                .use { outputStream -> this.buildThreadTables(outputStream) }
            // The second component stays null unless at least one thread state is not a
            // ThreadSampleState, that is, a virtual thread was seen.
            val threadSnapshots = threadTables.component1()
            val threadNames = threadTables.component2()
            if (threadNames != null) {
                session.setThreadNames(threadNames)
            }
            recordingReader.finishLoading()
            // Thread dumps are added in parse order and sorted with ThreadDumpComparator before
            // the builder is handed on.
            callTreeBuilder.getThreadDumps().sortWith(ThreadDumpComparator())
            // The boolean is true if any of the execution, wait, monitor-enter, socket or file
            // collectors reports a result.
            val probeSession = ProbeSession(
                session,
                executionSamples.getResult() || waits.getResult() || blocks.getResult() || socketResult.getResult() || fileResult.getResult(),
                resolver,
                threadSnapshots,
                cpuFile,
                storage,
                sampleCollector.getResults(),
                callTreeBuilder,
                socketEvents,
                fileEvents,
                classEvents,
                ArrayList(classLoaders.values),
                exceptionEvents,
                gcResult.getResult(),
                startTime,
                endTime,
                recordingInfo,
                recordingReader,
                miscEvents.getEvents()
            )
            return probeSession
        } catch (th: Throwable) {
            // This path is only reached on failure; on success storage and recordingReader stay
            // open, owned by the returned session.
            storage.close()
            recordingReader.close()
            throw th
        }
    }

    private fun checkCancelled() {
        if (session.isCancelled()) {
            throw CancelledException()
        }
    }

    /**
     * Registers a jdk.ThreadDump handler that parses each dump's text result with ThreadDumpParser
     * into ThreadDump entries. Class and method infos come from the maps passed in, and ThreadInfo
     * objects from a map local to this call.
     */
    private fun collectThreadDumps(
        symbols: SymbolTable,
        callTreeBuilder: CallTreeBuilder,
        methodInfos: HashMap<Pair<Long, String>, CallInfo>,
        classInfos: HashMap<String, ClassInfo>
    ) {
        // Cache per dump frame, used only when symbols are active, because the mapped method name
        // depends on the frame's line number.
        val frameMethods = HashMap<DumpFrame, CallInfo>()
        // Keyed by the thread id found in the dump text, kept apart from threadStates and its ids.
        val dumpThreads = HashMap<Long, ThreadInfo>()

        // The cache key is the name as recorded; the stored name is mapped when symbols are
        // active, then interned. Examples: a name containing "$$Lambda" or starting with
        // "java.lang.invoke." is flagged as a lambda; "com.a.Foo" is not.
        fun getClassInfo(className: String): ClassInfo = classInfos.getOrPut(className) {
            val mappedName = if (symbols.isActive()) symbols.mapClassName(className) else className
            val name = intern(mappedName)
            val isLambda = name.startsWith("java.lang.invoke.") || name.contains("\$\$Lambda")
            ClassInfo(nextId(), ClassKind.NONE, name, isLambda)
        }

        // Method infos are shared by class id and method name, with a fixed "()V" descriptor.
        // Without symbols the raw method name is the key and there is no per-frame cache.
        fun getMethodInfo(frame: DumpFrame): CallInfo =
            if (symbols.isActive()) {
                frameMethods.getOrPut(frame) {
                    val classInfo = getClassInfo(frame.getClassName())
                    val methodName = symbols.mapMethodName(frame.getClassName(), true, frame.getMethodName(), frame.getLineNumber())
                    methodInfos.getOrPut(Pair(classInfo.getId(), methodName)) {
                        CallInfo(nextId(), methodName, "()V", classInfo)
                    }
                }
            } else {
                val classInfo = getClassInfo(frame.getClassName())
                methodInfos.getOrPut(Pair(classInfo.getId(), frame.getMethodName())) {
                    CallInfo(nextId(), frame.getMethodName(), "()V", classInfo)
                }
            }

        eventDispatcher.register(
            "jdk.ThreadDump",
            object : AbstractNullCollector() {
                override fun createHandler(
                    eventType: String,
                    fields: List<ValueField>
                ): ((Array<Any?>) -> Unit)? {
                    val standardFields = StandardFields.create(fields)
                    val resultField = FieldAccessor.find(
                        JdkAttributes.THREAD_DUMP_RESULT,
                        fields
                    )
                    // Without a result field and a start time this event type gets no handler, and
                    // null is returned.
                    if (resultField != null && standardFields.hasStartTime()) {
                        return { values ->
                            val time = toRelativeTime(standardFields, values, 0L) / 1000
                            val result = resultField.get(values)
                            if (result != null) {
                                val entries = ThreadDumpParser.parse(result)
                                if (entries.isNotEmpty()) {
                                    val threads = ArrayList<ThreadDump>()
                                    for (entry in entries) {
                                        val threadId = entry.getThreadId()
                                        // An entry without a thread id gets a new ThreadInfo each
                                        // time, so such a thread never matches across dumps.
                                        // Entries with an id reuse one ThreadInfo for that id.
                                        val threadInfo = if (threadId == null) {
                                            ThreadInfo(nextId(), entry.getThreadName(), "", false)
                                        } else {
                                            dumpThreads.getOrPut(threadId) {
                                                ThreadInfo(nextId(), entry.getThreadName(), "", false)
                                            }
                                        }
                                        val frames = ArrayList<MethodInfo>()
                                        for (frame in entry.getFrames()) {
                                            val callInfo = getMethodInfo(frame)
                                            frames.add(MethodInfo(callInfo.getId(), frame.getLineNumber().toShort()))
                                        }
                                        // Substring match on the state text. "TIMED_WAITING" and
                                        // "SLEEPING" map to WAITING, "BLOCKED" to BLOCKED, and
                                        // anything else, such as "RUNNABLE" or "NEW", to RUNNABLE.
                                        val status = if (!entry.getState().contains("WAIT") && !entry.getState().contains("SLEEP")) {
                                            if (entry.getState().contains("BLOCK")) ThreadStatus2.BLOCKED else ThreadStatus2.RUNNABLE
                                        } else {
                                            ThreadStatus2.WAITING
                                        }
                                        threads.add(ThreadDump(threadInfo, status, frames))
                                    }
                                    // A dump whose parse yields no entries adds no event.
                                    callTreeBuilder.getThreadDumps().add(ThreadDumpEvent(time, threads))
                                }
                            }
                        }
                    }
                    return null
                }
            }
        )
    }

    /**
     * Returns 0 for a null thread and for a thread without a thread group; no state is created for
     * those. Any other thread gets a state created if it has none, as a side effect.
     */
    internal fun threadId(thread: IMCThread?): Long {
        return if (thread != null) {
            if (thread.getThreadGroup() == null) 0L else getOrCreateThreadState(thread).getId()
        } else {
            0L
        }
    }

    /**
     * Registered only with the exceptions probe. Error and exception throws share one handler
     * factory and differ only in the event class they create.
     */
    private fun registerExceptionProbes(exceptionEvents: MutableList<ExceptionEvent>) {
        if (!probes.contains(ProbeType.EXCEPTIONS_PROBE)) {
            return
        }
        eventDispatcher.register(
            listOf("jdk.JavaErrorThrow", "jdk.JavaExceptionThrow"),
            object : AbstractNullCollector() {
                override fun createHandler(
                    eventType: String,
                    fields: List<ValueField>
                ): ((Array<Any?>) -> Unit)? {
                    val isError = eventType == "jdk.JavaErrorThrow"
                    val standardFields = StandardFields.create(fields)
                    val classField = FieldAccessor.find(JdkAttributes.EXCEPTION_THROWNCLASS, fields)
                    val messageField = FieldAccessor.find(JdkAttributes.EXCEPTION_MESSAGE, fields)
                    // All five fields are required; without any one of them this event type gets
                    // no handler.
                    if (classField != null && messageField != null && standardFields.hasThread() &&
                        standardFields.hasStackTrace() && standardFields.hasStartTime()
                    ) {
                        return { values ->
                            val className = classField.get(values)?.fullName
                            if (className != null) {
                                // Time and count are 0 here, so the node only marks the path and
                                // adds no weight. An empty or missing trace still gets a
                                // placeholder child of id 0.
                                val node = buildStackNode(standardFields.getStackTrace(values), rootNode, 0L, 0, true, stackNodes)
                                val threadId = threadId(standardFields.getThread(values))
                                val time = toRelativeTime(standardFields, values, 0L) / 1000
                                // A missing message is stored as the empty string.
                                val message = intern(messageField.get(values) ?: "")
                                exceptionEvents.add(
                                    if (isError) {
                                        ErrorThrowEvent(intern(className), node, threadId, time, message)
                                    } else {
                                        ExceptionThrowEvent(intern(className), node, threadId, time, message)
                                    }
                                )
                            }
                        }
                    }
                    return null
                }
            }
        )
    }

    /**
     * Registered only with the class probe. It handles load, unload and, where supported, define
     * events, and groups loaders by their name text.
     */
    private fun registerClassProbes(classEvents: MutableList<ClassProbeEvent>, classLoaders: HashMap<String, ClassLoaderInfo>) {
        if (!probes.contains(ProbeType.CLASS_PROBE)) {
            return
        }
        // Loader ids start at 1 and go up for each new loader name. The counter is local to this
        // call and captured by the closure below.
        var nextLoaderId = 1

        fun getClassLoaderInfo(loaderName: String): ClassLoaderInfo = classLoaders.getOrPut(loaderName) {
            ClassLoaderInfo(nextLoaderId++, loaderName, 2, 0)
        }

        // jdk.ClassDefine is only asked for when JfrFeatures.hasClassDefine() is true.
        eventDispatcher.register(
            if (JfrFeatures.hasClassDefine()) listOf("jdk.ClassLoad", "jdk.ClassUnload", "jdk.ClassDefine") else listOf(
                "jdk.ClassLoad",
                "jdk.ClassUnload"
            ),
            object : AbstractNullCollector() {
                override fun createHandler(
                    eventType: String,
                    fields: List<ValueField>
                ): ((Array<Any?>) -> Unit)? {
                    val standardFields = StandardFields.create(fields)
                    // All three kinds need a thread and a start time; load and define also need a
                    // stack trace.
                    if (standardFields.hasThread() && standardFields.hasStartTime()) {
                        if (eventType == "jdk.ClassLoad") {
                            val classField = FieldAccessor.find(
                                JdkAttributes.CLASS_LOADED,
                                fields
                            )
                            val definingLoader = classLoaderName(
                                JdkAttributes.CLASS_DEFINING_CLASSLOADER,
                                fields
                            )
                            // The initiating loader is optional; without its field every event
                            // reads "null" for it.
                            val initiatingLoader = classLoaderName(
                                JdkAttributes.CLASS_INITIATING_CLASSLOADER,
                                fields
                            ) ?: { _: Array<Any?> -> "null" }
                            if (classField != null && definingLoader != null && standardFields.hasStackTrace()) {
                                return { values ->
                                    val type = classField.get(values)
                                    if (type != null && type.fullName != null) {
                                        val node = buildStackNode(standardFields.getStackTrace(values), rootNode, 0L, 0, true, stackNodes)
                                        val threadId = threadId(standardFields.getThread(values))
                                        val time = toRelativeTime(standardFields, values, 0L) / 1000
                                        // Duration in microseconds, converted from nanoseconds
                                        // like the time above.
                                        val duration = standardFields.getDuration(values) / 1000
                                        val definingName = definingLoader(values)
                                        val loaderInfo = getClassLoaderInfo(definingName)
                                        val initiatingName = initiatingLoader(values)
                                        // the initiating loader is only kept if it differs from the defining one
                                        val otherInitiatingName = if (initiatingName != definingName) initiatingName else ""
                                        val event = ClassLoadEvent(
                                            intern(type.fullName), node, threadId, time, duration,
                                            loaderInfo.getId(), intern(otherInitiatingName)
                                        )
                                        // Load events go into the flat list and into their
                                        // loader's own event list.
                                        classEvents.add(event.also { loaderInfo.addEvent(it) })
                                    }
                                }
                            }
                        } else if (eventType == "jdk.ClassUnload") {
                            val classField = FieldAccessor.find(JdkAttributes.CLASS_UNLOADED, fields)
                            val definingLoader = classLoaderName(
                                JdkAttributes.CLASS_DEFINING_CLASSLOADER,
                                fields
                            )
                            if (classField != null && definingLoader != null) {
                                return { values ->
                                    val type = classField.get(values)
                                    if (type != null && type.fullName != null) {
                                        val threadId = threadId(standardFields.getThread(values))
                                        val time = toRelativeTime(standardFields, values, 0L) / 1000
                                        val loaderInfo = getClassLoaderInfo(definingLoader(values))
                                        // Unload events carry no stack node and need no stack
                                        // trace field.
                                        val event = ClassUnloadEvent(intern(type.fullName), null, threadId, time, loaderInfo.getId())
                                        classEvents.add(event.also { loaderInfo.addEvent(it) })
                                    }
                                }
                            }
                        } else {
                            val classField = FieldAccessor.find(
                                JdkAttributes.CLASS_DEFINED,
                                fields
                            )
                            val definingLoader = classLoaderName(
                                JdkAttributes.CLASS_DEFINING_CLASSLOADER,
                                fields
                            )
                            if (classField != null && definingLoader != null && standardFields.hasStackTrace()) {
                                return { values ->
                                    val type = classField.get(values)
                                    if (type != null && type.fullName != null) {
                                        val node = buildStackNode(standardFields.getStackTrace(values), rootNode, 0L, 0, true, stackNodes)
                                        val threadId = threadId(standardFields.getThread(values))
                                        val time = toRelativeTime(standardFields, values, 0L) / 1000
                                        val loaderInfo = getClassLoaderInfo(definingLoader(values))
                                        // Define events go only into the flat list, not into the
                                        // loader's events.
                                        classEvents.add(ClassDefineEvent(intern(type.fullName), node, threadId, time, loaderInfo.getId()))
                                    }
                                }
                            }
                        }
                    }
                    return null
                }

                // older recordings store the class loader as a plain class field
                private fun classLoaderName(
                    attribute: IAttribute<IMCClassLoader>,
                    fields: List<ValueField>
                ): ((Array<Any?>) -> String)? {
                    // The typed class-loader field is tried first and rendered with FormatToolkit;
                    // the same identifier read as a class is the fallback. If neither is found it
                    // returns null, and the caller then registers no handler for that event type.
                    val loaderField = FieldAccessor.find(attribute, fields)
                    if (loaderField != null) {
                        return { values -> loaderField.get(values)?.let { FormatToolkit.getHumanReadable(it) } ?: "null" }
                    }
                    val classField = FieldAccessor.find(attribute.identifier, UnitLookup.CLASS, fields)
                    if (classField != null) {
                        return { values -> classField.get(values)?.toString() ?: "null" }
                    }
                    return null
                }
            }
        )
    }

    /**
     * Registered for every load. It records thread start and end times on platform thread states
     * and, once parsing ends, corrects start times against the first sample.
     */
    private fun registerThreadLifecycle() {
        eventDispatcher.register(listOf("jdk.ThreadStart", "jdk.ThreadEnd"), object : AbstractNullCollector() {
            // The thread may be stored under either field name, "thread" or "javalangthread".
            fun findThreadField(fields: List<ValueField>): FieldAccessor<IMCThread>? {
                return FieldAccessor.find("thread", UnitLookup.THREAD, fields)
                    ?: FieldAccessor.find("javalangthread", UnitLookup.THREAD, fields)
            }

            // Uses startTime when the event has it, otherwise the end-time field.
            fun findTimeField(fields: List<ValueField>): FieldAccessor<IQuantity>? {
                return if (fields.firstOrNull { it.identifier == "startTime" } != null) {
                    FieldAccessor.find(JfrAttributes.START_TIME, fields)
                } else {
                    FieldAccessor.find(JfrAttributes.END_TIME, fields)
                }
            }

            override fun createHandler(eventType: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val timeField = findTimeField(fields)
                val threadField = findThreadField(fields)
                if (timeField != null && threadField != null) {
                    return if (eventType == "jdk.ThreadStart") {
                        { values ->
                            val thread = threadField.get(values)
                            // Virtual threads are skipped. A state is created only for a thread
                            // that is already known or that isJavaThread accepts. Missing start
                            // times default to 0.
                            if (thread != null && !thread.isVirtual) {
                                var state = threadStates[threadKey(thread)]
                                if (state != null || isJavaThread(thread)) {
                                    if (state == null) {
                                        state = getOrCreateThreadState(thread)
                                    }
                                    (state as? ThreadSampleState)?.setStartTime(toRelativeTime(timeField.get(values), 0L))
                                }
                            }
                        }
                    } else {
                        { values ->
                            val thread = threadField.get(values)
                            if (thread != null && !thread.isVirtual) {
                                var state = threadStates[threadKey(thread)]
                                if (state != null || isJavaThread(thread)) {
                                    if (state == null) {
                                        state = getOrCreateThreadState(thread)
                                    }
                                    (state as? ThreadSampleState)?.setEndTime(toRelativeTime(timeField.get(values), -1L))
                                }
                            }
                        }
                    }
                }
                return null
            }

            // Example: start 500 and first sample 300 moves the start to 300. The thread named
            // "main" in group "main" is set to 0, but only when its first sample came before its
            // recorded start.
            override fun onFinished() {
                for (state in threadStates.values) {
                    if (state is ThreadSampleState && (state.getFirstSampleTime() < state.getStartTime())) {
                        state.setStartTime(state.getFirstSampleTime())
                        if (state.getThread().getThreadName() == "main" && (state.getThread().getThreadGroup()?.getName() == "main")) {
                            state.setStartTime(0L)
                        }
                    }
                }
            }
        })
    }

    /**
     * jdk.ObjectCount is handled only with the allocation probe.
     */
    private fun registerHeapSummaryProbes() {
        if (!probes.contains(ProbeType.ALLOCATION)) {
            return
        }
        eventDispatcher.register("jdk.ObjectCount", HeapSnapshotHandler(this))
    }

    /**
     * One handler covers all three allocation event kinds whenever allocation or telemetry is on,
     * and it receives both flags.
     */
    private fun registerAllocationProbes() {
        val allocation = probes.contains(ProbeType.ALLOCATION)
        val telemetry = probes.contains(ProbeType.TELEMETRY)
        if (!allocation && !telemetry) {
            return
        }
        eventDispatcher.register(
            listOf(
                "jdk.ObjectAllocationInNewTLAB",
                "jdk.ObjectAllocationOutsideTLAB",
                "jdk.ObjectAllocationSample"
            ),
            AllocationHandler(this, telemetry, allocation)
        )
    }

    /**
     * Adds every descriptor in classesByType to storage's class counts, then creates the
     * class-data and trace files and registers them on storage before writing. Each class-count
     * entry is written through ClassCountWriter into both streams; the class-data stream closes
     * before the trace stream.
     */
    internal fun writeAllocationData(classCounts: ClassCountTable, classesByType: HashMap<IMCType, ClassDescriptor2>) {
        collectClasses(classesByType, storage.getClassCounts())
        val classDataFile = File.createTempFile("jpro", ".acd", AgentEnvironment.getTempDir())
        storage.setClassDataFile(classDataFile)
        val traceFile = File.createTempFile("jpro", ".atr", AgentEnvironment.getTempDir())
        storage.setTraceFile(traceFile)
        DataOutputStream(traceFile.outputStream().buffered()).use { traceStream ->
            DataOutputStream(classDataFile.outputStream().buffered()).use { classDataStream ->
                classCounts.forEachEntry(ClassCountWriter(classDataStream, this, traceStream))
            }
        }
    }

    /**
     * Only the map's values are used; the target set drops duplicates.
     */
    private fun collectClasses(classesByType: HashMap<IMCType, ClassDescriptor2>, target: HashSet<ClassDescriptor2>) {
        for (entry in classesByType.entries) {
            target.add(entry.value)
        }
    }

    /**
     * Each platform thread state writes its own snapshot, keyed by its thread id. Every other
     * state gives only a name keyed by its state id, and blank names are skipped. If any such
     * state exists, threadNames is non-null and one more snapshot is built from sampleBuffer.
     */
    private fun buildThreadTables(output: SnapshotOutputStream)
            : Pair<SampleTable<ThreadSnapshot>, SampleTable<String>?> {
        val snapshots = LongTreeMap<ThreadSnapshot>()
        var threadNames: SampleTable<String>? = null
        for (state in threadStates.values) {
            if (state is ThreadSampleState) {
                val snapshot = state.createSnapshot(output, startTime, endTime)
                snapshots.put(snapshot.getThread().getThreadId(), snapshot)
                continue
            }
            if (threadNames == null) {
                threadNames = LongTreeMap<String>()
            }
            val threadName = state.getThread().getThreadName()
            if (threadName != null && !threadName.isBlank()) {
                threadNames.put(state.getId(), threadName)
            }
        }
        // virtual threads share one snapshot
        if (threadNames != null) {
            val snapshot = sampleBuffer.createSnapshot(output, startTime, endTime)
            snapshots.put(snapshot.getThread().getThreadId(), snapshot)
        }
        return Pair(snapshots, threadNames)
    }

    /**
     * Returns an EmptyCollector unless monitors or CPU profiling is on. Wait, sleep and park
     * events are recorded with WAITING status. Monitor events are added only for wait and park
     * with the monitors probe, reading parkedClass for park and monitorClass for wait.
     */
    private fun registerWaitProbe(monitorEvents: MonitorEventBuffer): EventCollector<Boolean> {
        val monitors = probes.contains(ProbeType.MONITORS)
        if (!monitors && !isCpuProfiling) {
            return EmptyCollector()
        }
        return registerPauseHandler(
            listOf("jdk.JavaMonitorWait", "jdk.ThreadSleep", "jdk.ThreadPark"),
            ThreadStatus2.WAITING
        ) { eventType, fields ->
            if (monitors && (eventType == "jdk.JavaMonitorWait" || eventType == "jdk.ThreadPark")) {
                val addressField = FieldAccessor.find(JdkAttributes.MONITOR_ADDRESS, fields)
                val isPark = eventType == "jdk.ThreadPark"
                val classField = FieldAccessor.find(if (isPark) "parkedClass" else "monitorClass", UnitLookup.CLASS, fields)
                val monitorState = if (isPark) MonitorState.PARKED else MonitorState.WAITING
                if (addressField != null && classField != null) {
                    return@registerPauseHandler { values, node, thread, start, duration ->
                        val address = readLongValue(addressField, values)
                        val monitorClass = classField.get(values)
                        val classId = if (monitorClass == null) 0L else resolveType(monitorClass).getId()
                        monitorEvents.addEvent(
                            JfrMonitorEvent(monitorState, start / 1000, address, classId, duration / 1000, thread.getId(), 0L, node)
                        )
                    }
                }
            }
            { _, _, _, _, _ -> }
        }
    }

    /**
     * Same gate as the wait probe. Monitor-enter events are recorded as BLOCKED and need address,
     * class and previous-owner fields to produce monitor events.
     */
    private fun registerMonitorEnterProbe(monitorEvents: MonitorEventBuffer): EventCollector<Boolean> {
        val monitors = probes.contains(ProbeType.MONITORS)
        if (!monitors && !isCpuProfiling) {
            return EmptyCollector()
        }
        return registerPauseHandler(
            listOf("jdk.JavaMonitorEnter"),
            ThreadStatus2.BLOCKED
        ) { _, fields ->
            if (monitors) {
                val addressField = FieldAccessor.find(JdkAttributes.MONITOR_ADDRESS, fields)
                val classField = FieldAccessor.find(JdkAttributes.MONITOR_CLASS, fields)
                val previousOwnerField = FieldAccessor.find(JdkAttributes.MONITOR_PREVIOUS_OWNER, fields)
                if (addressField != null && classField != null && previousOwnerField != null) {
                    return@registerPauseHandler { values, node, thread, start, duration ->
                        val address = readLongValue(addressField, values)
                        val monitorClass = classField.get(values)
                        val classId = if (monitorClass == null) 0L else resolveType(monitorClass).getId()
                        val previousOwner = previousOwnerField.get(values)
                        // Creates a thread state for the previous owner if none exists, so owners
                        // that never sampled still get an id.
                        val ownerId = if (previousOwner == null) 0L else getOrCreateThreadState(previousOwner).getId()
                        monitorEvents.addEvent(
                            JfrMonitorEvent(MonitorState.BLOCKED, start / 1000, address, classId, duration / 1000, thread.getId(), ownerId, node)
                        )
                    }
                }
            }
            { _, _, _, _, _ -> }
        }
    }

    internal fun intern(text: String): String {
        return resolver.intern(text)
    }

    /**
     * Both socket directions share the NET_IO status. A handler is made only if at least one of
     * host and address exists. Example: host "db" and port 5432 give "db:5432"; a blank host falls
     * back to the address; a missing port gives ":0".
     */
    private fun registerSocketProbe(ioEvents: MutableList<IoEvent>): EventCollector<Boolean> {
        val socketProbe = probes.contains(ProbeType.SOCKET_PROBE)
        if (!socketProbe && !isCpuProfiling) {
            return EmptyCollector()
        }
        return registerPauseHandler(
            listOf("jdk.SocketRead", "jdk.SocketWrite"),
            ThreadStatus2.NET_IO
        ) { eventType, fields ->
            if (socketProbe) {
                val isRead = eventType == "jdk.SocketRead"
                val hostField = FieldAccessor.find(JdkAttributes.IO_HOST, fields)
                val addressField = FieldAccessor.find(JdkAttributes.IO_ADDRESS, fields)
                val portField = FieldAccessor.find(JdkAttributes.IO_PORT, fields)
                val bytesField = FieldAccessor.find(if (isRead) "bytesRead" else "bytesWritten", UnitLookup.MEMORY, fields)
                if (hostField != null || addressField != null) {
                    return@registerPauseHandler { values, node, thread, start, duration ->
                        val host = hostField?.get(values) ?: ""
                        val address = addressField?.get(values) ?: ""
                        val port = portField?.get(values)?.longValue()?.toInt() ?: 0
                        addIoEvent(ioEvents, bytesField, values, isRead, intern("${host.ifBlank { address }}:$port"), node, thread, start, duration)
                    }
                }
            }
            { _, _, _, _, _ -> }
        }
    }

    /**
     * Also NET_IO status. A path field is required, and a null path value is stored as "null".
     */
    private fun registerFileProbe(ioEvents: MutableList<IoEvent>): EventCollector<Boolean> {
        val fileProbe = probes.contains(ProbeType.FILE_PROBE)
        if (!fileProbe && !isCpuProfiling) {
            return EmptyCollector()
        }
        return registerPauseHandler(
            listOf("jdk.FileRead", "jdk.FileWrite"),
            ThreadStatus2.NET_IO
        ) { eventType, fields ->
            if (fileProbe) {
                val isRead = eventType == "jdk.FileRead"
                val pathField = FieldAccessor.find(JdkAttributes.IO_PATH, fields)
                val bytesField = FieldAccessor.find(
                    if (isRead) JdkAttributes.IO_FILE_BYTES_READ else JdkAttributes.IO_FILE_BYTES_WRITTEN,
                    fields
                )
                if (pathField != null) {
                    return@registerPauseHandler { values, node, thread, start, duration ->
                        addIoEvent(ioEvents, bytesField, values, isRead, intern(pathField.get(values) ?: "null"), node, thread, start, duration)
                    }
                }
            }
            { _, _, _, _, _ -> }
        }
    }

    /**
     * Bytes are read in byte units and narrowed to Int; a missing bytes field or value gives 0.
     * Times go from nanoseconds to microseconds.
     */
    private fun addIoEvent(
        ioEvents: MutableList<IoEvent>,
        bytesField: FieldAccessor<IQuantity>?,
        values: Array<Any?>,
        isRead: Boolean,
        description: String,
        node: CallTreeNode?,
        thread: ThreadState,
        start: Long,
        duration: Long
    ) {
        val bytes = (bytesField?.get(values)?.longValueIn(UnitLookup.BYTE) ?: 0L).toInt()
        ioEvents.add(
            if (isRead) {
                IoReadEvent(description, node, thread.getId(), start / 1000, duration / 1000, bytes)
            } else {
                IoWriteEvent(description, node, thread.getId(), start / 1000, duration / 1000, bytes)
            }
        )
    }

    /**
     * The default factory adds nothing beyond what WaitHandler does with the status. The returned
     * collector is the one the dispatcher gives back.
     */
    private fun registerPauseHandler(
        eventTypes: List<String>,
        status: ThreadStatus2,
        handlerFactory: (String, List<ValueField>) -> (Array<Any?>, CallTreeNode?, ThreadState, Long, Long) -> Unit =
            { _, _ -> { _, _, _, _, _ -> } }
    ): EventCollector<Boolean> {
        return eventDispatcher.register(eventTypes, WaitHandler(handlerFactory, this, status))
    }

    /**
     * Execution samples are read only with the CPU probe.
     */
    private fun registerExecutionSampleProbe(): EventCollector<Boolean> {
        if (!isCpuProfiling) {
            return EmptyCollector()
        }
        return eventDispatcher.register("jdk.ExecutionSample", ThreadStartHandler(this))
    }

    /**
     * Virtual threads all feed sampleBuffer; each other thread gets its own ThreadSampleState.
     */
    internal fun getOrCreateThreadState(thread: IMCThread): ThreadState {
        return threadStates.getOrPut(threadKey(thread)) {
            if (thread.isVirtual) {
                ThreadState(thread, sampleBuffer)
            } else {
                ThreadSampleState(thread)
            }
        }
    }

    /**
     * Keys are either a boxed thread id or the thread object, so both kinds share one map.
     */
    internal fun threadKey(thread: IMCThread): Any {
        return thread.getThreadId() ?: thread
    }

    /**
     * Adds a path under node for the trace and adds time and count to the leaf it reaches. On a
     * cache hit the walk is skipped and the cached leaf gets the values. A truncated trace first
     * gets the truncation marker frame. An empty or null trace gets a child of id 0 only when
     * addEmptyFrame is set. Cache entries do not record which start node was used.
     */
    internal fun <T : CallTreeNode> buildStackNode(
        trace: IMCStackTrace?,
        node: T,
        time: Long,
        count: Int,
        addEmptyFrame: Boolean,
        cache: MutableMap<IMCStackTrace, CallTreeNode>?
    ): T {
        var current: CallTreeNode = node
        if (trace != null) {
            val cached = cache?.get(trace)
            if (cached != null) {
                current = cached
            } else {
                if (trace.getTruncationState() == IMCStackTrace.TruncationState.TRUNCATED) {
                    frameStack.set(resolver.getTruncatedFrame().getId(), 0.toShort())
                    current = current.getOrCreateChild(frameStack, CallTreeNode.FACTORY)
                }
                val frames = trace.getFrames() ?: emptyList()
                if (frames.isEmpty()) {
                    if (addEmptyFrame) {
                        frameStack.set(0L, 0.toShort())
                        current = current.getOrCreateChild(frameStack, CallTreeNode.FACTORY)
                    }
                } else {
                    // frames are stored top first, the tree is built from the root
                    val iterator = frames.listIterator(frames.size)
                    while (iterator.hasPrevious()) {
                        // Frames the resolver can't map are skipped, so their callers attach
                        // directly to the last resolved frame.
                        val callInfo = resolveFrame(iterator.previous()) ?: continue
                        frameStack.set(callInfo.getId(), 0.toShort())
                        current = current.getOrCreateChild(frameStack, CallTreeNode.FACTORY)
                    }
                }
                cache?.put(trace, current)
            }
        } else if (addEmptyFrame) {
            frameStack.set(0L, 0.toShort())
            current = current.getOrCreateChild(frameStack, CallTreeNode.FACTORY)
        }
        current.addValues(time, count)
        @Suppress("UNCHECKED_CAST")
        return current as T
    }

    private fun resolveFrame(frame: IMCFrame): CallInfo? {
        return resolver.resolveFrame(frame)
    }

    internal fun resolveType(type: IMCType): ClassInfo {
        return resolver.resolveType(type)
    }

    internal fun nextId(): Long {
        return resolver.nextId()
    }

    /**
     * Start time of the event relative to startTime, or defaultValue when the event has none.
     */
    fun toRelativeTime(fields: StandardFields, values: Array<Any?>, defaultValue: Long = -1L): Long {
        return toRelativeTime(fields.getStartTime(values), defaultValue)
    }

    fun toRelativeTime(quantity: IQuantity?, defaultValue: Long = -1L): Long {
        // Clamped only from above. Example: with startTime 1000 and endTime 5000, 7000 gives 4000
        // and 500 gives -500.
        return if (quantity != null) clampTime(quantity) - startTime else defaultValue
    }

    fun clampTime(quantity: IQuantity): Long {
        val longValueIn = quantity.longValueIn(UnitLookup.EPOCH_NS as IUnit?)
        return if (longValueIn > endTime) endTime else longValueIn
    }

    class TimedClassCounts(val time: Long, val classCounts: List<ClassDescriptor2> = ArrayList())

    companion object {

        /**
         * The chunk count from which loadSnapshot reports percentage progress.
         */
        const val MIN_CHUNK_COUNT = 7
    }
}
