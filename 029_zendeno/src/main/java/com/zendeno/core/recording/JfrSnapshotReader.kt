/*
 * Turns a JFR recording file into the profiler's snapshot structures and temporary data files.
 * parseSnapshot first finds the recording's time range from chunk metadata, then registers one
 * handler per enabled EventKind on a shared HandlerRegistry, then parses the chunks one at a time
 * so that each handler's per-event callbacks can run. The handlers share state held on the reader:
 * a call tree under rootNode whose node ids frameRefOf assigns on first use, per-thread recorders
 * from threadRecordFor, and the symbol table. After the last chunk the handlers are flushed,
 * thread data is written to a .cpu file, and the results are bundled into a ProbeSession2. Event
 * times are stored relative to snapshotStart, so that field must be set before any callback runs.
 */
package com.zendeno.core.recording

import com.zendeno.agent.AgentEnvironment
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.ints.IntArrayList
import it.unimi.dsi.fastutil.ints.IntList
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import com.zendeno.agent.probe.ProbeDescriptor
import com.zendeno.agent.probe.events.IoEvent
import com.zendeno.agent.probe.event.Object1Event
import com.zendeno.agent.probe.event.ProbeEvent
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameType as ClassKind
import com.zendeno.core.heap2.ProbedObject as ClassLoaderDescriptor
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.heap2.ClassStats
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.heap2.ThreadDump
import com.zendeno.core.heap2.ThreadDump2
import com.zendeno.core.heap2.ThreadRecord
import com.zendeno.core.heap2.ThreadStatus2
import com.zendeno.core.event.JfrEventTiming as EventFields
import com.zendeno.core.recording.ThreadRecord as ThreadRecorder
import com.zendeno.core.recording.AllThreadsCollector as VirtualThreadCollector
import com.zendeno.core.recording.ThreadSampler as PlatformThreadRecorder
import com.zendeno.core.event.EventValueAccessor as FieldAccessor
import com.zendeno.core.event.JfrRecording
import com.zendeno.core.jfr.parser.EventCollector
import com.zendeno.core.jfr.probe.ClassEventSupport
import com.zendeno.core.jfr.probe.ProbeType
import com.zendeno.core.config.EventKind
import com.zendeno.core.analysis.JfrAnalysis
import com.zendeno.core.data.ThreadDumpResponse
import com.zendeno.core.events.ProgressState
import com.zendeno.core.snapshot.events.EventCounter
import com.zendeno.core.mapping.RecordingWriter as JfrSink
import org.openjdk.jmc.common.IMCClassLoader
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.io.IOToolkit
import org.openjdk.jmc.common.item.IAttribute
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.common.util.FormatToolkit
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.internal.FlightRecordingLoader
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ParserExtensionRegistry
import org.openjdk.jmc.flightrecorder.parser.ValueField
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.EnumSet
import java.util.IdentityHashMap

/**
 * Reads a JFR file, dispatches its events to the registered handlers and writes the collected data
 * to temporary files.
 */
class JfrSnapshotReader(val monitor: JfrAnalysis, val eventTypes: EnumSet<EventKind>) {
    /**
     * Keyed by threadKey, which is the JFR thread id when there is one and the IMCThread object
     * otherwise. Values are PlatformThreadRecorder instances or, for virtual threads, plain
     * recorders that all feed allThreadsCollector. threadRecordFor creates entries on demand.
     */
    internal val threadRecords = HashMap<Any, ThreadRecorder>()

    /**
     * Shared call tree root. Exception and class events attach their stacks here through
     * stackNode, and nodeIdOf rebuilds cached paths under it.
     */
    internal val rootNode = CallTreeNode2(0, 0)
    /**
     * Starts at 1 because frameRefOf treats id 0 as not yet assigned. Nodes therefore get ids 1,
     * 2, 3 in the order they are first referenced.
     */
    private var nextFrameId = 1
    /**
     * Filled by frameRefOf and copied into monitor.nodeIndex() after parsing, so that event
     * call-tree ids can be resolved back to nodes.
     */
    private val stackTraceIds = Int2ObjectOpenHashMap<CallTreeNode2>() // int frame id -> node
    /**
     * Identity-keyed, so only the same IMCStackTrace instance is a cache hit, not an equal one.
     * parseSnapshot clears it after each chunk.
     */
    internal val stackTraceNodes = IdentityHashMap<IMCStackTrace, CallTreeNode2>() // stack trace object -> node
    /**
     * One collector shared by every virtual-thread recorder. Its frames are released once after
     * all chunks. Its snapshot is written only when at least one non-platform recorder exists.
     */
    private val allThreadsCollector = VirtualThreadCollector()

    /**
     * Set to the earliest chunk start. relativeTime subtracts it from every event timestamp.
     */
    var snapshotStart: Long = 0 // relative to epoch in ns
    /**
     * Set to the latest chunk end. toNanos clamps any later timestamp down to this value.
     */
    var snapshotEnd: Long = 0 // relative to epoch in ns

    /**
     * A single mutable FrameLocation reused as the lookup key for every getOrAddChild call in
     * stackNode. Its location is overwritten right before each lookup.
     */
    private val emptyNode = FrameLocation(0, 0)
    /**
     * Holds event-browser collections, the extracted temp file, the open RandomAccessFile and the
     * chunk list. The failure path in parseSnapshot closes it.
     */
    private var recording = JfrRecording()

    /**
     * Every handler is registered here. The extension it creates is added to each chunk's parser
     * extensions, so all registration must finish before the chunk loop starts.
     */
    private val eventDispatcher = HandlerRegistry(recording.capacity)
    /**
     * Receives this reader and the dispatcher. parseSnapshot calls buildHandler on it and passes
     * its store into the result.
     */
    internal val telemetryRecorder = TelemetryRecorder(monitor, this, eventDispatcher)
    /**
     * Holds the allocation tree files written by writeSnapshot. It is closed if parsing fails.
     */
    internal val resources = CallTreeLoader()
    /**
     * Interns names, allocates symbol ids through allocateId, and maps JFR frames and types to
     * FrameRef and ClassRecord.
     */
    private val symbolTable = Config(monitor)
    /**
     * Name-to-descriptor cache used by probeDescriptor. It is emptied once it grows past
     * JfrSupport.descriptorMapSize, so a name seen again afterwards gets a new descriptor.
     */
    private val classProbes = HashMap<String, ProbeDescriptor>()
    /**
     * Not reset when classProbes is cleared, so descriptor ids keep increasing.
     */
    private var nextProbeId = 1

    internal var stopped = false

    internal var sampling = false

    /**
     * Enables the execution, CPU-time and monitor wait/enter samplers. It also turns on the socket
     * and file handlers even when their probes are not selected.
     */
    private val isCpuEnabled: Boolean
        get() = eventTypes.contains(EventKind.CPU)

