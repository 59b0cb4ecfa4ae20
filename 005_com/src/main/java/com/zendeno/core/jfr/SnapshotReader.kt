/*
 * Loads a Flight Recorder snapshot, decompressing it to a temp file first if needed, and turns its
 * events into the profiler's call trees, per-thread data, class and method tables, IO, exception
 * and class-load lists, and telemetry. parse drives the process: it reads the chunk headers, fixes
 * the recording's start and end times, registers one handler per probe on an EventFilterRegistry,
 * then parses the chunks one at a time so the handlers fill the shared collections. The handlers
 * call back into this reader through getOrCreateThread, buildStack, resolveType and
 * toRelativeTime. Those calls share threadMap, stackTraceCache, tempNode and the start and end
 * times, so the time range must be set before any chunk is parsed. When all chunks are read, parse
 * closes the handlers, writes thread data to a temp file and returns everything bundled in a
 * RequestDispatcher.
 */
package com.zendeno.core.jfr

import com.zendeno.agent.AgentEnvironment
import com.zendeno.core.base.EventType
import com.zendeno.core.events.ProgressState
import com.zendeno.core.data.session.CancelledException
import com.zendeno.core.client.ProfileDatabase
import com.zendeno.core.snapshot.TelemetryData
import com.zendeno.core.jfr.capture.ClassSinkBuffer
import com.zendeno.core.buffer.EventCollector
import com.zendeno.core.jfr.event.ClassEvent
import com.zendeno.core.jfr.probes.DefineFlags
import com.zendeno.core.jfr.event.ExceptionEvent
import com.zendeno.core.jfr.probes.IoProbeEvent
import com.zendeno.core.jfr.probes.ReadEvent
import com.zendeno.core.jfr.probes.WriteEvent
import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.field.accessor.RecordingSession
import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.mapping.RecordingWriter as Deobfuscator
import com.zendeno.core.model.CallTreeNode
import com.zendeno.core.model.ClassData
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.ClassKind
import com.zendeno.core.model.ClassSource
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.model.ProfileEvent
import com.zendeno.core.model.ThreadStatus2
import com.zendeno.core.util.collection.map.LongHashMap
import com.zendeno.core.util.collection.map.LongMap

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.EnumSet
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference

import org.openjdk.jmc.common.IMCClassLoader
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.io.IOToolkit
import org.openjdk.jmc.common.item.IAttribute
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.internal.FlightRecordingLoader
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ParserExtensionRegistry
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * Each probe helper below checks enabledProbes before registering its handler, but the thread,
 * thread-dump, lock-group and range handlers are registered whatever the set holds. A reader keeps
 * its state across calls, so it is meant to run parse once.
 */
class SnapshotReader(val session: ProfileDatabase, val enabledProbes: EnumSet<EventType>) {
    companion object {
        /**
         * Recordings with at least this many chunks get real percentage progress, one step per
         * chunk; smaller ones report -1 the whole time.
         */
        const val MIN_CHUNK_COUNT: Int = 7
    }

    //Private fields
    internal val threadMap: HashMap<Any, ThreadResult>                     = HashMap()
    internal val rootNode: CallTreeNode                                     = CallTreeNode(0L, 0)
    /**
     * Keys are compared by identity, so an entry only matches the very stack trace object the
     * parser handed out. The map is cleared after every chunk.
     */
    internal val stackTraceCache: IdentityHashMap<IMCStackTrace, CallTreeNode> = IdentityHashMap()
    /**
     * Virtual threads are not given samplers of their own; all of them share this one, which
     * writeAll writes once as a single thread entry.
     */
    private val virtualThreads                                             = AllThreadsSampler()
    /**
     * Both bounds are in epoch nanoseconds, taken from the chunk ranges in parse. toRelativeTime
     * subtracts startTime and clamps to endTime.
     */
    private var startTime: Long                                            = 0
    private var endTime: Long                                              = 0
    /**
     * A single mutable key, reset with set before each getOrAddChild call in buildStack instead of
     * allocating a new key per frame.
     */
    private val tempNode: ObjectLocation                                          = ObjectLocation(0L, 0)
    /**
     * The store owns the RandomAccessFile, the optional mapping writer and the sorted chunk list;
     * it is closed only on failure, since a successful parse passes it on to the
     * RequestDispatcher.
     */
    private var chunkStore: RecordingSession                             = RecordingSession()
    /**
     * This depends on the order of declaration: the registry needs chunkStore's root group, and
     * callTreeBuilder on the next line needs the registry, so these three fields must stay in this
     * order.
     */
    private val eventDispatcher: EventFilterRegistry                               = EventFilterRegistry(chunkStore.getRootGroup())
    internal val callTreeBuilder: TelemetryCollector                        = TelemetryCollector(session, this, eventDispatcher)
    internal val stackRecorder: ThreadSampleRecorder                        = ThreadSampleRecorder()

    /**
     * Filled while chunks are parsed and attached to the call tree as its thread dumps once
     * parsing ends.
     */
    internal val extraEntries: MutableList<ProfileEvent> = mutableListOf()

    /**
     * Hands out the ids for classes and methods (getBaseTime uses its nextId) and resolves frames,
     * types and names. It is also passed on to the result.
     */
    private val symbolResolver: NodeFactory = NodeFactory(session)

