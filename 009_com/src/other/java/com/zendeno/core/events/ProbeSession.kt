/*
 * Answers profiling commands for one recorded session by mapping each CommandType to a response
 * builder. Per-probe aggregators are built once at construction, keyed by probe name, and serve
 * the probe commands. Call trees are rebuilt on demand by reading dataFile and merging the
 * per-thread trees from threadRegistry. The result then passes through a fixed pipeline: display
 * mode, time range, path filter, view filter, an optional copy, then totals. Mutable state carries
 * over between calls: viewFilter set by SET_VIEW_FILTER, the first-call flag for thread
 * descriptions, and three buffers that are swapped out on request.
 */
package com.zendeno.core.events

import com.zendeno.agent.commands.CommandArgument
import com.zendeno.agent.probe.ProbeKey
import com.zendeno.agent.util.probes.limits.LimitSettings
import com.zendeno.core.analysis.ClassPredicate
import com.zendeno.core.analysis.FilterState
import com.zendeno.core.analysis.NameSettings
import com.zendeno.core.analysis.TimeRangeProcessor
import com.zendeno.core.analysis.TreeTotals
import com.zendeno.core.analysis.ViewFilterApplier
import com.zendeno.core.analysis.transform.DisplayModeProcessor
import com.zendeno.core.analysis.transform.HotspotProcessor
import com.zendeno.core.events.jfr.RecordingIndex
import com.zendeno.core.events.jfr.RecordingSource
import com.zendeno.core.gc.reader.RecordingTreeBuilder
import com.zendeno.core.probe.events.EventAggregator
import com.zendeno.core.events.probes.ExceptionPair
import com.zendeno.core.probe.events.ExceptionPairTelemetry
import com.zendeno.core.events.probes.IoEvent
import com.zendeno.core.events.probes.IoEventAggregator
import com.zendeno.core.events.probes.MonitorEvent
import com.zendeno.core.events.probes.MonitorEventAggregator
import com.zendeno.core.probe.events.ProbeType
import com.zendeno.core.heap.CallTreeNode
import com.zendeno.core.heap.CallTreeRoot
import com.zendeno.core.heap.ClassDescription
import com.zendeno.core.heap.DisplayMode
import com.zendeno.core.heap.HeapObject
import com.zendeno.core.heap.MethodInfo
import com.zendeno.core.heap.MonitorInfo
import com.zendeno.core.heap.MonitorRecord
import com.zendeno.core.heap.ObjectInfo
import com.zendeno.core.heap.ResolverMode
import com.zendeno.core.heap.ThreadDescription
import com.zendeno.core.heap.ViewFilter
import com.zendeno.core.source.CommandType
import com.zendeno.core.session.JfrSession
import com.zendeno.core.protocol.naming.NamingContext
import com.zendeno.core.protocol.requests.CallTreeRequest
import com.zendeno.core.protocol.requests.ExpandNodeRequest
import com.zendeno.core.protocol.requests.FindCallTreeThreadRequest
import com.zendeno.core.protocol.requests.FindHotspotThreadRequest
import com.zendeno.core.protocol.requests.HotspotTreeRequest
import com.zendeno.core.protocol.requests.IndependentCpuTreeRequest
import com.zendeno.core.protocol.requests.MonitorStatsRequest
import com.zendeno.core.protocol.requests.NameFormat
import com.zendeno.core.protocol.requests.PayloadCallTreeRequest
import com.zendeno.core.protocol.requests.PayloadHotspotRequest
import com.zendeno.core.protocol.requests.ProbeEventDataRequest
import com.zendeno.core.protocol.requests.QuickInfoRequest
import com.zendeno.core.protocol.requests.ThreadQueryRequest
import com.zendeno.core.protocol.requests.TimeRange
import com.zendeno.core.protocol.requests.ViewFilterCommand
import com.zendeno.core.protocol.requests.ViewRequest
import com.zendeno.core.protocol.requests.allocations.AllocationClassesRequest
import com.zendeno.core.protocol.requests.allocations.AllocationHotspotRequest
import com.zendeno.core.protocol.requests.allocations.AllocationTreeRequest
import com.zendeno.core.protocol.responses.AckResponse
import com.zendeno.core.protocol.responses.CallTreeBuilder
import com.zendeno.core.protocol.responses.CallTreeResponse
import com.zendeno.core.protocol.responses.CallTreeThreadsResponse
import com.zendeno.core.protocol.responses.ClassResolver
import com.zendeno.core.protocol.responses.CommandResponse
import com.zendeno.core.protocol.responses.CpuTreeResponse
import com.zendeno.core.protocol.responses.GcReport
import com.zendeno.core.protocol.responses.HotspotThreadsResponse
import com.zendeno.core.protocol.responses.HotspotTreeResponse
import com.zendeno.core.protocol.responses.MonitorUsageResponse
import com.zendeno.core.protocol.responses.ProbeBuffer
import com.zendeno.core.protocol.responses.ProbeDescriptionsResponse
import com.zendeno.core.protocol.responses.ProbeTelemetriesResponse
import com.zendeno.core.protocol.responses.SessionInfo.TelemetryOptions
import com.zendeno.core.protocol.responses.ThreadDescriptionsResponse
import com.zendeno.core.protocol.responses.classes.ClassTable
import com.zendeno.core.snapshot.reader.FieldLayout
import com.zendeno.core.util.collections.cache.Cache