    /**
     * Steps run in a fixed order: extract if compressed, compute the time range, register
     * handlers, parse each chunk, flush the handlers, release frames, write thread data, then
     * build the result. On any Throwable, including cancellation from checkNotCancelled, resources
     * and recording are closed and the error is rethrown.
     */
    @Throws(Exception::class)
    fun parseSnapshot(source: File, options: JfrSink): ProbeSession2 {
        try {
            // Shadows the parameter so a compressed input can be replaced by its extracted copy.
            var source = source
            // A progress value of -1 shows indeterminate progress while the file is extracted.
            if (IOToolkit.isCompressedFile(source)) {
                // indeterminate progress while extracting
                monitor.setProgress(ProgressState.EXTRACTING_SNAPSHOT, -1)

                // Stored on recording so the extracted file stays with the rest of the recording
                // state after this method returns.
                val tempFile = File.createTempFile("jpro", ".jfr", AgentEnvironment.getTempDir())
                recording.file = tempFile
                IOToolkit.openUncompressedStream(source)
                    .use { `is` -> IOToolkit.write(`is`, tempFile, false) }
                source = tempFile
            }
            // Delegates to monitor.checkCancelled. It is called again before each chunk.
            checkNotCancelled()

            // Class name to ClassRecord cache for frames in thread dumps. Both this map and
            // stackFrames are filled by registerSinks and handed to emitCumulation after parsing.
            val javaStrings = HashMap<String, ClassRecord>()
            // Keyed by (class id, method name), so frames that map to the same method share one
            // FrameRef.
            val stackFrames = HashMap<Pair<Long, String>, FrameRef>()
            val threadDumpResponse = ThreadDumpResponse()
            // Attached to the dispatcher after the sampling handlers are registered. Its enabled
            // flag is set at the end from the CPU-time handler's result.
            val eventRecorder = ThresholdSettings()
            val finish = GcEventCollector()
            if (options.isEnabled()) {
                recording.channel = options
            }

            // The file is not closed here. It is kept on recording, which the catch block closes.
            // The chunk infos read from it are sorted by ChunkStartComparator, so the loop below
            // visits chunks in that order.
            val raf = RandomAccessFile(source, "r")
            recording.randomAccessFile = raf

            // go over the chunks and determine the time range of this recording
            val chunkInfoList = FlightRecordingLoader.readChunkInfo(FlightRecordingLoader.createChunkSupplier(raf))
                .sortedWith(ChunkStartComparator<Any>())

            var totalChunks = 0
            // Percent progress is used only when there are at least MIN_CHUNKS (7) chunks. With 10
            // chunks, after 3 are done it reports 100*3/10 = 30. With 5 chunks totalChunks stays
            // 0, progress stays indeterminate, and the per-chunk update is skipped.
            if (chunkInfoList.size >= MIN_CHUNKS) {
                totalChunks = chunkInfoList.size
                monitor.setProgress(ProgressState.EXTRACTING_SNAPSHOT, 0)
            } else {
                monitor.setProgress(ProgressState.EXTRACTING_SNAPSHOT, -1)
            }

            recording.chunks = chunkInfoList
            // Checked after recording.chunks is assigned, so an empty recording still records its
            // chunk list before the exception.
            if (chunkInfoList.isEmpty()) {
                throw RuntimeException("Snapshot file is empty")
            }
            // Starts at MAX_VALUE so any chunk lowers it, while snapshotEnd starts at 0 and only
            // grows. For example, chunks [100, 200] and [150, 300] give a start of 100 and an end
            // of 300.
            snapshotStart = java.lang.Long.MAX_VALUE
            for (ci in chunkInfoList) {
                val start = ci.chunkRange.start.longValueIn(UnitLookup.EPOCH_NS)
                if (start < snapshotStart) {
                    snapshotStart = start
                }
                val end = ci.chunkRange.end.longValueIn(UnitLookup.EPOCH_NS)
                if (end > snapshotEnd) {
                    snapshotEnd = end
                }
            }
            // Falls back to 0 if no chunk start was below MAX_VALUE.
            if (snapshotStart == java.lang.Long.MAX_VALUE) {
                snapshotStart = 0
            }

            // Each register or build call returns a SinkHandler whose resolveValue is read after
            // flushAll. Disabled kinds return NullBoolean or NullFunction placeholders, so the
            // later calls need no null checks.
            val recorder =
                telemetryRecorder.buildHandler()
            registerMetaspace()
            registerClassLoading()
            val samplingRecorder =
                registerExecutionSampling()
            val cpuTimeRecorder = registerCpuTimeSampling()

            val monitorWaitRecorder =
                registerMonitorWait()
            val monitorEnterRecorder =
                registerMonitorEnter()

            // Attached only after the execution, CPU-time and monitor handlers have been
            // registered.
            eventRecorder.attachListener(eventDispatcher)

            val socketReadRecorder = buildSocketProbe()

            val fileReadRecorder = buildFileProbe()

            val classLoadRecorder = buildClassProbe()

            val exceptionRecorder = buildExceptionHandler()

            registerThreadEvents()

            // Receives the maps created above, so frames from thread dumps end up in stackFrames
            // and javaStrings.
            registerSinks(options, threadDumpResponse, stackFrames, javaStrings)
            // Registers its own handlers with access to this reader. Its snapshot is built when
            // the result is returned.
            finish.registerHandlers(eventDispatcher, this)

            // When on, the dispatcher's extension counts events by type and each chunk's collected
            // events are stored in recording.
            val hasEvents = eventTypes.contains(EventKind.EVENT_BROWSER)

            val eventTypeCounts: MutableMap<String, EventCounter> =
                LinkedHashMap()
            var completedChunks = 0
            for (i in chunkInfoList.indices) {
                checkNotCancelled()

                // A new collector for every chunk. Passing a one-element sublist of chunk infos
                // parses exactly one chunk per iteration.
                val constantPools = EventCollector()
                val parserExtensions = ParserExtensionRegistry.getParserExtensions()
                // Extension order is the library's registered parser extensions, then the
                // dispatcher's extension, then the collector's.
                val extensions =
                    parserExtensions + listOf(eventDispatcher.createExtension(hasEvents, eventTypeCounts)) + constantPools.parserExtensions()

                // The empty lambda is the loader callback. HIDE_EXPERIMENTAL_EVENTS comes from a
                // system property.
                constantPools.collect(FlightRecordingLoader.readChunks(
                    {}, extensions,
                    FlightRecordingLoader.createChunkSupplier(
                        raf,
                        chunkInfoList.subList(i, i + 1)
                    ),
                    HIDE_EXPERIMENTAL_EVENTS, true
                ))

                // store the collected events for the event browser
                if (hasEvents) {
                    val newItems = constantPools.collectedEvents()
                    for (j in newItems.indices) {
                        // Collections are looked up by type, field names and fields, so batches of
                        // the same type from different chunks are added to one collection.
                        val collection = recording.getCollection(
                            newItems[j].type(), newItems[j].fieldNames(),
                            newItems[j].fields()
                        )
                        collection.addItems(newItems[j].items(), recording)
                        newItems[j] = null // release the processed batch
                    }
                }

                // Skipped when percent progress is off, which happens with fewer than MIN_CHUNKS
                // chunks.
                if (totalChunks > 0) {
                    completedChunks++
                    monitor.setProgress(
                        ProgressState.EXTRACTING_SNAPSHOT,
                        100 * completedChunks / totalChunks
                    )
                }

                // Both caches are per chunk. They are emptied after each chunk so they hold
                // entries from one chunk only.
                stackTraceNodes.clear()
                for (ac in threadRecords.values) {
                    if (ac !is PlatformThreadRecorder) continue
                    ac.stackTimes.clear()
                }
            }

            // Counts accumulated over all chunks are copied to recording once, after the loop.
            recording.updateCounts(eventTypeCounts.mapValues { it.value.count })

            // flush the registered handlers
            eventDispatcher.flushAll()

            // Runs after eventDispatcher.flushAll(). Platform recorders release their frames
            // first, then the shared virtual-thread collector releases its frames.
            for (ac in threadRecords.values) {
                if (ac !is PlatformThreadRecorder) continue
                ac.releaseFrames()
            }
            allThreadsCollector.releaseFrames()

            // Gets every frame and class created while handling thread dumps.
            symbolTable.emitCumulation(stackFrames.values, javaStrings.values, options)

            val cpuDataFile = File.createTempFile("jpro", ".cpu", AgentEnvironment.getTempDir())
            // Thread data is written through a counting stream that use closes before the returned
            // map and names are used.
            val (threadSnapshots, threadNames) =
                CountingDataOutputStream(cpuDataFile.outputStream().buffered()).use { out ->
                    buildThreadSnapshots(out)
                }
            // Non-null only when at least one recorder is not a PlatformThreadRecorder.
            if (threadNames != null) {
                monitor.setStringLookup(threadNames)
            }

            recording.closeIfComplete()

            // Makes every call-tree id handed out by frameRefOf resolvable by the monitor.
            monitor.nodeIndex().putAll(stackTraceIds)

            // sort the thread dumps by time
            val threadDumps = threadDumpResponse.threadDumps()
            // Dumps are added as events arrive. Sorting is skipped when there is zero or one dump.
            if (threadDumps.size > 1) {
                threadDumps.sortWith(TimedItemComparator<Any>())
            }

            eventRecorder.enabled = cpuTimeRecorder.resolveValue()
            // True when any sampler reports true or the socket or file probe collected data.
            // Placeholders for disabled kinds contribute their own values.
            val jfrProbeSupported = samplingRecorder.resolveValue() || cpuTimeRecorder.resolveValue() ||
                    monitorWaitRecorder.resolveValue() || monitorEnterRecorder.resolveValue()
                    || socketReadRecorder.resolveValue().hasData()
                    || fileReadRecorder.resolveValue().hasData()

            return ProbeSession2(monitor, jfrProbeSupported, symbolTable, threadSnapshots, cpuDataFile, resources, telemetryRecorder.store,
                threadDumpResponse, socketReadRecorder.resolveValue(), fileReadRecorder.resolveValue(), classLoadRecorder.resolveValue(),
                buildPerfSnapshot(recorder, exceptionRecorder),
                snapshotStart, snapshotEnd, eventRecorder, recording, finish.buildSnapshot())
        } catch (e: Throwable) {
            // Cleanup runs for any Throwable, including errors, before it is rethrown unchanged.
            resources.close()
            recording.close()
            throw e
        }
    }

