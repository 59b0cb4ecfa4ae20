/*
 * Wraps one snapshot file, plus an optional baseline file opened as a nested session, for tool
 * calls. load() opens the snapshot, usually on the shared single-thread executor. It works out
 * which subsystems have data and publishes a ToolResponse status that moves from LOADING to
 * DATA_READY, ERROR or FILE_NOT_FOUND. withSession serializes access and reopens a hibernated
 * session, waiting a bounded time for pending data before it hands the block a SnapshotSession2
 * view. hibernateIfIdle drops the opened snapshot after idle time but keeps status, ids and
 * caches, so the next withSession can reload it. Stable numeric ids for data items are handed out
 * per session and map back to their keys.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.core.primitives.LongKeyedMap
import gnu.trove.map.hash.TObjectLongHashMap
import com.zendeno.core.heap.ProbeMetaData
import com.zendeno.config.SessionConfig as AgentConfig
import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.core.protocol.recording.SessionRequest
import com.zendeno.config.ConfigManager
import com.zendeno.settings.Probe2
import com.zendeno.core.config.SnapshotFormat
import com.zendeno.core.base.TraceOptions
import com.zendeno.core.base.CommandType
import com.zendeno.core.base.EventType
import com.zendeno.core.comm.connection.CancelException
import com.zendeno.core.data.snapshot.ProfileSnapshot as SnapshotContents
import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.analysis.params.AllObjectsParameters
import com.zendeno.core.comm.parameters.PayloadHotspotsUpdateParameters
import com.zendeno.core.calltree.request.MethodCallRecordingType
import com.zendeno.core.comm.parameters.CpuRequestParameters
import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.analysis.params.heap.HeapDumpParameters
import com.zendeno.core.model.events.ProgressInfo
import com.zendeno.core.model.events.ProgressListener
import com.zendeno.core.events.ProgressState
import com.zendeno.core.analysis.results.HeapDumpResult
import com.zendeno.core.comm.responses.PayloadHotspotResponse
import com.zendeno.core.snapshot.SubtreeData
import com.zendeno.core.analysis.results.ObjectCountData
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.model.FilterLevel
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.mapping.ObfuscatorType
import com.zendeno.core.snapshot2.Snapshot
import com.zendeno.core.storage.SnapshotStorage
import com.zendeno.core.storage.heap.HeapDumpStorage
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.calltree.CallTreeBuilder2 as MethodFilters
import com.zendeno.frontend.mcp.calltree.DescriptorCache
import com.zendeno.frontend.mcp.heapdump.HeapDumpInfo

import java.io.Closeable
import java.io.File
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Manages a snapshot file: loading, analysis, and result caching.
 * Sessions are automatically hibernated (files closed) after being idle,
 * and transparently restored on next access.
 */