    //Getters and Setters
    fun getStartTime(): Long { return startTime }
    fun setStartTime(startTime: Long) { this.startTime = startTime }
    fun getEndTime(): Long { return endTime }
    fun setEndTime(endTime: Long) { this.endTime = endTime }
    /**
     * CPU being enabled also makes the monitor, socket and file probes register, so that blocked
     * and waiting time can be recorded even when those probes are off themselves.
     */
    private fun isCpuEnabled() = EventType.CPU in enabledProbes



    /**
     * Any failure, including a CancelledException from checkCancelled, closes stackRecorder and
     * chunkStore before it is rethrown. On success, chunkStore and the temp files stay open or on
     * disk for the returned dispatcher.
     */
    fun parse(_file: File, options: Deobfuscator): RequestDispatcher {
        var file: File = _file
        try {
            //Unzipping the file, if required
            if (IOToolkit.isCompressedFile(_file)) {
                // -1 is reported while decompressing because no percentage can be computed for
                // this step.
                session.progress(ProgressState.EXTRACTING_SNAPSHOT, -1)
                // The decompressed copy goes in the agent temp dir and is registered with
                // chunkStore. Every later read uses file, not _file.
                file = File.createTempFile("jpro", ".jfr", AgentEnvironment.getTempDir())
                chunkStore.setFile(file)
                IOToolkit.openUncompressedStream(_file).use {
                    IOToolkit.write(it, file, false)
                }
            }
            // Cancellation is checked after the possibly long decompression and again before each
            // chunk.
            checkCancelled()

            //Initializing fields
            val classInfoSink = ClassSinkBuffer(BufferSizing.defaultSize(), (BufferSizing.defaultSize() * 1.5).toInt())
            val socketEvents = mutableListOf<IoProbeEvent> ()
            val fileEvents = mutableListOf<IoProbeEvent>  ()
            val classEvents = mutableListOf<ClassEvent> ()
            val classLoaderMap = HashMap<String, ClassSource>     ()
            val classMap = HashMap<String, ClassInfo>         ()
            // Keyed by class id and method name (mapped or raw), so descriptors are shared between
            // thread-dump frames. applyMapping gets them after parsing.
            val methodDescriptorMap = HashMap<Pair<Long, String>, MethodDescriptor2> ()
            val telemetryData = TelemetryData()
            val exceptionEvents = mutableListOf<ExceptionEvent>()
            val gcCollector = LockGroupData()
            val rangeCollector = RangeCollector()


            // The writer is only attached when mapping is enabled, so chunkStore never sees an
            // inactive one.
            if (options.isEnabled())
                chunkStore.setWriter(options)

            //Opening a RandomAccessFile; the session keeps it open after parsing
            val raf = RandomAccessFile(file, "r")
            chunkStore.setRandomAccessFile(raf)
            // Only chunk headers are read here. Events are read later, one chunk at a time,
            // through fresh suppliers on the same file.
            val chunkInfos = FlightRecordingLoader.readChunkInfo(FlightRecordingLoader.createChunkSupplier(raf))
            val chunksSortedByTime = chunkInfos.sortedWith(ChunkStartComparator())

            var numChunks = 0
            // Example: 10 chunks set numChunks to 10 and start progress at 0. Five chunks leave
            // numChunks at 0, so the loop reports no progress.
            if (chunksSortedByTime.size >= MIN_CHUNK_COUNT){
                numChunks = chunksSortedByTime.size
                session.progress(ProgressState.EXTRACTING_SNAPSHOT, 0)
            }
            else {
                session.progress(ProgressState.EXTRACTING_SNAPSHOT, -1)
            }

            chunkStore.setChunks(chunksSortedByTime)
            val chunkCount = chunksSortedByTime.size
            // A file with no chunks is rejected before any probe is registered.
            if (chunkCount == 0) {
                throw RuntimeException("Snapshot file is empty")
            }
            else {
                // startTime starts at Long.MAX_VALUE so that the first chunk's start always
                // replaces it. Example: chunks spanning 100–200 and 150–400 ns give startTime 100
                // and endTime 400.
                startTime = Long.MAX_VALUE
                for (chunkInfo in chunksSortedByTime) {
                    var longVoll: Long = (chunkInfo.getChunkRange().getStart() as IQuantity).longValueIn(UnitLookup.EPOCH_NS)
                    if (longVoll < startTime) {
                        startTime = longVoll
                    }
                    longVoll = (chunkInfo.getChunkRange().getEnd() as IQuantity).longValueIn(UnitLookup.EPOCH_NS)
                    if (longVoll > endTime) {
                        endTime = longVoll
                    }

                }
                // A guard so that MAX_VALUE never reaches toRelativeTime as the start.
                if (startTime == Long.MAX_VALUE) startTime = 0L

                //Telemetry data
                val collectTelemetry = callTreeBuilder.registerProbe()
                //Allocations
                addAllocationProbe()
                addObjectCountProbe()
                //CPU samples
                val cpuBucket = executionSampleProbe()
                //Monitors
                val waitBucket: EventBucket<Boolean> = monitorWaitProbe(classInfoSink)
                val enterBucket: EventBucket<Boolean> = monitorEnterProbe(classInfoSink)
                // The lock-group collector registers with no probe check. Its start and end times
                // are read after the loop to fill the snapshot header.
                gcCollector.register(eventDispatcher)
                //IO
                val socketBucket: EventBucket<Boolean> = socketProbe(socketEvents)
                val fileBucket: EventBucket<Boolean> = fileProbe(fileEvents)
                //Classes
                addClassLoadProbe(classEvents, classLoaderMap)
                //Exceptions
                addExceptionProbe(exceptionEvents)
                //Threads
                addThreadProbe()
                addThreadDumpProbe(options, telemetryData, methodDescriptorMap, classMap)
                // The range collector also takes this reader, so it can reach the same time
                // conversions and thread table that the other handlers use.
                rangeCollector.register(eventDispatcher, this)
                //Finished with probe registration
                //General
                val contains = EventType.EVENT_BROWSER in enabledProbes
                // Shared by the parser extensions of all chunks and applied to chunkStore once,
                // after the last chunk. LinkedHashMap keeps the order in which the keys were first
                // added.
                val chunkInfoMap = LinkedHashMap<String, Long>()
                var processedChunks = 0


                // Each chunk is parsed on its own, in sorted order. New extensions and a new
                // collector are made per chunk, so captured events never pile up across chunks.
                for (chunkIndex in 0..<chunkCount) {
                    checkCancelled()

                    val eventCollector: EventCollector = EventCollector()
                    val extensionRegistry = ParserExtensionRegistry.getParserExtensions()
                    val customParserExtensionList = eventDispatcher.createParserExtension(contains, chunkInfoMap)
                    // The standard extensions come first, then the registry's handlers, then the
                    // raw-event collector.
                    val finalExtensionList = extensionRegistry + customParserExtensionList + eventCollector.getParserExtensions()

                    // The supplier covers only the chunk at chunkIndex, taken as a one-element
                    // sublist of the sorted list.
                    FlightRecordingLoader.readChunks(
                            {},
                            finalExtensionList,
                            FlightRecordingLoader.createChunkSupplier(raf, chunksSortedByTime.subList(chunkIndex, chunkIndex + 1)),
                            true,
                            true
                    )

                    if (contains) {
                        val capturedEvents = eventCollector.getCapturedEvents()
                        for (i in capturedEvents.indices){
                            // Each captured event is copied into the record that chunkStore keeps
                            // for its type and field names, then its slot is set to null so it can
                            // be freed before the next one is copied.
                            chunkStore.getRecord(capturedEvents[i]!!.getType(), capturedEvents[i]!!.getFieldNames(), capturedEvents[i]!!.getFields()).fillItems(capturedEvents[i]!!.getItems(), chunkStore)
                            capturedEvents[i] = null
                        }
                    }


                    // Example: with 10 chunks, finishing the third reports 3*100/10 = 30.
                    if (numChunks > 0){
                        processedChunks++
                        session.progress(ProgressState.EXTRACTING_SNAPSHOT, processedChunks*100 / numChunks)
                    }

                    // Stack trace objects belong to the chunk just parsed, so the cached nodes are
                    // dropped to keep the caches from growing across chunks.
                    stackTraceCache.clear()
                    for (threadResult in threadMap.values)
                        if (threadResult is ThreadSampleRecorderHolder)
                            threadResult.getStackCache().clear()
                }


                // The counts gathered during all chunks are applied once, before the handlers are
                // closed.
                chunkStore.applyCounts(chunkInfoMap)
                // Closing all handlers comes before finishing the thread samplers, so the samplers
                // finish with all events already delivered.
                eventDispatcher.closeAll()
                //Finalising thread probes
                for (threadResult in threadMap.values)
                    // Only platform threads own samplers; virtualThreads is then finished once for
                    // all virtual threads together.
                    if (threadResult is ThreadSampleRecorderHolder)
                        threadResult.finish()
                virtualThreads.finish()
                val heapDump = session.getSnapshotHeader()
                heapDump.setHeapUsed(classInfoSink, classInfoSink.getCapacity())
                // endTime is in nanoseconds, so it is stored divided by 1000.
                heapDump.setFile(endTime / 1000)
                var startAppVoll: Long = gcCollector.getStartTime()
                // Long.MAX_VALUE means the collector recorded no time, and it is stored as 0. Both
                // values are narrowed to Int.
                if (startAppVoll == Long.MAX_VALUE) {
                    startAppVoll = 0
                }
                heapDump.setStartTime(startAppVoll.toInt())
                startAppVoll = gcCollector.getEndTime()
                if (startAppVoll == Long.MAX_VALUE) {
                    startAppVoll = 0
                }
                heapDump.setEndTime(startAppVoll.toInt())

                // The mapping is applied only after all chunks, when both maps hold every class
                // and method seen in thread dumps.
                symbolResolver.applyMapping(methodDescriptorMap.values, classMap.values, options)

                val callTree = callTreeBuilder.getResult()
                callTree.setThreadDumps(extraEntries.toTypedArray())
                // Per-thread data goes to a temp .cpu file. The use block closes the writer even
                // if writeAll throws.
                val acdFile = File.createTempFile("jpro", ".cpu", AgentEnvironment.getTempDir())
                val writeAllResult: Pair<LongMap<ThreadData>, LongMap<String>?> = ClassSinkWriter(FileOutputStream(acdFile).buffered()).use {
                    writeAll(it)
                }
                val threadDataMap: LongMap<ThreadData> = writeAllResult.component1()
                val threadNames: LongMap<String>? = writeAllResult.component2()
                // The name map is only non-null when threadMap holds at least one result that is
                // not a ThreadSampleRecorderHolder.
                if (threadNames != null) {
                    session.setErrorInfo(threadNames)
                }
                // chunkStore is finished before the returned dispatcher takes it.
                chunkStore.finishLoading()
                val sorted = telemetryData.getEntries()
                // Sorting is only attempted when there are at least two entries to order.
                if (sorted.size > 1) {
                    sorted.sortWith(LongKeyComparator())
                }
                // The flag is true when any of the five sampling buckets reported true; buckets
                // that are NoOpProbe add whatever their getResult returns.
                return RequestDispatcher(
                        session,
                        (cpuBucket.getResult() || waitBucket.getResult() || enterBucket.getResult() || socketBucket.getResult() || fileBucket.getResult()),
                        symbolResolver,
                        threadDataMap,
                        acdFile,
                        stackRecorder,
                        callTreeBuilder.getResult(),
                        telemetryData,
                        classInfoSink,
                        socketEvents,
                        fileEvents,
                        ArrayList(classLoaderMap.values),
                        exceptionEvents,
                        collectTelemetry.getResult(),
                        startTime,
                        endTime,
                        gcCollector,
                        chunkStore,
                        rangeCollector.getResult()
                )
            }
        } catch (t: Throwable) {
            // Cleanup happens only on failure. A successful parse leaves both open for the
            // dispatcher.
            stackRecorder.close()
            chunkStore.close()
            throw t
        }
    }