    /**
     * With no telemetry result, builds an empty timeline and two empty series. Otherwise builds
     * one timeline entry per element of s.second, 100 apart: 3 values give 0, 100, 200. The flag
     * is true when telemetry exists or the exception probe has data.
     */
    private fun buildPerfSnapshot(
        recorder: SinkHandler<Pair<IntList, IntList>?>,
        exceptionRecorder: SinkHandler<ProbeSession.State>
    ): ProbeSession.State {
        val s = recorder.resolveValue()

        val performanceSnapshot = if (s == null) {
            ProbeSession.Snapshot(IntArrayList(), arrayOf(IntArrayList(), IntArrayList()))
        } else {
            val timeline = IntArrayList()
            repeat(s.second.size) { i ->
                timeline.add(i * 100)
            }
            ProbeSession.Snapshot(timeline, arrayOf(s.first, s.second))
        }
        return ProbeSession.State(s != null || exceptionRecorder.resolveValue().hasData(), performanceSnapshot)
    }

    private fun checkNotCancelled() {
        monitor.checkCancelled()
    }

    /**
     * Registers only the jdk.ThreadDump handler. extraAttributeCache is used only when options are
     * enabled. stackTraces is keyed by Java thread id, so dumps taken at different times share one
     * ThreadRecord per thread.
     */
    private fun registerSinks(
        options: JfrSink,
        threadDumpResponse: ThreadDumpResponse,
        stackFrames: HashMap<Pair<Long, String>, FrameRef>,
        javaStrings: HashMap<String, ClassRecord>
    ) {
        val extraAttributeCache = HashMap<DumpedFrame, FrameRef>()
        val stackTraces = HashMap<Long, ThreadRecord>()

        fun classRecordFor(className: String): ClassRecord {
            return javaStrings.getOrPut(className) {
                val mapped = (if (options.isEnabled()) options.deobfuscate(className) else className)!!
                val name = symbolName(mapped)
                val generated = name.startsWith("java.lang.invoke.") || name.contains("$\$Lambda")
                ClassRecord(symbolCount(), ClassKind.NONE, name, generated)
            }
        }

        // With options enabled, the mapped method name depends on class, method and line number,
        // so the result is cached per DumpedFrame. Either way, FrameRef is shared per (class id,
        // method name), and the descriptor is always "()V".
        fun frameRefFor(frame: DumpedFrame): FrameRef {
            return if (options.isEnabled()) {
                extraAttributeCache.getOrPut(frame) {
                    val classRecord = classRecordFor(frame.className)
                    val methodName = options.findSourceMethod(frame.className, true, frame.methodName, frame.lineNumber)
                    stackFrames.getOrPut(Pair(classRecord.classId, methodName)) {
                        FrameRef(symbolCount(), methodName, "()V", classRecord)
                    }
                }
            } else {
                val classRecord = classRecordFor(frame.className)
                stackFrames.getOrPut(Pair(classRecord.classId, frame.methodName)) {
                    FrameRef(symbolCount(), frame.methodName, "()V", classRecord)
                }
            }
        }

        eventDispatcher.register("jdk.ThreadDump", object : VoidValue() {
            // Returns null, so no callback is produced, when the result field or the start time is
            // missing from this event type's fields.
            override fun createCallback(message: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val decoder = EventFields.fromFields(fields)
                val result = FieldAccessor.fromAttribute(JdkAttributes.THREAD_DUMP_RESULT, fields)
                return if (result != null && decoder.hasStartTime()) {
                    { os ->
                        val time = relativeStartTime(decoder, os, 0) / 1000
                        // The time above is measured from snapshotStart, defaults to 0 when
                        // missing, and is divided by 1000 to give microseconds.
                        val dump = result.getValue(os)
                        dump?.let {
                            // The dump result is parsed into per-thread entries. A dump that
                            // yields no threads adds nothing to threadDumpResponse.
                            val threadDumps = parseThreadDump(it)
                            if (threadDumps.isNotEmpty()) {
                                val zendenoDumps = ArrayList<ThreadDump2>()
                                for (dump in threadDumps) {
                                    val threadId = dump.javaThreadId
                                    // Threads without a Java thread id get a fresh ThreadRecord on
                                    // every dump, so they are not merged across dumps.
                                    val thread = if (threadId == null) ThreadRecord(
                                        symbolCount(),
                                        dump.name,
                                        "",
                                        false
                                    ) else stackTraces.getOrPut(threadId) {
                                        ThreadRecord(symbolCount(), dump.name, "", false)
                                    }
                                    val methodLocations = ArrayList<FrameLocation>()

                                    for (loc in dump.frames) {
                                        val frame = frameRefFor(loc)
                                        // Line numbers are narrowed to Short, so values above
                                        // 32767 wrap.
                                        methodLocations.add(FrameLocation(frame.id, loc.lineNumber.toShort()))
                                    }
                                    // Matches substrings of the state text. "TIMED_WAITING" and
                                    // any state containing "SLEEP" map to WAITING, "BLOCKED" maps
                                    // to BLOCKED, and everything else maps to RUNNABLE.
                                    val threadStatus =
                                        if (dump.state.contains("WAIT") || dump.state.contains("SLEEP")) ThreadStatus2.WAITING else if (dump.state
                                                .contains("BLOCK")
                                        ) ThreadStatus2.BLOCKED else ThreadStatus2.RUNNABLE

                                    zendenoDumps.add(
                                        ThreadDump2(
                                            thread,
                                            threadStatus, methodLocations
                                        )
                                    )
                                }
                                threadDumpResponse.threadDumps().add(ThreadDump(time, zendenoDumps))
                            }
                        }
                    }
                } else null
            }
        })
    }