sealed class SnapshotSession(
    val sessionId: Int,
    protected val loadHeapDump: Boolean,
    protected val snapshotFile: File,
    baselineFile: File?,
    status: ToolResponse
) : Closeable {
    /**
     * Open snapshot handle, assigned in load() once the analyzer is open and set to null by
     * release(), so null means not loaded yet, hibernated or closed.
     */
    @Volatile
    private var loadedSnapshot: Snapshot? = null
    /**
     * Filled by initSessionInfo, which load() calls only for ZENDENO and JFR formats; createFilter
     * branches on whether it is null.
     */
    @Volatile
    var sessionInfo: AgentConfig? = null
        protected set
    /**
     * Probe handle for each subsystem whose payload hotspot query returned entries, in probe
     * order; collectHotspotTypes replaces the whole map at once.
     */
    @Volatile
    var hotspots: Map<Subsystem, ProbeMetaData> = emptyMap()
        private set
    /**
     * Any state whose isClosed is true is final, so later assignments are ignored, including those
     * from a load that is still running.
     */
    @Volatile
    protected var status: ToolResponse = status
        set(value) {
            // a closed session keeps its final status
            if (!field.status.isClosed) {
                field = value
            }
        }
    /**
     * Read from the analyzer metadata in load() and compared with the baseline's value to reject
     * mixed comparisons.
     */
    @Volatile
    var recordingType: MethodCallRecordingType? = null
        private set
    /**
     * True only for ZENDENO-format snapshots not recorded with ASYNC_SAMPLING; hasInvocationData
     * uses it to choose the ALL thread scope instead of RUNNING.
     */
    @Volatile
    var zendenoSnapshot = false
        private set
    /**
     * Filter level read from the snapshot in load(); createFilter maps it by enum name onto the
     * call tree FilterLevel.
     */
    @Volatile
    private var filter: FilterLevel = FilterLevel.DEFAULT
    /**
     * Future of the latest startLoadAsync submission; its cancelled flag drives isLoadCancelled,
     * and invokeWithSession waits on it when restoring.
     */
    @Volatile
    private var loadTask: Future<*>? = null
    /**
     * Single-entry cache for memoize; only the most recent key and value are kept.
     */
    @Volatile
    private var lastLookup: CachedLookup? = null
    /**
     * The key-to-id and id-to-key tables are kept in step and, together with nextId, guarded by
     * the monitor of keyIds rather than the session monitor.
     */
    private val keyIds: TObjectLongHashMap<SessionStableIdContent> = TObjectLongHashMap<SessionStableIdContent>()
    private val keysById = LongKeyedMap<SessionStableIdContent>()
    /**
     * Ids start at 1, so the lookup result of zero for a missing key in keyIds (the Trove default)
     * reads as unassigned.
     */
    private var nextId: Long = 1
    /**
     * Stamped at the start and end of withSession and at the end of load and runGuarded;
     * hibernateIfIdle measures idleness from it.
     */
    @Volatile
    protected var lastAccessNanos: Long = System.nanoTime()
    /**
     * Set by hibernate and cleared by invokeWithSession, which then reloads the snapshot.
     */
    private var hibernated = false
    /**
     * Optional comparison session; load, hibernate and close are passed on to it.
     */
    private val baseline: FileSnapshotSession?
    val queryCache = DescriptorCache()
    /**
     * Subsystems with data, in this order: CPU if present, then hotspot subsystems, then the heap
     * kind; assigned only when load reaches DATA_READY.
     */
    @Volatile
    var availableTypes: Collection<Subsystem> = emptyList()
        private set
    /**
     * Set by findDumpType when the heap dump command returns a non-empty result.
     */
    @Volatile
    var heapInfo: HeapDumpInfo? = null
    /**
     * Set by findDumpType for JFR snapshots that take the object count branch.
     */
    @Volatile
    var allObjects: ObjectCountData? = null
    /**
     * Poll interval reported to clients through progressMessage; resetWaitSeconds sets it equal to
     * waitSeconds, and the progress listener only ever lowers it.
     */
    @Volatile
    protected var pollSeconds: Int = 5
    /**
     * Expected load duration; the progress listener compares it with the wait constants to decide
     * how far to lower pollSeconds.
     */
    @Volatile
    protected var waitSeconds: Int = 5
        private set
    /**
     * Phase reported by the progress listener while loadHeapDumpAnalyzer runs, set back to null
     * when that method returns or throws.
     */
    @Volatile
    protected var loadingPhase: ProgressState? = null

    /**
     * The baseline gets the negated id, no heap dump loading and no baseline of its own, so
     * session 7 compares against a baseline session -7.
     */
    init {
        this.baseline = if (baselineFile != null) FileSnapshotSession(-sessionId, false, baselineFile, null) else null
    }

    /**
     * True once the status is closed, which invokeWithSession rejects and startLoadAsync skips.
     */
    fun isUnavailable(): Boolean {
        return this.status.status.isClosed
    }

    /**
     * invokeWithSession polls this flag for a short time before it gives up.
     */
    val isDataNotReady: Boolean
        get() = this.status.status.isPending

    fun isInstrumentation(): Boolean = recordingType == MethodCallRecordingType.INSTRUMENTATION

    /**
     * Closes the opened snapshot, and the baseline's, but leaves status at DATA_READY so that
     * invokeWithSession detects the hibernated state and reloads.
     */
    @Synchronized
    protected fun hibernate() {
        this.hibernated = true
        this.release()
        this.baseline?.hibernate()
    }

    /**
     * Shared by hibernate and close; it stops a running load before closing the snapshot, so the
     * two do not overlap on the file.
     */
    @Synchronized
    private fun release() {
        // cancel(true) interrupts a load that is still running. The progress listener and
        // loadHeapDumpAnalyzer then see isLoadCancelled and throw CancelException, which
        // load() does not log as an error.
        this.loadTask?.cancel(true)
        // A failure to close is logged, but the reference is still cleared so that a later load
        // opens the file afresh.
        try {
            this.loadedSnapshot?.close()
        } catch (e: Exception) {
            ProfilerMcpServer.logError(e)
        } finally {
            this.loadedSnapshot = null
        }
    }

    /**
     * The terminal status is set before releasing, so results from a load that is still running
     * can no longer change the status afterwards.
     */
    override fun close() {
        this.status = ToolResponse.forPreparing(SessionState.NO_SESSION)
        this.release()
        this.baseline?.close()
    }

    /**
     * Only a DATA_READY session that is not hibernated qualifies; with idleTime of 10 minutes, a
     * session last touched 11 minutes ago is hibernated.
     */
    fun hibernateIfIdle(idleTime: Duration) {
        if (!this.hibernated && this.status.status == SessionState.DATA_READY) {
            if ((System.nanoTime() - this.lastAccessNanos).toDuration(DurationUnit.NANOSECONDS) > idleTime) {
                ProfilerMcpServer.logInfo("Hibernating current session after $idleTime")
                this.hibernate()
            }
        }
    }

    /**
     * Repeated calls with the same data type and internal id return the same id; the first new key
     * gets 1 and the next gets 2. The maps are never cleared, so ids stay valid across
     * hibernation.
     */
    fun getOrAssignId(dataType: McpDataType, internalId: Int): Long {
        synchronized(
            this.keyIds
        ) {
            val key = SessionStableIdContent(dataType, internalId)
            var id = this.keyIds.get(key)
            if (id <= 0L) {
                id = this.nextId++
                this.keyIds.put(key, id)
                this.keysById.put(id, key)
            }
            return id
        }
    }

    /**
     * Ids this session never handed out, including ids from another session, end in
     * MissingArgumentException.
     */
    fun getKeyById(id: Long): SessionStableIdContent {
        synchronized(this.keyIds) {
            return this.keysById.get(id)
                ?: throw MissingArgumentException("did not find ${"id"} $id in current session.")
        }
    }

    /**
     * Reads filter and sessionInfo into locals, so the returned provider keeps the values from the
     * time of the call.
     */
    fun createFilter(): FilterProvider {
        val configFilter = this.filter
        val config = this.sessionInfo
        // Without sessionInfo (no snapshot loaded, or not a ZENDENO or JFR format) the filter
        // rejects every class name.
        return if (config != null) FilterProvider { className ->
            !config.filters.isExcluded(
                className,
                com.zendeno.core.calltree.FilterLevel.valueOf(configFilter.name)
            )
        } else FilterProvider {
            false
        }
    }

    /**
     * A heap dump load of a .jfr file, or of a file whose data directory already holds an index
     * file, gets the minimum wait; other heap dump loads are sized by file length. Non-heap loads
     * and missing files get the minimum.
     */
    protected fun prepareLoading() {
        val waitSeconds: Int =
            if (this.snapshotFile.isFile && this.loadHeapDump) {
                val lowerCase: String = this.snapshotFile.name.lowercase(Locale.ROOT)
                if (lowerCase.endsWith(".jfr") || HeapDumpStorage.getIndexFile(SnapshotStorage.getDataDirectory(this.snapshotFile))
                        .isFile
                ) MIN_WAIT_SECONDS else estimateWaitSeconds()
            } else {
                MIN_WAIT_SECONDS
            }
        this.resetWaitSeconds(waitSeconds)
        // Goes through the status setter, so a session that is already closed stays closed.
        this.status = ToolResponse.forCheckStatus(SessionState.LOADING, LOADING_MESSAGE)
    }

    /**
     * The thresholds are strict: a 2,000,000,000-byte file exceeds 1e9 but not 5e9 and gets 30
     * seconds, while exactly 500,000,000 bytes gets 5.
     */
    private fun estimateWaitSeconds(): Int {
        val length: Long = this.snapshotFile.length()
        return if (length > 5000000000L) MAX_WAIT_SECONDS
        else if (length > 1000000000L) LONG_WAIT_SECONDS
        else if (length > 500000000L) MEDIUM_WAIT_SECONDS
        else MIN_WAIT_SECONDS
    }

    /**
     * Resets both values together; the progress listener later lowers pollSeconds on its own.
     */
    protected fun resetWaitSeconds(seconds: Int) {
        this.waitSeconds = seconds
        this.pollSeconds = seconds
    }

    /**
     * The monitor of this session is taken first and then the baseline's, whose view becomes the
     * block's second argument.
     */
    @Synchronized
    fun <T> withSession(
        block: (ProfilerContext, ProfilerContext?) -> T
    ): T {
        // It is stamped again in finally, so idle time counts from the end of a long call and not
        // from its start.
        this.lastAccessNanos = System.nanoTime()
        try {
            return if (this.baseline != null) this.baseline.withSession { delta, _ ->
                invokeWithSession(
                    this, block, delta
                )
            } else invokeWithSession(this, block, null)
        } finally {
            this.lastAccessNanos = System.nanoTime()
        }
    }

    /**
     * When true, load() puts the snapshot's absolute path into the DATA_READY response; otherwise
     * the path is an empty string.
     */
    protected abstract fun supportsStop(): Boolean

    /**
     * Runs on the loader thread when started by startLoadAsync. Every outcome ends up in status;
     * exceptions are caught rather than thrown.
     */
    fun load() {
        this.prepareLoading()
        if (this.loadedSnapshot != null) {
            return
        }
        if (!this.snapshotFile.isFile) {
            this.status = ToolResponse.forPreparing(SessionState.FILE_NOT_FOUND)
            return
        }
        // The baseline is loaded on the same thread before this snapshot, so its recordingType is
        // known for the check below.
        this.baseline?.load()
        try {
            val absolutePath: String = if (this.supportsStop()) this.snapshotFile.absolutePath else ""
            val analyzer: Snapshot = this.loadHeapDumpAnalyzer()
            val contents = analyzer.contents
            this.recordingType = analyzer.metadata
            this.zendenoSnapshot =
                contents?.format == SnapshotFormat.ZENDENO && this.recordingType != MethodCallRecordingType.ASYNC_SAMPLING
            // Stored before loadedSnapshot is published, so createFilter sees the snapshot's level
            // once the session is ready.
            val filterSettings: FilterLevel = analyzer.snapshotInfo
            this.filter = filterSettings
            this.loadedSnapshot = analyzer
            // The baseline must have the same recording type; otherwise the status becomes ERROR
            // and no types are published.
            if (this.baseline != null && this.recordingType != this.baseline.recordingType) {
                this.status = ToolResponse.forPreparing(
                    SessionState.ERROR,
                    "Cannot compare snapshots with different recording types."
                )
                return
            }
            // Subsystems with data, paired with the tool names that are suggested in the response.
            val linkedList1: MutableList<Subsystem> = ArrayList()
            val linkedList2: MutableList<String> = ArrayList()
            // Session info, CPU data and probe hotspots are only collected for ZENDENO and JFR
            // snapshots. For other formats only the heap data check below applies.
            if (contents.format == SnapshotFormat.ZENDENO || contents.format == SnapshotFormat.JFR) {
                this.initSessionInfo(analyzer)
                if (this.hasInvocationData(analyzer)) {
                    linkedList1.add(Subsystem.CPU)
                }
                linkedList1.addAll(this.collectHotspotTypes(contents!!, analyzer))
            } else if (analyzer.hasErrors()) {
                this.status = ToolResponse.forPreparing(SessionState.ERROR)
            }
            // This step is skipped once the status is closed, for example after close() ran during
            // loading.
            if (!this.status.status.isClosed) {
                if (linkedList1.isNotEmpty()) {
                    linkedList2.add("get_performance_hotspots")
                }
                // Heap data is added last, so availableTypes lists it after CPU and the hotspot
                // subsystems.
                val dumpType: Subsystem? = this.findDumpType(analyzer, contents.format)
                if (dumpType != null) {
                    linkedList1.add(dumpType)
                    linkedList2.add("get_heap_data")
                }
                val snap: String? =
                    SnapshotInfoSerializer.serialize(contents!!, analyzer, this.heapInfo)
                this.availableTypes = linkedList1
                val displayNames: List<String> = linkedList1.map { it.name }
                // CPU data plus a usable heap dump give the hint "get_performance_hotspots or
                // get_heap_data".
                val joinToString: String = linkedList2.joinToString(" or ")
                this.status = ToolResponse(
                    SessionState.DATA_READY,
                    displayNames,
                    joinToString,
                    absolutePath,
                    "",
                    snap
                )
            }
        } catch (e: Exception) {
            // Cancelled loads are not logged but still end in ERROR, which the setter ignores if
            // close() already set a closed status.
            if (!this.isLoadCancelled && e !is CancelException) {
                ProfilerMcpServer.logError(e)
            }
            this.status = ToolResponse.forPreparing(SessionState.ERROR, "")
        } finally {
            this.lastAccessNanos = System.nanoTime()
        }
    }

    /**
     * Opens the file with a listener that tracks the phase, re-estimates the wait and lowers the
     * poll interval as loading nears its end.
     */
    private fun loadHeapDumpAnalyzer(): Snapshot {
        try {
            val loadSettings = TraceOptions(
                31 - (if (this.loadHeapDump) 0 else 4),
                null,
                EnumSet.copyOf(EventType.all() - EventType.EVENT_BROWSER)
            )
            val analyzer = Snapshot.open(
                this.snapshotFile,
                loadSettings,
                true,
                ObfuscatorType.NONE,
                null,
                ConfigManager.getInstance().getLicenseSettings().getLoadOptions(),
                object : ProgressListener {
                    private var waitEstimated = false
                    private var pollReduced = false
                    private var pollReducedAgain = false
                    private var lastState: ProgressState? = null
                    // A 2 GB file gives waitSeconds 30 at the first phase above level 0. At
                    // STORING_DOMINATOR_TREE pollSeconds drops to min(15, 30) = 15, and at a later
                    // event past 80 percent or a higher phase it drops to min(5, 15) = 5.
                    override fun progressAvailable(progressEvent: ProgressInfo) {
                        if (this.lastState != progressEvent.phase) {
                            lastState = progressEvent.phase
                            loadingPhase = progressEvent.phase
                        }
                        // This runs once, on the first phase above level 0, replacing the estimate
                        // from prepareLoading with one based on file length.
                        if (!this.waitEstimated &&
                            progressEvent.phase.level > 0
                        ) {
                            resetWaitSeconds(estimateWaitSeconds())
                            this.waitEstimated = true
                        }
                        if (waitSeconds > SHORT_WAIT_SECONDS) {
                            if (!this.pollReduced) {
                                // && binds tighter than ||, so this matches STORING_DOMINATOR_TREE
                                // at any percent, or CALCULATING_RETAINED_SIZES above 80 percent.
                                if (progressEvent.phase === ProgressState.STORING_DOMINATOR_TREE || progressEvent.phase === ProgressState.CALCULATING_RETAINED_SIZES && progressEvent.percent > 80) {
                                    this.pollReduced = true
                                    pollSeconds =
                                        min(
                                            (if (waitSeconds > LONG_WAIT_SECONDS) 30 else if (waitSeconds > MEDIUM_WAIT_SECONDS) MEDIUM_WAIT_SECONDS else MIN_WAIT_SECONDS * 2),
                                            pollSeconds
                                        )
                                }
                            } else if (!this.pollReducedAgain && (progressEvent.phase === ProgressState.STORING_DOMINATOR_TREE && progressEvent.percent > 80 || progressEvent.phase.level > ProgressState.STORING_DOMINATOR_TREE.level)) {
                                this.pollReducedAgain = true
                                pollSeconds =
                                    min(if (waitSeconds > LONG_WAIT_SECONDS) SHORT_WAIT_SECONDS else MIN_WAIT_SECONDS, pollSeconds)
                            }
                        }
                        // Throwing here aborts Snapshot.open from inside the progress callback.
                        if (isLoadCancelled) {
                            throw CancelException()
                        }
                    }
                })
            // A cancel that arrives after open has returned is handled here by releasing the
            // contents before signalling cancellation.
            if (this.isLoadCancelled) {
                ProfilerMcpServer.logInfo("Cancelled snapshot loading")
                analyzer.contents?.release()
                throw CancelException()
            } else {
                return analyzer
            }
        } finally {
            this.loadingPhase = null
        }
    }

    /**
     * False when no load task was ever submitted.
     */
    protected val isLoadCancelled: Boolean
        get() = this.loadTask?.isCancelled() ?: false

    /**
     * A heap dump without errors yields HEAP_DUMP. Otherwise a JFR snapshot, including one whose
     * heap dump has errors, is checked for object counts. Any other case yields null.
     */
    private fun findDumpType(analyzer: Snapshot, format: SnapshotFormat): Subsystem? {
        if (analyzer.hasHeapDump() && !analyzer.hasErrors()) {
            val parameters = HeapDumpParameters(true, false, true, true, false)
            val result = analyzer.execute(CommandType.HEAP_DUMP, parameters)!! as HeapDumpResult
            if (!result.isEmpty()) {
                this.heapInfo = HeapDumpInfo.fromDumpInfo(result)
                return Subsystem.HEAP_DUMP
            }
        } else if (format === SnapshotFormat.JFR) {
            this.allObjects = analyzer.execute(CommandType.TOTAL_HEAP_USAGE, AllObjectsParameters(false)) as? ObjectCountData
            val objectCounts: ObjectCountData? = this.allObjects
            val collection: Collection<*>? = objectCounts?.entries
            if (collection != null) {
                if (!collection.isEmpty()) {
                    return Subsystem.HEAP_OBJECT_COUNT
                }
            }
        }
        return null
    }

    /**
     * True when at least one top-level node of the method-level invocation tree has a positive
     * value and its method counts as tracked.
     */
    private fun hasInvocationData(analyzer: Snapshot): Boolean {
        return if (analyzer.dataAvailability.isCpuData) {
            val parameters = CpuRequestParameters<Any>()
            parameters.aggregationLevel = AggregationLevel.METHOD
            parameters.threadStatus = if (this.zendenoSnapshot) CallTreeScope.ALL else CallTreeScope.RUNNING
            val result = analyzer.execute(CommandType.INVOCATION_TREE_UPDATE, parameters)!!
            for (node: CallTreeNode2 in (result as SubtreeData).rootNode.childIterator().asSequence()) {
                if (node.value > 0L && MethodFilters.isTrackedMethod(analyzer.classRegistry.findMethodDesc(node.time))) {
                    return true
                }
            }
            false
        } else {
            false
        }
    }

    // The snapshot's probes are FrontendProbeMetaData; the hot spot trees take core.heap.ProbeMetaData, read here
    // from the probe's name and payload type in its stream form (without the extended block).
    private fun toHandle(probe: FrontendProbeMetaData): ProbeMetaData {
        val bytes = java.io.ByteArrayOutputStream()
        java.io.DataOutputStream(bytes).use { it.writeUTF(probe.probeName); it.writeInt(probe.payloadType); it.writeBoolean(false) }
        return ProbeMetaData().apply { readFrom(java.io.DataInputStream(java.io.ByteArrayInputStream(bytes.toByteArray()))) }
    }

    /**
     * Each probe is matched to the subsystem whose agent probe for this format has the same name.
     * GC and subsystems without a probe are skipped, and a subsystem is kept only if its hotspot
     * query returns entries.
     */
    private fun collectHotspotTypes(contents: SnapshotContents, analyzer: Snapshot): List<Subsystem> {
        val linkedList: MutableList<Subsystem> = ArrayList()
        val linkedHashMap: MutableMap<Subsystem, ProbeMetaData> = LinkedHashMap()
        for (handle: ProbeMetaData in analyzer.probes.map(::toHandle)) {
            var subsystem: Subsystem? = null
            for (candidate: Subsystem in Subsystem.all) {
                val agentProbe = candidate.agentFor(contents.format)
                if (agentProbe != null && agentProbe.name == handle.probeName) {
                    subsystem = candidate
                    break
                }
            }
            if (subsystem != null && subsystem.probe != null && subsystem.probe != Probe2.GC) {
                val parameters = PayloadHotspotsUpdateParameters()
                parameters.aggregationLevel = AggregationLevel.METHOD
                parameters.threadStatus = CallTreeScope.ALL
                parameters.probeName = subsystem.agentFor(contents.format)?.name ?: ""
                val collection: Collection<*> =
                    (analyzer.execute(CommandType.PAYLOAD_HOTSPOT_UPDATE, parameters)!! as PayloadHotspotResponse).hotspots
                if (!collection.isEmpty()) {
                    linkedList.add(subsystem)
                    linkedHashMap[subsystem] = handle
                }
            }
        }
        this.hotspots = linkedHashMap
        return linkedList
    }

    /**
     * Inline, so the return in catch leaves runGuarded itself; failures follow the same logging
     * and ERROR rule as load.
     */
    protected inline fun runGuarded(errorMessage: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            if (!isLoadCancelled && e !is CancelException) {
                ProfilerMcpServer.logError(e)
            }
            status = ToolResponse.forPreparing(SessionState.ERROR, errorMessage)
            return
        } finally {
            lastAccessNanos = System.nanoTime()
        }
    }

    /**
     * A stored configuration is imported from the snapshot's config XML; otherwise a new config
     * carries only the session id.
     */
    private fun initSessionInfo(analyzer: Snapshot) {
        val settings = analyzer.sessionSettings
        this.sessionInfo = if (settings.hasStoredConfig()) {
            ConfigManager.importSession(
                SessionRequest().apply { setSessionId(settings.sessionId); setConfigXml(analyzer.contents!!.configContent) },
                0,
                true
            )
        } else {
            AgentConfig().apply {
                setSessionId(settings.sessionId.toString())
            }
        }
    }

    /**
     * The executor has one thread, so loads of all sessions run one at a time in submission order;
     * each call replaces loadTask.
     */
    open fun startLoadAsync() {
        if (!isUnavailable()) {
            this.loadTask = LOADER_EXECUTOR.submit(Runnable {
                loadIfAvailable()
            })
        }
    }

    /**
     * The check is repeated because a session can be closed while its task is waiting in the
     * queue.
     */
    protected open fun loadIfAvailable() {
        if (!isUnavailable()) {
            load()
        }
    }

    /**
     * Only a match with the last key hits the cache, so alternating keys recompute each time. The
     * caller must use the same C for a given key, because the cast is unchecked.
     */
    fun <C : Any> memoize(key: McpDataType, function: () -> C): C {
        val cached: CachedLookup? = this.lastLookup
        if (cached != null && cached.key == key) {
            @Suppress("UNCHECKED_CAST")
            return cached.value as C
        }
        val value: C = function.invoke()
        this.lastLookup = CachedLookup(key, value)
        return value
    }

    /**
     * Serializes the status together with the current poll interval and loading phase.
     */
    protected val progressMessage: String
        get() = status.toJson(pollSeconds, loadingPhase)

    /**
     * The detailed flag is not used here; subclasses can override this method.
     */
    open fun statusText(detailed: Boolean): String {
        return progressMessage
    }

    private class CachedLookup(val key: McpDataType, val value: kotlin.Any)

    /**
     * The initial status is LOADING for an existing file and FILE_NOT_FOUND otherwise; init then
     * runs prepareLoading to set the first wait estimate.
     */
    class FileSnapshotSession(
        id: Int,
        loadHeapDump: Boolean,
        snapshotFile: File,
        baselineFile: File?
    ) : SnapshotSession(
        id,
        loadHeapDump,
        snapshotFile,
        baselineFile,
        if (snapshotFile.isFile) ToolResponse.forCheckStatus(
            SessionState.LOADING,
            LOADING_MESSAGE
        )
        else ToolResponse.forPreparing(SessionState.FILE_NOT_FOUND)
    ) {

        /**
         * File sessions report an empty path in the DATA_READY response.
         */
        override fun supportsStop(): Boolean {
            return false
        }

        init {
            prepareLoading()
        }
    }

    companion object {
        const val LOADING_MESSAGE: String = "Loading snapshot file. Data will be available soon."
        const val DEFAULT_WAIT_SECONDS: Int = 10
        private const val MIN_WAIT_SECONDS = 5
        private const val SHORT_WAIT_SECONDS = 10
        private const val MEDIUM_WAIT_SECONDS = 15
        private const val LONG_WAIT_SECONDS = 30
        private const val MAX_WAIT_SECONDS = 60
        /**
         * A missing or non-numeric property value falls back to 120 seconds.
         */
        private val RESTORE_TIMEOUT_SECONDS = System.getProperty("zendeno.restoreTimeOut")?.toLongOrNull() ?: 120L
        /**
         * One worker shared by all sessions, so a large load delays the loads queued behind it.
         */
        private val LOADER_EXECUTOR: ExecutorService =
            Executors.newSingleThreadExecutor()

        // Restores a hibernated session and waits briefly for pending data before running the block.
        private fun <T> invokeWithSession(
            session: SnapshotSession,
            function: (ProfilerContext, ProfilerContext?) -> T,
            other: ProfilerContext?
        ): T {
            // Restoring waits for the reload for up to RESTORE_TIMEOUT_SECONDS (default 120, or
            // the zendeno.restoreTimeOut property). A timeout or a load failure is ignored here
            // and shows up in the checks below.
            if (session.hibernated && session.status.status === SessionState.DATA_READY) {
                // The session is marked not hibernated before the reload starts, so a concurrent
                // idle check can hibernate it again only after it reaches DATA_READY.
                ProfilerMcpServer.logInfo("Restoring current session")
                session.hibernated = false
                session.status = ToolResponse.forCheckStatus(
                    SessionState.LOADING,
                    LOADING_MESSAGE
                )
                session.startLoadAsync()
                try {
                    session.loadTask?.get(RESTORE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                } catch (e: Exception) {
                }
            }
            if (session.isUnavailable()) {
                throw MissingArgumentException("Session is not available. Status is '${session.status.status}'.")
            }
            val startNanos = System.nanoTime()
            // Polls every 100 ms for up to 10 seconds; toSeconds truncates, so the loop stops once
            // 10 full seconds have passed.
            while (session.isDataNotReady && TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startNanos) < SHORT_WAIT_SECONDS) {
                Thread.sleep(100L)
            }
            if (session.isDataNotReady) {
                throw MissingArgumentException("Data is not ready yet. Use check_status and wait for ${SessionState.DATA_READY}'.")
            }
            // A load can end without a snapshot, for example after a recording type mismatch, so
            // the snapshot is checked here separately.
            val snapshot = session.loadedSnapshot ?: throw MissingArgumentException("Session is not available.")
            val view = SnapshotSession2(session, snapshot)
            // With a baseline, both views are wrapped in CachingSessionDecorator sharing this
            // session's queryCache; without one, the plain view is passed.
            return if (other == null) function(view, null) else function(CachingSessionDecorator(view, session.queryCache), CachingSessionDecorator(other, session.queryCache))
        }
    }

}