import java.io.Closeable
import java.io.File
import java.util.ArrayList
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.function.Consumer
import java.util.function.Predicate

class ProbeSession(
    val storage: JfrSession,
    hasCpu: Boolean,
    private val config: MethodDescResolver,
    private val threadRegistry: Cache<ThreadRecord>,
    private val dataFile: File,
    private val allocationTracker: AllocationTracker,
    private var threadDumpSource: ProbeBuffer,
    private var threadDumpBuffer: CallTreeBuilder,
    socketProbes: List<IoEvent>,
    fileProbes: List<IoEvent>,
    monitorThreads: List<MonitorEvent>,
    monitorRecords: List<MonitorRecord>,
    exceptionPairs: List<ExceptionPair>,
    exceptionLimits: Pair<LimitSettings, LimitSettings>?,
    val startTimeValue: Long,
    val endTimeValue: Long,
    val services: ProfilerServices,
    private val browserSource: RecordingSource,
    private var threadSnapshotBuffer: GcReport
) : Closeable {

    /**
     * Filled in init in the order socket, file, monitor, exception; the LinkedHashMap keeps that
     * order for probe descriptions and telemetries. Keys come from each aggregator's
     * probe.probeName, so an aggregator whose name repeats an earlier one would replace it.
     */
    private val probesByName: Map<String, EventAggregator<*>>

    /**
     * A null value means no view filter; SET_VIEW_FILTER stores an empty filter as null too. Call
     * tree, hotspot and thread-search builds read this field, while INDEPENDENT_CPU_TREE uses the
     * filter carried in its request.
     */
    var viewFilter: ViewFilter? = null

    /**
     * IdentityHashMap compares String references, not contents, so the same name passed as two
     * distinct String instances gets two separate keys.
     */
    private val probeIds = IdentityHashMap<String, ProbeKey>()
    /**
     * Next id to hand out; starts at 1 and only changes under the probeIds lock in
     * getOrCreateProbe.
     */
    private var nextProbeId = 1
    /**
     * Flips to true on the first captureThreadDescriptions call and never resets, so only that
     * first reply carries full descriptions.
     */
    private var threadsInitialized = false

    /**
     * Computed once in init from the constructor inputs; later buffer swaps do not update it.
     */
    val telemetryOptions: TelemetryOptions

    /**
     * Delegates class and object lookups to storage, fetching classDescProvider() or
     * objectProvider() anew on every call. resolverMode is fixed at NONE, and resolveAll and
     * formatName return fixed empty results without consulting storage.
     */
    val classResolver: ClassResolver = object : ClassResolver {
        override fun resolverMode(): ResolverMode = ResolverMode.NONE

        override fun classById(id: Long): ClassDescription? = storage.classDescProvider().classById(id)

        override fun classTable(): ClassTable = storage.classDescProvider().classTable()

        override fun findClass(predicate: Predicate<ClassDescription>): ClassDescription? =
            storage.classDescProvider().findClass(predicate)

        override fun getClassDesc(id: Long): ClassDescription? = storage.classDescProvider().getClassDesc(id)

        override fun objectInfo(id: Long): ObjectInfo? = storage.objectProvider().objectInfo(id)

        override fun resolveAll(name: String): List<Any> = emptyList()

        override fun formatName(name: String, context: NamingContext): String = ""

        override fun findObjectInfo(predicate: Predicate<ObjectInfo>): ObjectInfo? =
            storage.objectProvider().findObjectInfo(predicate)

        override fun heapObject(id: Long): HeapObject? = storage.objectProvider().heapObject(id)

        override fun lookupObjectInfo(id: Long): ObjectInfo? = storage.objectProvider().lookupObjectInfo(id)

        override fun forEachHeapObject(consumer: Consumer<HeapObject>) {
            storage.objectProvider().forEachHeapObject(consumer)
        }
    }

    /**
     * Each aggregator receives this session while the constructor is still running, before
     * probesByName and telemetryOptions are assigned.
     */
    init {
        val entries = LinkedHashMap<String, EventAggregator<*>>()
        val telemetryFlags = LinkedHashMap<String, Boolean>()

        val socketProbe = IoEventAggregator(this, socketProbes, ProbeType.SOCKET)
        entries[socketProbe.probe.probeName] = socketProbe
        // A probe's telemetry flag is true only when events were supplied for it.
        telemetryFlags[socketProbe.probe.probeName] = socketProbes.isNotEmpty()

        val fileProbe = IoEventAggregator(this, fileProbes, ProbeType.FILE)
        entries[fileProbe.probe.probeName] = fileProbe
        telemetryFlags[fileProbe.probe.probeName] = fileProbes.isNotEmpty()

        val monitorProbe = MonitorEventAggregator(this, monitorThreads, monitorRecords)
        entries[monitorProbe.probe.probeName] = monitorProbe
        // The monitor flag depends only on monitorThreads; monitorRecords alone leave it false.
        telemetryFlags[monitorProbe.probe.probeName] = monitorThreads.isNotEmpty()

        // Missing limits default to a pair of fresh LimitSettings, but the flag on the next lines
        // still treats given limits as enabled even with no exception pairs.
        val limits = exceptionLimits ?: Pair(LimitSettings(), LimitSettings())
        val exceptionProbe = ExceptionPairTelemetry(this, exceptionPairs, limits)
        entries[exceptionProbe.probe.probeName] = exceptionProbe
        telemetryFlags[exceptionProbe.probe.probeName] = exceptionLimits != null || exceptionPairs.isNotEmpty()

        // The GC entry appears only in the telemetry flags; it has no aggregator, so it is absent
        // from probe descriptions and probe telemetries.
        telemetryFlags["builtin.GCProbe"] = threadSnapshotBuffer.isAvailable()
        probesByName = entries

        // Arguments are positional: CPU, tracked classes, tracked sites, recorded monitor history,
        // thread dumps present, GC data available, then the per-probe flags.
        telemetryOptions = TelemetryOptions(
            hasCpu,
            allocationTracker.trackedClasses().isNotEmpty(),
            allocationTracker.trackedSites().isNotEmpty(),
            storage.monitorUsageHistory().isRecorded(),
            threadDumpBuffer.threadDumps().isNotEmpty(),
            threadSnapshotBuffer.isAvailable(),
            telemetryFlags
        )
    }

    /**
     * Builds one description per registry thread. Later calls keep identity, names and times but
     * send 0L and empty byte and int arrays in place of the extra fields. For example, a second
     * call for thread 7 returns its id, name and start time with those three fields empty.
     */
    fun captureThreadDescriptions(): ThreadDescriptionsResponse {
        val snapshots = ArrayList<ThreadDescription>()

        if (!threadsInitialized) {
            // First request: send the full descriptions
            threadsInitialized = true
            for (thread in threadRegistry.values()) {
                snapshots.add(thread.description())
            }
        } else {
            // Subsequent requests: resend the descriptions with the extra data fields emptied
            for (thread in threadRegistry.values()) {
                val desc = thread.description()
                snapshots.add(
                    ThreadDescription(
                        desc.threadId, desc.threadName, desc.groupName,
                        desc.parentName, desc.threadStartTime,
                        desc.threadEndTime, 0L, ByteArray(0),
                        IntArray(0), desc.isVirtual, desc.isPlaceholder
                    )
                )
            }
        }
        return ThreadDescriptionsResponse(snapshots)
    }

    /**
     * Commands that read request use request!!, so a null request throws NullPointerException, and
     * a request of the wrong class throws ClassCastException. The result is null for unlisted
     * commands and for probe commands naming an unknown probe.
     */
    fun buildResponse(command: CommandType, request: CommandArgument?): CommandResponse? = when (command) {
        CommandType.THREAD_DESCRIPTIONS -> captureThreadDescriptions()
        // Returns the buffer held until now and installs a freshly initialized one, so two calls
        // never return the same instance.
        CommandType.TELEMETRY_DATA -> renewThreadDumpSource()
        CommandType.THREAD_DUMP -> swapThreadDumpBuffer()
        CommandType.INVOCATION_TREE_UPDATE -> buildCallTree(request!! as CallTreeRequest<*>)
        CommandType.INDEPENDENT_CPU_TREE -> buildIndependentCpuTree(request!! as IndependentCpuTreeRequest)
        CommandType.HOTSPOT_TREE_UPDATE -> buildHotspotTree(request!! as HotspotTreeRequest)
        CommandType.ALLOCATION_UPDATE -> allocationTracker.buildAllocationTree(request!! as AllocationTreeRequest, this)
        CommandType.ALLOCATION_HOTSPOT_UPDATE -> allocationTracker.buildAllocationHotspots(request!! as AllocationHotspotRequest, this)
        CommandType.EXPAND_ALLOCATION_NODE -> allocationTracker.expandAllocationNode(request!! as ExpandNodeRequest, this)
        CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE -> allocationTracker.expandHotspotNode(request!! as ExpandNodeRequest, this)

        CommandType.QUICK_INFO_ALLOCATION_NODE -> allocationTracker.quickInfo(request!! as QuickInfoRequest)
        CommandType.ALLOCATION_TREE_CLASSES -> allocationTracker.allocationTreeClasses(request!! as AllocationClassesRequest, this)
        CommandType.HEAP_USAGE -> allocationTracker.heapUsage()
        CommandType.ALL_OBJECTS -> allocationTracker.allObjects(storage.classDescProvider())
        CommandType.SET_VIEW_FILTER -> {
            val filter = (request!! as ViewFilterCommand).filter()
            // Normalizing an empty filter to null lets later builds skip ViewFilterApplier
            // entirely.
            viewFilter = if (filter == null || filter.isEmpty()) null else filter
            AckResponse()
        }
        CommandType.GET_PROBE_DESCRIPTIONS -> {
            val descriptions = ProbeDescriptionsResponse(true)
            for (tracker in probesByName.values) {
                // Each probe is listed under its probeName, and its payloadsName is mapped back to
                // the probe's display name.
                descriptions.probes()[tracker.probe.probeName] = tracker.probe
                descriptions.payloadNames()[tracker.probe.payloadsName] = tracker.probe.name
            }
            descriptions
        }
        CommandType.GET_PROBE_EVENT_DATA -> probesByName[(request!! as ProbeEventDataRequest).probeName()]?.buildSnapshot()
        CommandType.GET_PROBE_TELEMETRIES_DATA -> ProbeTelemetriesResponse(
            probesByName.values.map { it.buildTelemetry() }
        )
        CommandType.PAYLOAD_CALLTREE_UPDATE -> {
            val req = request!! as PayloadCallTreeRequest
            probesByName[req.probeName()]?.buildSample(req)
        }
        CommandType.PAYLOAD_HOTSPOT_UPDATE -> {
            val req = request!! as PayloadHotspotRequest
            probesByName[req.probeName()]?.buildCallTree(req)
        }
        CommandType.MONITOR_USAGE_HISTORY -> storage.monitorUsageHistory()
        CommandType.MONITOR_USAGE_CURRENT -> {
            val currentList = storage.currentMonitorUsage()
            // Only current usage is filled in; the second list is always empty here.
            val currentUsage = MonitorUsageResponse(currentList, ArrayList<MonitorInfo>(0))
            currentUsage
        }
        CommandType.MONITOR_USAGE_STATS -> {
            val moniRequest = (request!! as MonitorStatsRequest).query()
            val moniHistoryUsage = storage.monitorUsageHistory().entries()
            val moniDataSource = storage.classDescProvider()

            // Stats are built from the full recorded history, the thread registry and whether
            // monitor recording is enabled in the storage settings.
            MonitorUsageProbe.createStats(
                moniRequest, moniHistoryUsage, moniDataSource, threadRegistry,
                isMonitorEnabled()
            )
        }
        CommandType.FIND_CALL_TREE_THREAD -> buildThreadResult(request!! as FindCallTreeThreadRequest)
        CommandType.FIND_HOTSPOT_THREAD -> buildHotspotResult(request!! as FindHotspotThreadRequest)
        // The recording index is cast to RecordingIndex, which throws if the source returns
        // another index type.
        CommandType.JFR_BROWSER_DATA -> RecordingTreeBuilder(
            browserSource.index() as RecordingIndex,
            browserSource.eventTypes(),
            browserSource.settings(),
            browserSource.metadata(),
            config
        )
        CommandType.GC_DATA -> swapThreadSnapshotBuffer()
        else -> null
    }

    private fun isMonitorEnabled(): Boolean = storage.settings().isMonitorEnabled()

    /**
     * Hands the caller the accumulated builder and starts a new empty one, so each THREAD_DUMP
     * reply holds only what was added since the previous swap.
     */
    private fun swapThreadDumpBuffer(): CallTreeBuilder {
        val current = threadDumpBuffer
        threadDumpBuffer = CallTreeBuilder()
        return current
    }

    private fun renewThreadDumpSource(): ProbeBuffer {
        val previous = threadDumpSource
        threadDumpSource = ProbeBuffer(storage).also { it.initialize() }
        return previous
    }

    /**
     * The replacement GcReport is constructed from the one being returned, and the caller gets the
     * old instance.
     */
    private fun swapThreadSnapshotBuffer(): GcReport {
        val current = threadSnapshotBuffer
        threadSnapshotBuffer = GcReport(current)
        return current
    }

    /**
     * Reads the whole dataFile once and builds a separate tree for each selected thread; a null
     * selectedThreads list selects every thread. Each tree gets totals and then the view options
     * with isMerge false and the current viewFilter. Ids of threads whose processed tree passes
     * predicate are returned in cursor order, and use closes the reader even if an exception is
     * thrown.
     */
    private fun findMatchingThreads(
        request: ThreadQueryRequest<*>,
        predicate: (CallTreeRoot) -> Boolean
    ): List<Long> {
        val matched = ArrayList<Long>()
        FieldLayout.open(dataFile, 0L, dataFile.length(), false, null).use { content ->
            val iterator = threadRegistry.cursor()
            while (iterator.hasMore()) {
                iterator.advance()
                val snapshot = iterator.current()
                if (request.selectedThreads() != null && !request.selectedThreads().contains(iterator.current().description())) {
                    continue
                }
                // A fresh root per thread keeps one thread's samples from mixing into the next
                // thread's test.
                val tree = CallTreeRoot(0L, 0.toShort())
                snapshot.appendCallTree(content, tree, request.threadStateFilter())
                TreeTotals.compute(tree)
                val processed = applyViewOptions(tree, false, request, viewFilter)
                if (predicate(processed)) {
                    matched.add(snapshot.description().threadId)
                }
            }
        }
        return matched
    }

    /**
     * Walks down one matching child per path element and returns null as soon as a step is
     * missing. An empty path returns the tree itself.
     */
    private fun applyFilters(filters: List<MethodInfo>, tree: CallTreeNode?): CallTreeNode? {
        var current = tree
        for (filter in filters) {
            current = current?.findChild(filter)
        }
        return current
    }

    /**
     * An empty path returns an empty response without opening dataFile.
     */
    private fun buildHotspotResult(request: FindHotspotThreadRequest): HotspotThreadsResponse {
        val filters = request.path()
        if (filters.isEmpty()) {
            return HotspotThreadsResponse()
        }
        // The first path element's id is passed to HotspotProcessor, and multi-level mode is
        // chosen when the path has more than one element. With a path of three methods,
        // multi-level is true and applyFilters must then match all three from the hotspot root,
        // starting with the first.
        val lockWaitMethod = filters.first().id()
        val matchIds = findMatchingThreads(request, fun(tree: CallTreeRoot): Boolean {
            val hotspotTree = HotspotProcessor(
                classResolver,
                viewFilterPredicate(),
                false
            ).process(
                tree,
                request.hotspotType(),
                request.hotspotMode(),
                true,
                filters.size > 1,
                lockWaitMethod
            )!! as CallTreeRoot
            return applyFilters(filters, hotspotTree) != null
        })
        return HotspotThreadsResponse(matchIds)
    }

    /**
     * A thread matches when its view-processed tree contains the full request path starting below
     * the root.
     */
    private fun buildThreadResult(request: FindCallTreeThreadRequest): CallTreeThreadsResponse {
        val matchIds = findMatchingThreads(request) { tree ->
            applyFilters(request.path(), tree as CallTreeNode) != null
        }
        return CallTreeThreadsResponse(matchIds)
    }

    /**
     * The summary is taken from the filtered merged tree before hotspot processing, so it reflects
     * the call tree rather than the split hotspot tree.
     */
    private fun buildHotspotTree(request: HotspotTreeRequest): CommandResponse {
        val tree = buildCallTreeWithFilter(request, viewFilter)
        val processor = HotspotProcessor(classResolver, viewFilterPredicate(), false)

        val treeWithSplitTimes = processor.process(
            tree, request.hotspotType(), request.hotspotMode(), true, request.isMultiLevel(), request.methodId()
        )!! as CallTreeRoot
        return HotspotTreeResponse(storage, treeWithSplitTimes, tree.summary())
    }

    /**
     * Uses the filter carried in the request instead of the session's viewFilter.
     */
    private fun buildIndependentCpuTree(request: IndependentCpuTreeRequest): CpuTreeResponse {
        val tree = buildCallTreeWithFilter(request, request.viewFilter())
        return CpuTreeResponse(storage, tree)
    }

    private fun buildCallTree(request: CallTreeRequest<*>): CallTreeResponse {
        val tree = buildCallTreeWithFilter(request, viewFilter)
        return CallTreeResponse(storage, tree)
    }

    /**
     * All selected threads are appended into one shared root, so the result is a merge across
     * threads rather than one tree per thread. Totals are computed here before the view options,
     * and applyAllViewOptions computes them again on its result.
     */
    private fun buildCallTreeWithFilter(
        request: CallTreeRequest<*>,
        filter: ViewFilter?
    ): CallTreeRoot {
        val mergedTree = CallTreeRoot(0L, 0.toShort())

        FieldLayout.open(dataFile, 0L, dataFile.length(), false, null).use { reader ->
            val iterator = threadRegistry.cursor()
            while (iterator.hasMore()) {
                iterator.advance()
                val thread = iterator.current()
                if (request.selectedThreads() != null && !request.selectedThreads().contains(iterator.current().description())) {
                    continue
                }
                thread.appendCallTree(reader, mergedTree, request.threadStateFilter())
            }
        }

        TreeTotals.compute(mergedTree)
        return applyViewOptions(mergedTree, false, request, filter)
    }

    /**
     * Creates an empty node through node.createNode and fills it by visiting the source with a
     * ProbeEventCallback.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : CallTreeNode> copyAndRequest(node: T): T {
        val copy = node.createNode(0L, 0.toShort())
        node.visit(ProbeEventCallback(copy, node))
        return copy!! as T
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : CallTreeNode> applyFilterView(node: T, viewFilter: ViewFilter?, filterState: FilterState): T {
        return if (viewFilter != null) ViewFilterApplier.apply(
            node, classResolver, false, classResolver.resolverMode(), emptyList(), viewFilter, null, filterState, false, false
        )!! as T else node
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : CallTreeNode> applyDisplayMode(mode: NameFormat, node: T, filterState: FilterState): T {
        var current: CallTreeNode = node
        if (mode != NameFormat.METHOD) {
            current = DisplayModeProcessor(
                classResolver, { _: String -> false },
                NameSettings.of(classResolver).current(),
                mode, filterState
            ).process(node, true, true)!!
        }
        return current as T
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : CallTreeNode> applyTimeRange(
        timeRange: TimeRange?,
        mode: NameFormat,
        node: T,
        filterState: FilterState
    ): T {
        var current: CallTreeNode = node
        // A null or complete time range skips processing and returns the same instance.
        if (timeRange != null && !timeRange.isComplete()) {
            val processor = TimeRangeProcessor(classResolver, mode, false)
            processor.setFilterState(filterState)
            current = processor.process(node, timeRange, true, true)!!
        }
        return current as T
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : CallTreeNode> applyThreadFilters(filters: List<MethodInfo>?, node: T): T {
        if (!filters.isNullOrEmpty()) {
            var current: CallTreeNode? = node
            for (filter in filters) {
                if (current != null) {
                    current = current.findChild(filter)
                }
            }
            if (current != null) {
                return current as T
            }
        }
        return node
    }

    /**
     * Steps run in a fixed order, each feeding the next: display mode, time range, path filter,
     * then view filter. Identity checks record whether the first three steps returned the input
     * unchanged. Totals are recomputed on the final tree.
     */
    fun <T : CallTreeNode> applyAllViewOptions(
        node: T,
        isMerge: Boolean,
        displayMode: NameFormat,
        timeRange: TimeRange?,
        threadFilters: List<MethodInfo>?,
        viewFilter: ViewFilter?,
        filterState: FilterState = FilterState.DEFAULT
    ): T {
        val displayed = applyDisplayMode(
            displayMode, node, filterState
        )
        // Identity comparison (===) detects whether the step built a new tree, not whether the
        // contents differ.
        val unchangedByDisplay = node === displayed
        val timeFiltered = applyTimeRange(
            timeRange,
            displayMode,
            displayed,
            filterState
        )
        val unchangedByTime = unchangedByDisplay && node === timeFiltered
        val threadFiltered = applyThreadFilters(
            threadFilters,
            timeFiltered
        )
        var tree: T = applyFilterView(
            threadFiltered,
            viewFilter, filterState
        )
        // A copy is only made when none of the steps before the view filter produced a new tree
        if (unchangedByTime && node === threadFiltered && isMerge) {
            // This copy is taken even when the view filter step already produced a new tree.
            tree = copyAndRequest(tree)
        }
        TreeTotals.compute(tree)
        // Negative root totals are clamped to 0L, so callers never see a value below zero at the
        // root.
        if (tree.value < 0L) {
            tree.setValue(0L)
        }
        return tree
    }

    /**
     * Unpacks name format, time range and path filter from the request and always uses
     * FilterState.DEFAULT.
     */
    fun <T : CallTreeNode> applyViewOptions(
        node: T,
        isMerge: Boolean,
        request: ViewRequest<*>,
        viewState: ViewFilter?
    ): T {
        val mode = request.nameFormat()
        val timeRange = request.timeRange()
        val filters = request.pathFilter()
        return applyAllViewOptions(node, isMerge, mode, timeRange, filters, viewState)
    }

    /**
     * The default argument is evaluated at call time, so the returned predicate keeps the filter
     * current then and ignores later SET_VIEW_FILTER changes. A class counts as compact only when
     * the filter marks it COMPACT, and with no filter the predicate is always false.
     */
    fun viewFilterPredicate(filter: ViewFilter? = viewFilter): ClassPredicate {
        return ClassPredicate { className: String ->
            filter?.modeFor(className) == DisplayMode.COMPACT
        }
    }

    /**
     * Synchronized on probeIds so concurrent callers never receive two ids for one key. For
     * example, first "a" gets 1, then "b" gets 2, and the same "a" instance again gets 1.
     */
    fun getOrCreateProbe(probeName: String): ProbeKey = synchronized(probeIds) {
        probeIds.getOrPut(probeName) {
            val id = nextProbeId++
            ProbeKey(id, probeName)
        }
    }

    /**
     * True when the registry has no entry for the id.
     */
    fun isThreadAbsent(threadId: Long): Boolean = threadRegistry.get(threadId) == null

    /**
     * Steps run in order; if closing browserSource or allocationTracker throws, the later steps,
     * including removing dataFile, do not run.
     */
    override fun close() {
        browserSource.close()
        allocationTracker.close()
        FileUtils.cleanUp(dataFile)
    }
}