    /**
     * Returns 0 for a null thread or a thread without a group. Otherwise it creates or reuses the
     * thread's recorder as a side effect and returns that recorder's id.
     */
    internal fun threadIdOf(thread: IMCThread?): Long {
        return if (thread != null) {
            if (thread.threadGroup == null) 0L else threadRecordFor(thread).threadId
        } else {
            0L
        }
    }

    /**
     * Handles throws of errors and exceptions, which get event types 11 and 10. A callback is
     * built only when the thrown-class, message, thread, stack and start-time fields all exist.
     * onFinish and resolveValue pass through to eventProbes.
     */
    private fun buildExceptionHandler(): SinkHandler<ProbeSession.State> {
        if (!eventTypes.contains(EventKind.EXCEPTIONS_PROBE))
            return NullFunction()
        val eventProbes = ProbeSession(this, ProbeType.EXCEPTION)
        return eventDispatcher.register(
            listOf("jdk.JavaErrorThrow", "jdk.JavaExceptionThrow"), object : SinkHandler<ProbeSession.State>() {
                override fun createCallback(message: String, list: List<ValueField>): ((Array<Any?>) -> Unit)? {
                    val isJavaErrorThrow = message == "jdk.JavaErrorThrow"
                    val decoder = EventFields.fromFields(list)
                    val exceptionThrown = FieldAccessor.fromAttribute(JdkAttributes.EXCEPTION_THROWNCLASS, list)
                    val exceptionMessage = FieldAccessor.fromAttribute(JdkAttributes.EXCEPTION_MESSAGE, list)
                    if (exceptionThrown != null && exceptionMessage != null && decoder.hasThread() && decoder.hasStackTrace() && decoder.hasStartTime()) {
                        return { os ->
                            val type = exceptionThrown.getValue(os)
                            // An event whose thrown type or type name is null is skipped.
                            val typeName = type?.fullName
                            typeName?.let {
                                // Adds the stack to the shared tree under rootNode with time 0 and
                                // state 0, caching per IMCStackTrace. The node's count grows on
                                // every throw.
                                val stackTrace = stackNode(decoder.getStackTrace(os), rootNode, 0, 0, true, stackTraceNodes)
                                val e = Object1Event(if (isJavaErrorThrow) 11 else 10)
                                e.setDescriptorObject(probeDescriptor(typeName))
                                e.setCallTreeId(frameRefOf(stackTrace))
                                e.setThreadId(threadIdOf(decoder.getThread(os)))
                                e.setStartTime(relativeStartTime(decoder, os, 0) / 1000)
                                // A null message is stored as an empty string in attribute 0.
                                val msg = exceptionMessage.getValue(os) ?: ""
                                e.setAttribute(0, msg)
                                eventProbes.addEvent(e)
                            }
                        }
                    }
                    return null
                }

                override fun onFinish() {
                    eventProbes.finish()
                }

                override fun resolveValue(): ProbeSession.State {
                    return eventProbes.result()
                }
            })
    }