    //Helper methods
    private fun checkCancelled() {
        // Polled between long steps, so a cancel takes effect at the next chunk boundary rather
        // than in the middle of a chunk.
        if (session.isCanceled())
            throw CancelledException()
    }



    //Miscellaneous Probes
    private fun addThreadDumpProbe(options: Deobfuscator, telemetryData: TelemetryData, methodMap: HashMap<Pair<Long, String>, MethodDescriptor2>, classMap: HashMap<String, ClassInfo>) {
        // Both maps are created once, at registration, and shared by the handlers built for every
        // chunk, so frames and stack traces seen in earlier chunks are reused.
        val methodCache: HashMap<FrameKey, MethodDescriptor2> = HashMap()
        val stackTraces: HashMap<Long, String> = HashMap()

        eventDispatcher.register("jdk.ThreadDump", object: EventHandler() {
            override fun createHandler(eventType: String, fields: List<ValueField>): Function1<Array<Any?>, Unit>? {
                val eventTimes: EventTimes = EventTimes.create(fields)
                val threadDump = TypedFieldAccessor.forAttribute(JdkAttributes.THREAD_DUMP_RESULT, fields)

                // Returning null means the handler is not used for a thread-dump event type that
                // lacks a dump result or a thread field.
                return if (threadDump != null && eventTimes.hasThread()) {
                    ThreadDumpCollector(this@SnapshotReader, eventTimes, threadDump, stackTraces, telemetryData, options, methodCache, methodMap, classMap)
                } else {
                    null
                }
            }
        })
    }