    /**
     * Handles class load, unload and, when ClassEventSupport allows it, define, as event types 10,
     * 11 and 12. Class loaders are grouped by their display name into descriptors numbered from 1
     * through classEventId.
     */
    private fun buildClassProbe(): SinkHandler<ProbeSession.State> {
        if (!eventTypes.contains(EventKind.CLASS_PROBE))
            return NullFunction()
        val classLoaderDescriptors = HashMap<String, ClassLoaderDescriptor>()
        var classEventId = 1
        val classEventProbes = ProbeSession(this, ProbeType.CLASS)
        val events = listOf(
            "jdk.ClassLoad",
            "jdk.ClassUnload"
        ) + if (ClassEventSupport.isClassDefineEnabled()) listOf("jdk.ClassDefine") else emptyList()

        fun descriptor(classLoaderName: String): ClassLoaderDescriptor {
            return classLoaderDescriptors.getOrPut(classLoaderName) {
                // Created once per distinct loader name. Later events with the same name reuse the
                // same id.
                ClassLoaderDescriptor(classEventId++, classLoaderName, 2, 0)
            }
        }

        return eventDispatcher.register(events, object : SinkHandler<ProbeSession.State>() {
            override fun createCallback(message: String, list: List<ValueField>): ((Array<Any?>) -> Unit)? {
                val decoder = EventFields.fromFields(list)
                // A callback is built only when the thread and start time exist. Each branch also
                // requires its class field and a defining-loader field, and load and define also
                // require a stack trace.
                if (decoder.hasThread() && decoder.hasStartTime()) {
                    if (message == "jdk.ClassLoad") {
                        val classType = FieldAccessor.fromAttribute(JdkAttributes.CLASS_LOADED, list)
                        val classLoader = classLoaderName(JdkAttributes.CLASS_DEFINING_CLASSLOADER, list)
                        // When the initiating-loader field is absent, this falls back to a
                        // function that always returns "null".
                        val classInitializingClassLoader = classLoaderName(JdkAttributes.CLASS_INITIATING_CLASSLOADER, list)
                            ?: { _: Array<Any?> -> "null" }
                        if (classType != null && classLoader != null && decoder.hasStackTrace()) {
                            return { os ->
                                val type = classType.getValue(os)
                                if (type != null && type.fullName != null) {
                                    val e = Object1Event(10)
                                    e.setDescriptorObject(probeDescriptor(type.fullName))
                                    e.setCallTreeId(frameRefOf(stackNode(decoder.getStackTrace(os), rootNode, 0, 0, true, stackTraceNodes)))
                                    e.setThreadId(threadIdOf(decoder.getThread(os)))
                                    e.setStartTime(relativeStartTime(decoder, os, 0) / 1000)
                                    // Only class load events carry a duration, converted from
                                    // nanoseconds to microseconds.
                                    e.setDuration(decoder.getDurationNanos(os) / 1000)
                                    val classLoaderName = classLoader(os)
                                    val descriptor = descriptor(classLoaderName)
                                    e.setId(descriptor.id)
                                    val initiatingClassLoader = classInitializingClassLoader(os)
                                    // Attribute 0 holds the initiating loader only when it differs
                                    // from the defining one. For example, "app" and "app" store an
                                    // empty string, while "boot" and "app" store "boot".
                                    e.setAttribute(0, if (initiatingClassLoader != classLoaderName) initiatingClassLoader else "")
                                    descriptor.recordSample(e)
                                    classEventProbes.addEvent(e)
                                }
                            }
                        }
                    } else if (message == "jdk.ClassUnload") {
                        val classType = FieldAccessor.fromAttribute(JdkAttributes.CLASS_UNLOADED, list)
                        val classLoader = classLoaderName(JdkAttributes.CLASS_DEFINING_CLASSLOADER, list)
                        // Unload events need no stack trace and get no call-tree id.
                        if (classType != null && classLoader != null) {
                            return { os ->
                                val type = classType.getValue(os)
                                if (type != null && type.fullName != null) {
                                    val e = Object1Event(11)
                                    e.setDescriptorObject(probeDescriptor(type.fullName))
                                    e.setThreadId(threadIdOf(decoder.getThread(os)))
                                    e.setStartTime(relativeStartTime(decoder, os, 0) / 1000)
                                    val descriptor = descriptor(classLoader(os))
                                    e.setId(descriptor.id)
                                    descriptor.recordSample(e)
                                    classEventProbes.addEvent(e)
                                }
                            }
                        }
                    } else {
                        val classType = FieldAccessor.fromAttribute(JdkAttributes.CLASS_DEFINED, list)
                        val classLoader = classLoaderName(JdkAttributes.CLASS_DEFINING_CLASSLOADER, list)
                        if (classType != null && classLoader != null && decoder.hasStackTrace()) {
                            return { os ->
                                val type = classType.getValue(os)
                                if (type != null && type.fullName != null) {
                                    val e = Object1Event(12)
                                    e.setDescriptorObject(probeDescriptor(type.fullName))
                                    e.setCallTreeId(frameRefOf(stackNode(decoder.getStackTrace(os), rootNode, 0, 0, true, stackTraceNodes)))
                                    e.setThreadId(threadIdOf(decoder.getThread(os)))
                                    e.setStartTime(relativeStartTime(decoder, os, 0) / 1000)
                                    // Define events are tagged with their loader's id but, unlike
                                    // load and unload, are not recorded on the descriptor.
                                    e.setId(descriptor(classLoader(os)).id)
                                    classEventProbes.addEvent(e)
                                }
                            }
                        }
                    }
                }
                return null
            }

            // Prefers the typed class-loader attribute formatted through FormatToolkit. It falls
            // back to a field found by identifier and printed with toString. A null value becomes
            // "null", and if neither field exists the result is null.
            private fun classLoaderName(attribute: IAttribute<IMCClassLoader>, list: List<ValueField>): ((Array<Any?>) -> String)? {
                val attributeValue = FieldAccessor.fromAttribute(attribute, list)
                if (attributeValue != null) {
                    return { os ->
                        attributeValue.getValue(os)?.let {
                            FormatToolkit.getHumanReadable(it)
                        } ?: "null"
                    }
                }
                val byIdentifier = FieldAccessor.fromIdentifier(attribute.identifier, UnitLookup.CLASS, list)
                if (byIdentifier != null) {
                    return { os ->
                        byIdentifier.getValue(os)?.toString() ?: "null"
                    }
                }
                return null
            }

            // Descriptors are submitted before finish so the probe session has them when it
            // completes.
            override fun onFinish() {
                classEventProbes.submit(classLoaderDescriptors.values)
                classEventProbes.finish()
            }

            override fun resolveValue(): ProbeSession.State {
                return classEventProbes.result()
            }
        })
    }