    /**
     * Returns the id of the thread's ThreadResult, creating the entry if needed. It returns 0 when
     * the thread is null or has no thread group.
     */
    internal fun getThreadCpuTime(thread: IMCThread?): Long {
        return if (thread != null) {
            if (thread.getThreadGroup() != null) {
                (getOrCreateThread(thread)).getId()
            } else 0L
        } else 0L
    }

    //Exception events
    private fun addExceptionProbe(throwEvents: MutableList<ExceptionEvent>) {
        // Error throws and exception throws share one handler. The event type name decides the
        // flag passed to it.
        if (EventType.EXCEPTIONS_PROBE in enabledProbes) {
            val eventRegistry: EventFilterRegistry = eventDispatcher
            val names = arrayOf("jdk.JavaErrorThrow", "jdk.JavaExceptionThrow")
            val names2 = listOf<String>(*names)
            eventRegistry.register(names2, object: EventHandler() {
                override fun createHandler(eventType: String, fields: List<ValueField>): Function1<Array<Any?>, Unit>? {
                    val errorFlag: Boolean = (eventType == "jdk.JavaErrorThrow")
                    val eventTimes: EventTimes = EventTimes.create(fields)
                    val classAccessor: TypedFieldAccessor<IMCType>? = TypedFieldAccessor.forAttribute(JdkAttributes.EXCEPTION_THROWNCLASS, fields)
                    val messageAccessor: TypedFieldAccessor<String>? = TypedFieldAccessor.forAttribute(JdkAttributes.EXCEPTION_MESSAGE, fields)

                    // Every field the handler reads must be present; if any is missing, that event
                    // type is skipped.
                    return if (classAccessor != null && messageAccessor != null && eventTimes.hasTimes() && eventTimes.hasStackTrace() && eventTimes.hasThread()) {
                        AllocationSampleHandler(classAccessor, this@SnapshotReader, eventTimes, messageAccessor, errorFlag, throwEvents)
                    } else {
                        null
                    }
                }
            })
        }
    }