    /**
     * Sets start and end times on platform-thread recorders from thread lifecycle events. Virtual
     * threads are ignored. A new recorder is created only for threads JfrSupport considers
     * profilable, but an existing recorder is always updated.
     */
    private fun registerThreadEvents() {
        eventDispatcher.register(
            listOf("jdk.ThreadStart", "jdk.ThreadEnd"),
            object : VoidValue() {
                // Looks up the thread field as "thread" first, then "javalangthread".
                fun threadAttr(list: List<ValueField>): FieldAccessor<IMCThread>? {
                    return FieldAccessor.fromIdentifier("thread", UnitLookup.THREAD, list)
                        ?: FieldAccessor.fromIdentifier("javalangthread", UnitLookup.THREAD, list)
                }

                // Uses START_TIME when the field list has a "startTime" field and END_TIME
                // otherwise.
                fun timeAttr(list: List<ValueField>): FieldAccessor<IQuantity>? {
                    val isStart = list.find { it.identifier == "startTime" } != null
                    return if (isStart) {
                        FieldAccessor.fromAttribute(JfrAttributes.START_TIME, list)
                    } else {
                        FieldAccessor.fromAttribute(JfrAttributes.END_TIME, list)
                    }
                }

                override fun createCallback(message: String, list: List<ValueField>): ((Array<Any?>) -> Unit)? {
                    val timeField = timeAttr(list)
                    val threadField = threadAttr(list)
                    if (timeField != null && threadField != null) {
                        return if (message == "jdk.ThreadStart") {
                            { os ->
                                val thread = threadField.getValue(os)
                                // A missing time gives a start of 0 in this branch and an end of
                                // -1 in the end branch, through the default passed to
                                // relativeTime.
                                if (thread != null && !thread.isVirtual) {
                                    var ac = threadRecords[threadKey(thread)]
                                    if (ac != null || JfrSupport.isProfilableThread(thread)) {
                                        if (ac == null) {
                                            ac = threadRecordFor(thread)
                                        }
                                        (ac as? PlatformThreadRecorder)?.startTime = (
                                            relativeTime(
                                                timeField.getValue(os),
                                                0
                                            )
                                        )
                                    }
                                }
                            }
                        } else {
                            { os ->
                                val thread = threadField.getValue(os)
                                if (thread != null && !thread.isVirtual) {
                                    var ac = threadRecords[threadKey(thread)]
                                    if (ac != null || JfrSupport.isProfilableThread(thread)) {
                                        if (ac == null) {
                                            ac = threadRecordFor(thread)
                                        }
                                        (ac as? PlatformThreadRecorder)?.endTime = (
                                            relativeTime(
                                                timeField.getValue(os),
                                                -1
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                    return null
                }

                // Moves a thread's start back to its first event when that event came earlier. For
                // example, a start of 5000 and a first event at 3000 gives 3000. The main-thread
                // reset to 0 happens only inside this branch.
                override fun onFinish() {
                    for (thread in threadRecords.values) {
                        if (thread is PlatformThreadRecorder) {
                            val end = thread.firstEventTime()
                            if (end < thread.startTime) {
                                thread.startTime = end

                                // the main thread is treated as running from the start of the recording
                                if (thread.thread.threadName == "main" && thread.thread.threadGroup?.name == "main") {
                                    thread.startTime = 0
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Registers jdk.ObjectCount with a HeapUsageRecorder, and only when allocation recording is
     * on.
     */
    private fun registerClassLoading() {
        if (!eventTypes.contains(EventKind.ALLOCATION))
            return
        eventDispatcher.register(
            "jdk.ObjectCount",
            HeapUsageRecorder(this)
        )
    }

    /**
     * Registers the three allocation event types when allocation or telemetry recording is on, and
     * passes both flags so the recorder knows which data to keep.
     */
    private fun registerMetaspace() {
        val hasAllocations = eventTypes.contains(EventKind.ALLOCATION)
        val hasTelemetry = eventTypes.contains(EventKind.TELEMETRY)
        if (!hasAllocations && !hasTelemetry)
            return
        eventDispatcher.register(
            listOf(
                "jdk.ObjectAllocationInNewTLAB",
                "jdk.ObjectAllocationOutsideTLAB",
                "jdk.ObjectAllocationSample"
            ),
            AllocationRecorder(this, hasTelemetry, hasAllocations)
        )
    }

    /**
     * Groups the class statistics taken at one time value.
     */
    class ClassCountBatch(val time: Long, val classCounts: MutableList<ClassStats> = ArrayList())

    /**
     * Adds every class's stats to resources.loadedNodes, then walks functionGroups once with a
     * TreeWriter that writes to both new temp files. The .acd file is stored as sourceFile and the
     * .atr file as dataFile. The inner stream is closed before the outer one.
     */
    internal fun writeSnapshot(
        functionGroups: MethodFrame,
        classCounts: HashMap<IMCType, ClassStats>
    ) {
        addAllStats(classCounts, resources.loadedNodes)
        val dataFile = File.createTempFile("jpro", ".acd", AgentEnvironment.getTempDir())
        resources.sourceFile = dataFile
        val treeFile = File.createTempFile("jpro", ".atr", AgentEnvironment.getTempDir())
        resources.dataFile = treeFile
        DataOutputStream(treeFile.outputStream().buffered()).use { treeOut ->
            DataOutputStream(dataFile.outputStream().buffered()).use { dataOut ->
                functionGroups.visit(TreeWriter(dataOut, this, treeOut))
            }
        }
    }

    /**
     * classStats is a set, so stats objects already present are not added twice.
     */
    private fun addAllStats(
        classCounts: HashMap<IMCType, ClassStats>,
        classStats: HashSet<ClassStats>
    ) {
        for (e in classCounts.entries) {
            classStats.add(e.value)
        }
    }

    /**
     * Each platform recorder writes its own snapshot to out, keyed by thread id. Other recorders
     * contribute only non-blank names. When any exist, one combined snapshot from
     * allThreadsCollector is written after them. Write order follows the HashMap's iteration
     * order.
     */
    private fun buildThreadSnapshots(out: CountingDataOutputStream): Pair<Long2ObjectMap<ThreadSnapshot>, Long2ObjectMap<String>?> {
        val snapshots =
            Long2ObjectOpenHashMap<ThreadSnapshot>()
        var threadNames: Long2ObjectMap<String>? = null

        for (ac in threadRecords.values) {
            if (ac is PlatformThreadRecorder) {
                val snapshot = ac.toSnapshot(out, snapshotStart, snapshotEnd)
                snapshots.put(
                    snapshot.threadInfo.threadId,
                    snapshot
                )
                continue
            }
            if (threadNames == null) {
                threadNames = Long2ObjectOpenHashMap()
            }

            val name = ac.thread.threadName
            if (name != null && name.isNotBlank()) {
                threadNames.put(
                    ac.threadId,
                    name
                )
            }
        }

        if (threadNames != null) {
            val snapshot2 =
                allThreadsCollector.toSnapshot(out, snapshotStart, snapshotEnd)
            snapshots.put(
                snapshot2.threadInfo.threadId,
                snapshot2
            )
        }
        return Pair(snapshots, threadNames)
    }

    /**
     * Samples wait, sleep and park events as WAITING. It uses a no-op allocator, an identity phase
     * and a filter that adds no per-event work.
     */
    private fun registerMonitorWait(): SinkHandler<Boolean> {
        if (!isCpuEnabled) {
            return NullBoolean()
        }
        return registerSampling(
            listOf(
                "jdk.JavaMonitorWait",
                "jdk.ThreadSleep",
                "jdk.ThreadPark"
            ), ThreadStatus2.WAITING,
            {}, { it }, { _, _ -> { _, _, _, _, _, _ -> } }
        )
    }

    /**
     * Same setup as registerMonitorWait, but monitor-enter events are sampled as BLOCKED.
     */
    private fun registerMonitorEnter(): SinkHandler<Boolean> {
        if (!isCpuEnabled) {
            return NullBoolean()
        }
        return registerSampling(
            listOf("jdk.JavaMonitorEnter"),
            ThreadStatus2.BLOCKED, {},
            { it }, { _, _ -> { _, _, _, _, _, _ -> } }
        )
    }

    private fun symbolName(name: String): String {
        return symbolTable.intern(name)
    }

    /**
     * Registered when the socket probe or CPU recording is on, with samples counted as NET_IO.
     * Per-event probe callbacks are built only when the socket probe is on and a host or address
     * field exists. Otherwise the filter returns a no-op.
     */
    private fun buildSocketProbe(): SinkHandler<ProbeSession.State> {
        val socketEventIncluded =
            eventTypes.contains(EventKind.SOCKET_PROBE)
        if (!socketEventIncluded && !isCpuEnabled)
            return NullFunction()
        val eventProbes = ProbeSession(this, ProbeType.SOCKET)
        return registerSampling(listOf("jdk.SocketRead",
                "jdk.SocketWrite"), ThreadStatus2.NET_IO, FinishReference(eventProbes),
                ResultReference(eventProbes), messageFilter@{ m: String, list: List<ValueField> ->
                    if (socketEventIncluded) {
                        // The byte count field name differs by direction: bytesRead for reads and
                        // bytesWritten for writes.
                        val isRead = m == "jdk.SocketRead"
                        val host = FieldAccessor.fromAttribute(JdkAttributes.IO_HOST, list)
                        val address = FieldAccessor.fromAttribute(JdkAttributes.IO_ADDRESS, list)
                        val port = FieldAccessor.fromAttribute(JdkAttributes.IO_PORT, list)
                        val byteCount = FieldAccessor.fromIdentifier(
                            if (isRead) "bytesRead" else "bytesWritten", UnitLookup.MEMORY, list
                        )
                        if (host != null || address != null) {
                            return@messageFilter { os, callTreeId, _, ac, startTime, duration ->
                                val hostName = host?.getValue(os) ?: ""
                                val addressName = address?.getValue(os) ?: ""
                                // A missing port becomes 0. A blank host falls back to the
                                // address, so host "", address "a" and port 80 give the key
                                // "a:80".
                                val portNumber = port?.getValue(os)?.longValue()?.toInt() ?: 0
                                eventProbes.addEvent(
                                    sampleProbeEvent(
                                        byteCount, os, isRead, hostName.ifBlank { addressName } + ":" + portNumber,
                                        callTreeId, ac, startTime, duration
                                    )
                                )
                            }
                        }
                    }
                    { _, _, _, _, _, _ -> }
                })
    }

    /**
     * Same pattern as buildSocketProbe for file reads and writes, also sampled as NET_IO. A null
     * path is recorded as "null".
     */
    private fun buildFileProbe(): SinkHandler<ProbeSession.State> {
        val fileEventIncluded =
            eventTypes.contains(EventKind.FILE_PROBE)
        if (!fileEventIncluded && !isCpuEnabled)
            return NullFunction()
        val eventProbes = ProbeSession(this, ProbeType.FILE)
        return registerSampling(listOf("jdk.FileRead",
            "jdk.FileWrite"), ThreadStatus2.NET_IO, FinishAdapter(eventProbes),
            ResultAdapter(eventProbes), messageFilter@{ m: String, list: List<ValueField> ->
                if (fileEventIncluded) {
                    val isRead = m == "jdk.FileRead"
                    val path = FieldAccessor.fromAttribute(JdkAttributes.IO_PATH, list)
                    val byteCount = FieldAccessor.fromAttribute(
                        if (isRead) JdkAttributes.IO_FILE_BYTES_READ else JdkAttributes.IO_FILE_BYTES_WRITTEN, list
                    )
                    if (path != null) {
                        return@messageFilter { os, callTreeId, _, ac, startTime, duration ->
                            val fileName = path.getValue(os) ?: "null"
                            eventProbes.addEvent(
                                sampleProbeEvent(byteCount, os, isRead, fileName, callTreeId, ac, startTime, duration)
                            )
                        }
                    }
                }
                { _, _, _, _, _, _ -> }
            })
    }

    /**
     * Builds an IoEvent of type 10 for reads and 11 for writes, named by a shared descriptor. The
     * time is set equal to the start time. A missing byte count gives 0, and larger values are
     * narrowed to Int.
     */
    private fun sampleProbeEvent(quantity: FieldAccessor<IQuantity>?, columns: Array<Any?>, isRead: Boolean,
                                 fileName: String, callTreeId: Int, ac: ThreadRecorder, startTime: Long, duration: Long):
            IoEvent {
        val byteCount = quantity?.getValue(columns)?.longValueIn(UnitLookup.BYTE) ?: 0L
        val e = IoEvent(if (isRead) 10 else 11)
        e.setName(probeDescriptor(fileName))
        e.setCallTreeId(callTreeId)
        // Start time and duration are in nanoseconds and are divided by 1000 to get microseconds.
        e.setDuration(duration / 1000)
        e.setStartTime(startTime / 1000)
        e.setThreadId(ac.threadId)
        e.setTime(startTime / 1000)
        e.setByteCount(byteCount.toInt())
        return e
    }

    internal fun probeDescriptor(file: String): ProbeDescriptor {
        // The size check runs before insertion, so the map can hold one entry more than
        // descriptorMapSize before the next call clears it.
        if (classProbes.size > JfrSupport.descriptorMapSize) {
            classProbes.clear()
        }
        // computeIfAbsent keeps the first descriptor for a name, and the id increments only when a
        // new one is created.
        classProbes.computeIfAbsent(file) { name ->
            ProbeDescriptor(nextProbeId++, name)
        }
        return classProbes[file]!!
    }

    /**
     * Gives a node an id the first time it is referenced and records it in stackTraceIds. Later
     * calls return the stored id without advancing the counter.
     */
    internal fun frameRefOf(frame: CallTreeNode2): Int {
        var id = frame.id()
        if (id == 0) {
            id = nextFrameId++
            frame.setId(id)
            stackTraceIds.put(id, frame)
        }
        return id
    }

    /**
     * Returns 0 for null. Otherwise it uses the node cached on the ref, or rebuilds the path under
     * rootNode and caches it on the ref so later calls skip the walk.
     */
    internal fun nodeIdOf(ref: CallTreeNodeRef?): Int {
        if (ref == null) {
            return 0
        }

        val cached: CallTreeNode2? = ref.cachedNode()
        val node: CallTreeNode2?
        node = if (cached != null) cached else {
            // collect the path up to the root
            val nodes = ArrayList<CallTreeNodeRef>()
            // Collects refs from the leaf upward, stopping before the parentless top. For root→A→B
            // with ref B, nodes becomes [B, A], and the reversed loop adds A, then B.
            var curr: CallTreeNodeRef? = ref
            while (curr != null && curr.parent() != null) {
                nodes.add(curr)
                curr = curr.parent() as CallTreeNodeRef?
            }
            var parent: CallTreeNode2? = rootNode
            for (i in nodes.indices.reversed()) {
                parent =
                    parent!!.getOrAddChild(nodes[i].location(), CallTreeNode2.FACTORY)
            }
            ref.setCachedNode(parent)
            parent
        }
        return frameRefOf(node!!)
    }

    /**
     * Wraps the given filter, status, allocator and phase in a MonitorWaitRecorder registered for
     * all listed event types. The default filter does no per-event work.
     */
    private fun <T> registerSampling(
        messages: List<String>, sampleType: ThreadStatus2,
        allocator: () -> Unit,
        eventPhase: (Boolean) -> T,
        messageFilter: (String, List<ValueField>) -> (Array<Any?>, Int, CallNode?, ThreadRecorder, Long, Long) -> Unit =
            { _, _ -> { _, _, _, _, _, _ -> } }
    ): SinkHandler<T> {
        return eventDispatcher.register(
            messages, MonitorWaitRecorder(
                messageFilter, this, sampleType, allocator,
                eventPhase
            )
        )
    }

    /**
     * Registers execution samples only when CPU recording is on. Otherwise it returns a
     * NullBoolean placeholder.
     */
    private fun registerExecutionSampling(): SinkHandler<Boolean> {
        if (!isCpuEnabled) {
            return NullBoolean()
        }
        return eventDispatcher.register("jdk.ExecutionSample", SamplingStopRecorder(this))
    }

    /**
     * Same as execution sampling, but for CPU_TIME_SAMPLE_EVENT events.
     */
    private fun registerCpuTimeSampling(): SinkHandler<Boolean> {
        if (!isCpuEnabled) {
            return NullBoolean()
        }
        return eventDispatcher.register(
            CPU_TIME_SAMPLE_EVENT, SamplingStartRecorder(
                this))
    }

    /**
     * Closes the open frames of all thread call stacks and flushes them.
     */
    internal fun flushStacks() {
        for (ac in threadRecords.values) {
            ac.callStack().closeOpenFrames()
            ac.callStack().flush()
        }
    }

    /**
     * Virtual threads get a recorder that feeds the shared allThreadsCollector. All other threads
     * get their own PlatformThreadRecorder.
     */
    internal fun threadRecordFor(thread: IMCThread): ThreadRecorder {
        return threadRecords.getOrPut(threadKey(thread)) {
            if (thread.isVirtual) ThreadRecorder(thread, allThreadsCollector) else PlatformThreadRecorder(thread)
        }
    }

    /**
     * Two thread objects without an id are different keys, even when they describe the same
     * thread.
     */
    internal fun threadKey(thread: IMCThread): Any {
        return thread.threadId ?: thread
    }

    /**
     * Returns the tree node for a stack under branch, adding time and state to it on every call,
     * cache hits included. A null trace, or an empty one, adds a child at location 0 only when
     * visit is set.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <T : CallTreeNode2> stackNode(
        trace: IMCStackTrace?, branch: T,
        time: Long, threadState: Int, visit: Boolean,
        stackTraceNodes: MutableMap<IMCStackTrace, T>?
    ): T {

        var result: CallTreeNode2 = branch
        if (trace != null) {
            val node = stackTraceNodes?.get(trace)
            if (node != null) {
                result = node
            } else {
                // Truncated stacks get a marker child using symbolTable.truncatedMethod before
                // their real frames.
                if (trace.truncationState == IMCStackTrace.TruncationState.TRUNCATED) {
                    emptyNode.setLocation(symbolTable.truncatedMethod.id, 0)
                    result = result.getOrAddChild(emptyNode, CallTreeNode2.FACTORY)
                }
                val frames = trace.frames ?: emptyList()

                if (frames.isEmpty()) {
                    if (visit) {
                        emptyNode.setLocation(0, 0)
                        result = result.getOrAddChild(emptyNode, CallTreeNode2.FACTORY)
                    }
                } else {
                    // Frames are walked from last to first, so the tree grows from the outermost
                    // caller down to the frame at index 0. Frames with no FrameRef are skipped.
                    val iterator = frames.listIterator(frames.size)
                    while (iterator.hasPrevious()) {
                        val f = frameRef(iterator.previous()!!)
                        if (f != null) {
                            emptyNode.setLocation(f.id, 0)
                            result = result.getOrAddChild(emptyNode, CallTreeNode2.FACTORY)
                        }
                    }
                }
                // The cache stores the leaf node before its value is added, so a later hit adds to
                // the same node.
                if (stackTraceNodes != null) {
                    stackTraceNodes[trace] = result as T
                }
            }
        } else if (visit) {
            emptyNode.setLocation(0, 0)
            result = result.getOrAddChild(emptyNode, CallTreeNode2.FACTORY)
        }
        result.addValueAndCount(time, threadState)
        return result as T
    }

    private fun frameRef(frame: IMCFrame): FrameRef? {
        return symbolTable.getMethodNode(frame)
    }

    internal fun typeRef(type: IMCType): ClassRecord {
        return symbolTable.getTypeNode(type)
    }

    internal fun symbolCount(): Long {
        return symbolTable.allocateId()
    }

    /**
     * Uses the event's start time. The default, -1, is returned when the event has no start time.
     */
    fun relativeStartTime(b: EventFields, os: Array<Any?>, default: Long = -1L): Long {
        return relativeTime(b.getStartTime(os), default)
    }

    /**
     * For example, with snapshotStart at 1,000,000 ns, a timestamp of 1,500,000 ns gives 500,000.
     */
    fun relativeTime(quantity: IQuantity?, default: Long = -1L): Long {
        return if (quantity != null) toNanos(quantity) - snapshotStart else default
    }

    fun toNanos(quantity: IQuantity): Long {
        val ns = quantity.longValueIn(UnitLookup.EPOCH_NS)
        // Only the upper bound is clamped. A timestamp before snapshotStart still gives a negative
        // relative time.
        return if (ns > snapshotEnd) snapshotEnd else ns
    }

    companion object {
        /**
         * Minimum chunk count for showing percent progress during parsing.
         */
        const val MIN_CHUNKS = 7
        const val CPU_TIME_SAMPLE_EVENT = "jdk.CPUTimeSample"
        /**
         * Read once when the class loads, and true only if the system property is set to "true".
         */
        private val HIDE_EXPERIMENTAL_EVENTS =
            java.lang.Boolean.getBoolean("zendeno.jfrHideExperimentals")

        fun isHidingExperimentalEvents(): Boolean {
            return HIDE_EXPERIMENTAL_EVENTS
        }
    }
}