    //Class events
    private fun addClassLoadProbe(classEvents: MutableList<ClassEvent>, methodMap: HashMap<String, ClassSource>) {
        if (EventType.CLASS_PROBE in enabledProbes) {
            // next id handed out to a newly seen class loader
            val unloadFlag = AtomicReference<Int?>()
            unloadFlag.set(1)
            // ClassDefine is added only when DefineFlags enables it. The handler treats every
            // event type other than load and unload as a define event.
            val eventNames = mutableListOf("jdk.ClassLoad", "jdk.ClassUnload")
            if (DefineFlags.isDefineEnabled()) {
                eventNames += "jdk.ClassDefine"
            }

            eventDispatcher.register(eventNames, object : EventHandler() {
                override fun createHandler(eventType: String, fields: List<ValueField>): Function1<Array<Any?>, Unit>? {
                    val eventTimes: EventTimes = EventTimes.create(fields)
                    // All three kinds need timestamps and a thread. Load and define events also
                    // need a stack trace; unload events do not.
                    if (eventTimes.hasTimes() && eventTimes.hasThread() ) {
                        if (eventType == "jdk.ClassLoad") {
                            val classAccessor: TypedFieldAccessor<IMCType>? = TypedFieldAccessor.forAttribute(JdkAttributes.CLASS_LOADED, fields)
                            val definingLoaderLabel = classLoaderLabel(JdkAttributes.CLASS_DEFINING_CLASSLOADER, fields)
                            var initiatingLoaderLabel: Function1<Array<Any?>, String>? = classLoaderLabel(JdkAttributes.CLASS_INITIATING_CLASSLOADER, fields)
                            // A missing initiating loader does not skip the event:
                            // NullLabelProvider is used instead. A missing defining loader does
                            // skip it.
                            if (initiatingLoaderLabel == null) {
                                initiatingLoaderLabel = NullLabelProvider
                            }
                            if (classAccessor != null && definingLoaderLabel!= null && eventTimes.hasStackTrace()) {
                                return StackTraceCollector(classAccessor, this@SnapshotReader, eventTimes, definingLoaderLabel, initiatingLoaderLabel, classEvents, methodMap, unloadFlag)
                            }
                        } else {

                            if (eventType == "jdk.ClassUnload") {
                                val classAccessor: TypedFieldAccessor<IMCType>? = TypedFieldAccessor.forAttribute(JdkAttributes.CLASS_UNLOADED, fields)
                                val definingLoaderLabel = classLoaderLabel(JdkAttributes.CLASS_DEFINING_CLASSLOADER, fields)
                                if (classAccessor != null && definingLoaderLabel != null) {
                                    return TimedEventCollector(classAccessor, this@SnapshotReader, eventTimes, definingLoaderLabel, classEvents, methodMap, unloadFlag)
                                }
                            } else {
                                val classAccessor: TypedFieldAccessor<IMCType>? = TypedFieldAccessor.forAttribute(JdkAttributes.CLASS_DEFINED, fields)
                                val definingLoaderLabel = classLoaderLabel(JdkAttributes.CLASS_DEFINING_CLASSLOADER, fields)
                                if (classAccessor != null && definingLoaderLabel != null && eventTimes.hasStackTrace()) {
                                    return ObjectEventCollector(classAccessor, this@SnapshotReader, eventTimes, definingLoaderLabel, classEvents, methodMap, unloadFlag)
                                }
                            }
                        }
                    }
                    return null
                }

                // The field is read first as a class loader. If that fails, the same identifier is
                // read as a class type. If both fail, null is returned and the event type gets no
                // handler.
                private fun classLoaderLabel(attr: IAttribute<IMCClassLoader>, fields: List<ValueField>): Function1<Array<Any?>, String>? {
                    val classLoaderName = TypedFieldAccessor.forAttribute(attr, fields)
                    if (classLoaderName != null) {
                        return ClassLoaderLabelProvider(classLoaderName)
                    } else {
                        val id = attr.getIdentifier()
                        val classLoaderType = TypedFieldAccessor.forIdentifier(id, UnitLookup.CLASS, fields)
                        if (classLoaderType != null) {
                            return TypeLabelProvider(classLoaderType)
                        } else {
                            return null
                        }
                    }
                }
            })
        }
    }

    //Thread events
    private fun addThreadProbe() {
        val eventRegistry: EventFilterRegistry = eventDispatcher
        val names = arrayOf("jdk.ThreadStart", "jdk.ThreadEnd")
        val names2 = listOf<String>(*names)
        eventRegistry.register(names2, object: EventHandler() {
            override fun createHandler(eventType: String, fields: List<ValueField>): Function1<Array<Any?>, Unit>? {
                val timeAccessor = timeAccessor(fields)
                val threadAccessor = threadAccessor(fields)

                // Both a time and a thread field are needed. Start events get a start collector
                // and every other event type gets an end collector.
                if (timeAccessor != null && threadAccessor != null) {
                    return if (eventType == "jdk.ThreadStart") {
                        ThreadStartCollector(threadAccessor, this@SnapshotReader, timeAccessor)
                    } else {
                        ThreadEndCollector(threadAccessor, this@SnapshotReader, timeAccessor)
                    }
                }
                return null
            }

            fun timeAccessor(fields: List<ValueField>): TypedFieldAccessor<IQuantity>? {
                // The start time is used if the event has a startTime field; otherwise the end
                // time attribute is used.
                val quantityField = fields.firstOrNull { field -> field.getIdentifier() == "startTime" }
                if (quantityField != null) {
                    return TypedFieldAccessor.forAttribute(JfrAttributes.START_TIME, fields)
                } else {
                    return TypedFieldAccessor.forAttribute(JfrAttributes.END_TIME, fields)
                }
            }

            fun threadAccessor(fields: List<ValueField>): TypedFieldAccessor<IMCThread>? {
                // Two field identifiers are tried in turn, so that events naming the thread field
                // either way are read.
                var threadAccessor = TypedFieldAccessor.forIdentifier("thread", UnitLookup.THREAD, fields)
                if (threadAccessor == null) {
                    threadAccessor = TypedFieldAccessor.forIdentifier("javalangthread", UnitLookup.THREAD, fields)
                }
                return threadAccessor
            }

            // When the registry resets this handler, a thread whose first event came before its
            // recorded start has its start moved back to that event.
            override fun reset() {
                for (threadResult in threadMap.values)
                    if (threadResult is ThreadSampleRecorderHolder)
                        if (threadResult.getFirstEventTime() < threadResult.getStartTime()) {
                            threadResult.setStartTime(threadResult.getFirstEventTime())
                            // The main thread in the main group is then set to start at 0, which
                            // counts it as alive from the beginning.
                            if (threadResult.getThread().getThreadName() == "main" && threadResult.getThread().getThreadGroup()?.getName() == "main")
                                threadResult.setStartTime(0)
                        }
            }
        })
    }

    //Allocation events
    private fun addObjectCountProbe() {
        if (EventType.ALLOCATION in enabledProbes) {
            // Object counts are taken only for the allocation probe, not for telemetry.
            eventDispatcher.register("jdk.ObjectCount", HeapStatsCollector(this))
        }
    }
    private fun addAllocationProbe() {
        val allocationsEnabled = EventType.ALLOCATION in enabledProbes
        val telemetryEnabled = EventType.TELEMETRY in enabledProbes
        // One handler serves all three allocation events. Both flags are passed so it can feed
        // allocations, telemetry or both.
        if (allocationsEnabled || telemetryEnabled) {
            eventDispatcher.register(listOf("jdk.ObjectAllocationInNewTLAB", "jdk.ObjectAllocationOutsideTLAB", "jdk.ObjectAllocationSample"), AllocationSampler(this, telemetryEnabled, allocationsEnabled))
        }
    }
    internal fun recordIoEvent(list: MutableList<IoProbeEvent>,
                              durationAccessor: TypedFieldAccessor<IQuantity>?,
                              record: Array<Any?>,
                              isWrite: Boolean,
                              uri: String?,
                              callChain: CallTreeNode,
                              threadResult: ThreadResult,
                              timeStamp: Long,
                              baseTime: Long) {
        // The field is read in bytes and truncated to Int, with 0 when the accessor or the value
        // is missing. Example: a 4096-byte read stores 4096.
        val event = if (durationAccessor != null) { durationAccessor.get(record)?.longValueIn(UnitLookup.BYTE)?.toInt() ?: 0 } else 0
        // Timestamps are divided by 1000. Example: 2,500,000 becomes 2500.
        val time = timeStamp / 1000
        val uriObject = uri
        list.add(if (isWrite)
            WriteEvent(uriObject, callChain, threadResult.getId(), time, baseTime / 1000, event)
        else
            ReadEvent(uriObject, callChain, threadResult.getId(), time, baseTime / 1000, event))
    }
    internal fun writeDataFiles(eventProcessor: TimedProbeEvent, hotspot: HashMap<IMCType, ClassData>) {
        // The class data from the allocation map is merged into the recorder before the files are
        // written, so it is included in them.
        addHeapSampleTo(hotspot, stackRecorder.getClassData())

        val heapFile = File.createTempFile("jpro", ".acd", AgentEnvironment.getTempDir())
        stackRecorder.setDataFile(heapFile)

        val threadFile = File.createTempFile("jpro", ".atr", AgentEnvironment.getTempDir())
        stackRecorder.setTraceFile(threadFile)
        // Both streams stay open while the nodes are visited, because NodeVisitor writes to both.
        // The use blocks close them in reverse order.
        DataOutputStream(FileOutputStream(threadFile).buffered()).use { threadOut ->
            DataOutputStream(FileOutputStream(heapFile).buffered()).use { heapOut ->
                eventProcessor.visitNodes(NodeVisitor(heapOut, this, threadOut))
            }
        }
    }
    /**
     * Each entry gets the id and name of its resolved class before being added, so entries for the
     * same type carry the same class id.
     */
    internal fun addHeapSampleTo(allocationMap: HashMap<IMCType, ClassData>, hotspot: HashSet<ClassData>) {
        for (mutableEntry in allocationMap.entries) {
            val classInfo = resolveType(mutableEntry.key)
            val classData = mutableEntry.value
            classData.setClassId(classInfo.getId())
            classData.setClassName(classInfo.getName())
            hotspot.add(classData)
        }
    }
    /**
     * Platform threads write their own data, keyed by thread id. Other results only add a
     * non-blank name, keyed by their ThreadResult id.
     */
    private fun writeAll(out: ClassSinkWriter): Pair<LongMap<ThreadData>, LongMap<String>?> {
        var nameStore: LongMap<String>? = null
        val threadData = LongHashMap<ThreadData>()

        for (threadResult in threadMap.values) {
            if (threadResult is ThreadSampleRecorderHolder) {
                val result = threadResult.write(out, startTime, endTime)
                threadData.put(result.getThread().getThreadId(), result)
            } else {
                // The name map is created lazily, so its being non-null tells the code below that
                // a virtual thread was seen.
                if (nameStore == null)
                    nameStore = LongHashMap<String>()
                val threadName = threadResult.getThread().getThreadName()
                if (threadName != null && !threadName.isBlank())
                    nameStore!!.put(threadResult.getId(), threadName)
            }
        }
        // The shared virtual-thread sampler is written once, and only when at least one
        // non-platform thread was seen.
        if (nameStore != null) {
            val result2 = virtualThreads.write(out, startTime, endTime)
            threadData.put(result2.getThread().getThreadId(), result2)
        }
        return Pair(threadData, nameStore)
    }
    private fun monitorWaitProbe(allocationMap: ClassSinkBuffer): EventBucket<Boolean> {
        val contains = EventType.MONITORS in enabledProbes
        // A NoOpProbe is returned when neither monitors nor CPU are enabled. Otherwise the handler
        // gets the monitor flag, so it knows whether to record monitor events itself.
        if (!contains && !isCpuEnabled()) {
            return NoOpProbe()
        }
        return registerProbe(
            listOf("jdk.JavaMonitorWait", "jdk.ThreadSleep", "jdk.ThreadPark"),
            ThreadStatus2.WAITING,
            MonitorWaitHandler(contains, this, allocationMap)
        )
    }
    private fun monitorEnterProbe(allocationMap: ClassSinkBuffer): EventBucket<Boolean> {
        val contains = EventType.MONITORS in enabledProbes
        if (!contains && !isCpuEnabled()) {
            return NoOpProbe()
        }
        return registerProbe(
            listOf("jdk.JavaMonitorEnter"),
            ThreadStatus2.BLOCKED,
            MonitorCallbackFactory(contains, this, allocationMap)
        )
    }
    internal fun resolveName(id: String): String {
        return symbolResolver.resolveName(id)
    }
    private fun socketProbe(events: MutableList<IoProbeEvent>): EventBucket<Boolean> {
        val contains = EventType.SOCKET_PROBE in enabledProbes
        if (!contains && !isCpuEnabled()) {
            return NoOpProbe()
        }
        return registerProbe(
            listOf("jdk.SocketRead", "jdk.SocketWrite"),
            ThreadStatus2.NET_IO,
            SocketHandler(contains, this, events)
        )
    }
    private fun fileProbe(events: MutableList<IoProbeEvent>): EventBucket<Boolean> {
        val contains = EventType.FILE_PROBE in enabledProbes
        if (!contains && !isCpuEnabled()) {
            return NoOpProbe()
        }
        return registerProbe(
            listOf("jdk.FileRead", "jdk.FileWrite"),
            ThreadStatus2.NET_IO,
            FileIoHandlerFactory(contains, this, events)
        )
    }
    /**
     * Every waiting-type probe is wrapped in ThreadWaitFactory with the thread status its events
     * stand for. Without a factory given, NoCallbackFactory is used.
     */
    private fun registerProbe(list: List<String>, threadStatus: ThreadStatus2, function2: Function2<String, List<ValueField>, Function5<Array<Any?>, CallTreeNode, ThreadResult, Long, Long, Unit>?> = NoCallbackFactory): EventBucket<Boolean> {
        return eventDispatcher.register(list, ThreadWaitFactory(function2, this, threadStatus))
    }
    /**
     * Execution samples are registered only when CPU is enabled; otherwise a NoOpProbe is
     * returned.
     */
    private fun executionSampleProbe(): EventBucket<Boolean> = if (isCpuEnabled()) eventDispatcher.register("jdk.ExecutionSample", ThreadSampleFactory(this)) else NoOpProbe()
    internal fun getOrCreateThread(thread: IMCThread): ThreadResult {
        // At most one result exists per thread key. Virtual threads are given a ThreadResult bound
        // to the shared sampler, and other threads get their own ThreadSampleRecorderHolder.
        return threadMap.getOrPut(threadKey(thread)) {
            if (thread.isVirtual()) ThreadResult(thread, virtualThreads) else ThreadSampleRecorderHolder(thread)
        }
    }
    /**
     * Threads with an id are keyed by that id. A thread without one is keyed by its own object.
     */
    internal fun threadKey(thread: IMCThread): Any = thread.getThreadId() ?: thread
    /**
     * Walks a stack trace from callChain down to a leaf, adding a child node for each resolved
     * frame, and adds the sample to the node reached. A cache hit returns the stored node whatever
     * callChain is passed, so a nodeMap must only ever be used with one starting node.
     */
    internal fun <T : CallTreeNode> buildStack(methodCache: IMCStackTrace?, callChain: T, timeStamp: Long, sampleCount: Int, isTerminal: Boolean, nodeMap: MutableMap<IMCStackTrace, CallTreeNode>?): T {
        var current: CallTreeNode = callChain

        if (methodCache != null) {
            val cachedNode = nodeMap?.get(methodCache)
            if (cachedNode != null) {
                current = cachedNode
            } else {
                // A truncated trace starts with a synthetic truncated-method node, so truncated
                // stacks do not merge with complete ones that begin at the same frame.
                if (methodCache.getTruncationState() == IMCStackTrace.TruncationState.TRUNCATED) {
                    val truncatedMethod = symbolResolver.getTruncatedMethod()
                    tempNode.set(truncatedMethod.getId(), 0)
                    current = current.getOrAddChild(tempNode, CallTreeNode.NODE_FACTORY)
                }
                // A null frame list is treated as empty. A terminal sample with no frames is then
                // put under a node with id 0.
                val frames = methodCache.getFrames() ?: emptyList<IMCFrame>()
                if (frames.isEmpty()) {
                    if (isTerminal) {
                        tempNode.set(0L, 0)
                        current = current.getOrAddChild(tempNode, CallTreeNode.NODE_FACTORY)
                    }
                } else {
                    // The frames are walked in reverse order, so each later frame becomes a child
                    // of the one before it. Frames that do not resolve are skipped and add no
                    // level.
                    for (frame in frames.asReversed()) {
                        val resolvedSymbol = resolveFrame(frame)
                        if (resolvedSymbol != null) {
                            tempNode.set(resolvedSymbol.getId(), 0)
                            current = current.getOrAddChild(tempNode, CallTreeNode.NODE_FACTORY)
                        }
                    }
                }

                // The node reached is cached for this trace object, so the same trace seen again
                // in this chunk skips the walk and goes straight to addSample.
                if (nodeMap != null) {
                    nodeMap[methodCache] = current
                }
            }
        } else if (isTerminal) {
            // A terminal sample with no trace at all is put under a node with id 0, the same as
            // one with no frames.
            tempNode.set(0L, 0)
            current = current.getOrAddChild(tempNode, CallTreeNode.NODE_FACTORY)
        }
        // The sample is always added to the final node, whether it was cached or built just now.
        current.addSample(timeStamp, sampleCount)
        @Suppress("UNCHECKED_CAST")
        return current as T
    }
    private fun resolveFrame(stackFrame: IMCFrame): MethodDescriptor2? {
        return symbolResolver.getMethod(stackFrame)
    }
    internal fun resolveType(type2: IMCType): ClassInfo {
        return symbolResolver.getClassInfo(type2)
    }
    internal fun getBaseTime(): Long {
        return symbolResolver.nextId()
    }
    /**
     * Converts the record's start time. When the record has none, the fallback (default -1) is
     * returned unchanged.
     */
    fun toRelativeTime(timeCol: EventTimes, record: Array<Any?>, fallback: Long = -1L): Long {
        return toRelativeTime(timeCol.getStartTime(record), fallback)
    }
    /**
     * Example: startTime 1000, endTime 5000, timestamp 7000 ns gives 5000 - 1000 = 4000, because
     * the timestamp is clamped to endTime before startTime is subtracted.
     */
    fun toRelativeTime(timeStamp: IQuantity?, fallback: Long = -1L): Long {
        return if (timeStamp != null) {
            toRelativeTime(timeStamp) - startTime
        } else {
            fallback
        }
    }
    /**
     * Returns an absolute epoch-nanosecond value, only clamped at endTime. Nothing is subtracted
     * here.
     */
    fun toRelativeTime(timeStamp: IQuantity): Long {
        val t = timeStamp.longValueIn(UnitLookup.EPOCH_NS)
        return if (t > endTime) endTime else t
    }

    private fun getOrCreateClass(classMap: HashMap<String, ClassInfo>, options: Deobfuscator, className: String): ClassInfo {
        return classMap.getOrPut(className) {
            // The class is looked up by its raw name but stored under the mapped one, and a new id
            // is taken from symbolResolver the first time a class is seen.
            val mappedName = if (options.isEnabled()) options.mapClassName(className) else className
            ClassInfo(getBaseTime(), ClassKind.NONE, resolveName(mappedName))
        }
    }

    internal fun getOrCreateMethod(options: Deobfuscator, methodCache: HashMap<FrameKey, MethodDescriptor2>, methodMap: HashMap<Pair<Long, String>, MethodDescriptor2>,
                                   classMap: HashMap<String, ClassInfo>, frame: FrameKey): MethodDescriptor2 {
        // With mapping enabled, a frame is first looked up in methodCache, so the name mapping
        // runs once per distinct frame. The result is also stored in methodMap under its mapped
        // name.
        return if (options.isEnabled()) {
            methodCache.getOrPut(frame) {
                val classInfo = getOrCreateClass(classMap, options, frame.getClassName())
                val methodName = options.mapMethodName(frame.getClassName(), true, frame.getMethodName(), frame.getSignature())
                methodMap.getOrPut(Pair(classInfo.getId(), methodName)) {
                    MethodDescriptor2(getBaseTime(), methodName, "()V", classInfo)
                }
            }
        } else {
            // Without mapping, the key ignores the signature, so methods of one class with the
            // same name share a descriptor. Every descriptor is given the signature "()V".
            val classInfo = getOrCreateClass(classMap, options, frame.getClassName())
            methodMap.getOrPut(Pair(classInfo.getId(), frame.getMethodName())) {
                MethodDescriptor2(getBaseTime(), frame.getMethodName(), "()V", classInfo)
            }
        }
    }

    internal fun getOrCreateClassLoader(loaderMap: HashMap<String, ClassSource>, counter: AtomicReference<Int?>, label: String): ClassSource {
        return loaderMap.getOrPut(label) {
            // Each new label takes the counter's current value and then raises it. With the
            // counter starting at 1, the first loader gets id 1 and the second gets id 2. Labels
            // seen again reuse their ClassSource.
            val id = counter.get()!!
            counter.set(id + 1)
            ClassSource(id, label, 2, 0)
        }
    }
}
