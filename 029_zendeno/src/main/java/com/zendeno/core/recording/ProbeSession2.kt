/*
 * Answers analysis requests for one finished recording. It holds the thread snapshots, a payload
 * file, a call-tree loader and four probe states. buildResponse maps each command type to a tree
 * builder, a probe recorder, the call-tree loader, or a take method that hands over accumulated
 * data and replaces it. CPU tree requests replay the chosen thread snapshots from the payload file
 * into a fresh PayloadTreeNode, normalize it, then run it through applyViewTransforms: grouping
 * merge, view mode, frame-path descent and view filter. The viewFilter set by SET_VIEW_FILTER
 * carries over to later invocation, hotspot and find-thread requests. Tree requests read
 * payloadFile, and close deletes it, so they belong before close.
 */
package com.zendeno.core.recording

import com.zendeno.agent.probe.ProbeDescriptor
import com.zendeno.agent.protocol.Request
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import com.zendeno.core.tree.MergeOptions
import com.zendeno.core.tree.MethodStatsUtil
import com.zendeno.core.analysis.ProbeContextTree
import com.zendeno.core.analysis.TreeFilters
import com.zendeno.core.tree.syntheticDescOf
import com.zendeno.core.analysis.ViewModeMerger
import com.zendeno.core.analysis.tree.CallTreeBuilder
import com.zendeno.core.calltree.async.TreeMerger
import com.zendeno.core.config.CommandType
import com.zendeno.core.analysis.JfrAnalysis
import com.zendeno.core.data.CallTreeMessage
import com.zendeno.core.data.ClassNodeList
import com.zendeno.core.data.CpuHotspotData
import com.zendeno.core.data.FrontendDataReader
import com.zendeno.core.data.GCUpdateData
import com.zendeno.core.data.ObjectRefList
import com.zendeno.core.data.ProbeDescriptionsResponse
import com.zendeno.core.data.ProbeTelemetry
import com.zendeno.core.data.ProfileSource
import com.zendeno.core.data.ProfilingData
import com.zendeno.core.data.SeriesWriter
import com.zendeno.core.data.SkippedData
import com.zendeno.core.data.ThreadDescriptionsResponse
import com.zendeno.core.data.ThreadDumpResponse
import com.zendeno.core.comm.data.ThreadValues
import com.zendeno.core.data.TimedCallTreeMessage
import com.zendeno.core.model.tree.ClassTreeBuilder
import com.zendeno.core.comm.request.CallTreeRequest
import com.zendeno.core.messages.CollectRequest
import com.zendeno.core.comm.request.FindCallTreeRequest
import com.zendeno.core.comm.request.FindHotspotRequest
import com.zendeno.core.messages.GroupingMode
import com.zendeno.core.comm.request.HotspotTreeRequest
import com.zendeno.core.comm.request.IndependentCpuRequest
import com.zendeno.core.model.messages.CallTreeRequest as PayloadCallTreeRequest
import com.zendeno.core.model.messages.HotspotRequest as PayloadHotspotRequest
import com.zendeno.core.messages.ProbeRequest
import com.zendeno.core.messages.ProbeSequence
import com.zendeno.core.model.messages.PathRequest as QuickInfoRequest
import com.zendeno.core.messages.SetViewFilterRequest
import com.zendeno.core.messages.TreeRequest
import com.zendeno.core.messages.ViewMode
import com.zendeno.core.model.messages.requests.SearchRequest as AllocationClassesRequest
import com.zendeno.core.model.messages.requests.AllocationRequest as AllocationHotspotRequest
import com.zendeno.core.model.messages.requests.ObjectTreeRequest as AllocationUpdateRequest
import com.zendeno.core.storage.buffer.AbstractBuffer
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.ClassFilterLevel
import com.zendeno.core.heap2.ClassFilterType
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.heap2.ExecutionSiteDescriptor
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.heap2.PayloadTreeNode
import com.zendeno.core.heap2.ThreadRecord
import com.zendeno.core.heap2.ViewFilter
import com.zendeno.core.event.EventRecorder
import com.zendeno.core.event.JfrRecording
import com.zendeno.core.jfr.probe.ClassDefineProbe
import com.zendeno.core.jfr.probe.ProbeRecorder
import com.zendeno.core.jfr.probe.ProbeType

import java.io.Closeable
import java.io.File
import java.util.IdentityHashMap
import java.util.function.Consumer
import java.util.function.Predicate

/**
 * The four ProbeSession.State arguments and hasCallTree are only read in init. telemetry,
 * threadDump and gcData are var because the take methods swap them for fresh instances.
 */
class ProbeSession2(
    val source: JfrAnalysis,
    hasCallTree: Boolean,
    private val options: Config,
    private val threads: Long2ObjectMap<ThreadSnapshot>,
    private val payloadFile: File,
    private val callTreeLoader: CallTreeLoader,
    private var telemetry: SeriesWriter,
    private var threadDump: ThreadDumpResponse,
    socketProbe: ProbeSession.State,
    fileProbe: ProbeSession.State,
    classDefineProbe: ProbeSession.State,
    exceptionProbe: ProbeSession.State,
    private val recordingStart: Long,
    private val recordingEnd: Long,
    val config: ThresholdSettings,
    private val jfrRecording: JfrRecording,
    private var gcData: GCUpdateData,
) : Closeable {

    /**
     * SET_VIEW_FILTER replaces this value, and stores null when the filter has no definitions.
     * Invocation, hotspot and find-thread requests read it, and so does the default of
     * createViewFilterProvider. Independent CPU trees use the filter carried by their own request
     * instead.
     */
    var viewFilter: ViewFilter? = null

    /**
     * Adapts the source's class registry and frame registry to the ProfileSource lookups.
     * CallTreeBuilder, TreeFilters, ViewModeMerger and TreeMerger all use it. getRootNode is fixed
     * at NONE, and applyViewFilter passes that as the root level.
     */
    val queryContext: ProfileSource = object : ProfileSource {
        override fun getRootNode(): ClassFilterLevel = ClassFilterLevel.NONE
        fun classById(id: Long): ClassRecord? = source.classRegistry().getClassDesc(id)
        fun classTree(): ClassTreeBuilder = source.classRegistry().classStream
        fun findClass(p: Predicate<ClassRecord>): ClassRecord? = source.classRegistry().findClassDesc(p)
        override fun getClassDesc(id: Long): ClassRecord? = source.classRegistry().getClassDesc(id)
        override fun getMethodDesc(id: Long): FrameRef? = source.frameRegistry().getMethodDesc(id)
        fun findObjects(n: String): List<Any> = emptyList()
        override fun findMethodDesc(p: Predicate<FrameRef>): FrameRef? = source.frameRegistry().findMethodDesc(p)
        override fun getSiteDesc(id: Long): ExecutionSiteDescriptor? = source.frameRegistry().getSiteDesc(id)
        override fun getOverriddenMethodDesc(id: Long): FrameRef? = source.frameRegistry().getOverriddenMethodDesc(id)
        override fun forEachClassDesc(c: Consumer<ExecutionSiteDescriptor>) = source.frameRegistry().forEachClassDesc(c)
    }

    /**
     * Keyed by each recorder's metadata probe name. Insertion order is socket, file, class define,
     * exception, so descriptions and telemetries are listed in that order. A probe request whose
     * key is null or not in this map gets a null response.
     */
    private val probesByName: MutableMap<String, ProbeRecorder> = LinkedHashMap()
    /**
     * Lookups compare name strings by reference identity, not equality. getOrCreateProbe
     * synchronizes on this map, which also guards probeNameIndex.
     */
    private val probeNames: MutableMap<String, ProbeDescriptor> = IdentityHashMap()
    /**
     * Starts at 1 and is post-incremented, so the first new descriptor gets index 1, the next 2,
     * and so on.
     */
    private var probeNameIndex = 1
    /**
     * Set by the first read of threadDescriptions and never cleared.
     */
    private var threadsDataFlushed = false

    val requestOptions: FrontendDataReader.Options

    init {
        // Maps each probe name to whether its state has data. LinkedHashMap keeps the registration
        // order for the frontend.
        val payloadTypes: MutableMap<String, Any> = LinkedHashMap()
        // Each recorder gets this session and its probe's snapshot. If two recorders reported the
        // same probe name, the later one would replace the earlier in both maps.
        val socketRecorder = ProbeRecorder(this, socketProbe.snapshot, ProbeType.SOCKET)
        probesByName[socketRecorder.metaData.probeName] = socketRecorder
        payloadTypes[socketRecorder.metaData.probeName] = socketProbe.hasData()
        val fileRecorder = ProbeRecorder(this, fileProbe.snapshot, ProbeType.FILE)
        probesByName[fileRecorder.metaData.probeName] = fileRecorder
        payloadTypes[fileRecorder.metaData.probeName] = fileProbe.hasData()
        val classDefineRecorder = ClassDefineProbe(this, classDefineProbe.snapshot)
        probesByName[classDefineRecorder.metaData.probeName] = classDefineRecorder
        payloadTypes[classDefineRecorder.metaData.probeName] = classDefineProbe.hasData()
        val exceptionRecorder = ProbeRecorder(this, exceptionProbe.snapshot, ProbeType.EXCEPTION)
        probesByName[exceptionRecorder.metaData.probeName] = exceptionRecorder
        payloadTypes[exceptionRecorder.metaData.probeName] = exceptionProbe.hasData()
        // GC data has a payload-type flag but no recorder, so GC requests go through takeGcData
        // and not probesByName.
        payloadTypes["builtin.GCProbe"] = gcData.hasUpdates()
        // Positional flags: whether a call tree exists, whether the loader has loaded nodes,
        // whether the loader has filters, a fixed false, whether the thread dump has entries,
        // whether GC data has updates, then the per-probe map. They are computed once here, so
        // later take calls do not change them.
        requestOptions = FrontendDataReader.Options(
            hasCallTree, !callTreeLoader.loadedNodes.isEmpty(), !callTreeLoader.filters.isEmpty(),
            false, threadDump.entries().isNotEmpty(), gcData.hasUpdates(), payloadTypes
        )
    }

    val startTime: Long get() = recordingStart
    val endTime: Long get() = recordingEnd

    // Only the first call sends the full thread records; later calls send them with default values
    val threadDescriptions: ThreadDescriptionsResponse get() = ThreadDescriptionsResponse(if (!threadsDataFlushed) {
        threadsDataFlushed = true
        val result = ArrayList<ThreadRecord>()
        for (mapping in threads.values) {
            result.add(mapping.record())
        }
        result
    } else {
        // Repeat calls keep each thread's identity, names, group, parent, start and end times, and
        // virtual and placeholder flags. The numeric field becomes 0L, and states and samples
        // become the defaults.
        val result = ArrayList<ThreadRecord>()
        for (mapping in threads.values) {
            val record = mapping.record()
            result.add(
                ThreadRecord(
                    record.getThreadId(), record.getThreadName(), record.getGroupName(),
                    record.getParentName(), record.getThreadStartTime(), record.getThreadEndTime(),
                    0L, ThreadRecord.DEFAULT_STATES, ThreadRecord.DEFAULT_SAMPLES, record.isVirtual(),
                    record.isPlaceholderRecord()
                )
            )
        }
        result
    })

    /**
     * Returns the current dump and leaves an empty one in its place. A second THREAD_DUMP
     * therefore gets an empty response, since nothing else in this class refills threadDump.
     */
    private fun takeThreadDump(): ThreadDumpResponse {
        val dump = threadDump
        threadDump = ThreadDumpResponse()
        return dump
    }

    private fun takeTelemetry(): SeriesWriter {
        val t = telemetry
        // The replacement writer is built on the same source and initialized before it is stored,
        // so the next TELEMETRY_DATA request starts from a fresh writer.
        telemetry = SeriesWriter(source).apply { initialize() }
        return t
    }

    private fun takeGcData(): GCUpdateData {
        val gc = gcData
        // Hands out the current GC data. The next instance is constructed from the one being
        // returned.
        gcData = GCUpdateData(gc)
        return gc
    }

    /**
     * Each request is cast to the type its command expects. A mismatched or null request for a
     * casting branch throws instead of returning. Command types not listed here yield null.
     */
    fun buildResponse(type: CommandType, rq: Request?): ProfilingData? = when (type) {
        CommandType.THREAD_DESCRIPTIONS -> threadDescriptions
        CommandType.TELEMETRY_DATA -> takeTelemetry()
        CommandType.THREAD_DUMP -> takeThreadDump()
        CommandType.INVOCATION_TREE_UPDATE -> buildInvocationTree(rq as CallTreeRequest)
        CommandType.INDEPENDENT_CPU_TREE -> buildCpuTree(rq as IndependentCpuRequest)
        CommandType.HOTSPOT_TREE_UPDATE -> buildHotspotTree(rq as HotspotTreeRequest)
        CommandType.ALLOCATION_UPDATE -> callTreeLoader.buildObjectTree(rq as AllocationUpdateRequest, this)
        CommandType.ALLOCATION_HOTSPOT_UPDATE -> callTreeLoader.buildAllocationData(rq as AllocationHotspotRequest, this)
        CommandType.EXPAND_ALLOCATION_NODE -> callTreeLoader.getFirstNode(rq as ProbeSequence, this)
        CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE -> callTreeLoader.getSecondNode(rq as ProbeSequence, this)
        CommandType.QUICK_INFO_ALLOCATION_NODE -> callTreeLoader.findMethodQuickInfo(rq as QuickInfoRequest)
        CommandType.ALLOCATION_TREE_CLASSES -> callTreeLoader.buildInstances(rq as AllocationClassesRequest, this)
        CommandType.HEAP_USAGE -> callTreeLoader.createHeapUsageData()
        CommandType.TOTAL_HEAP_USAGE -> callTreeLoader.buildClassCount(source.classRegistry())
        CommandType.SET_VIEW_FILTER -> {
            val viewFilter = (rq as SetViewFilterRequest).viewFilter()
            // An empty filter is stored as null, so later requests skip the filter step entirely.
            // SkippedData serves as the acknowledgement.
            this.viewFilter = if (viewFilter?.hasNoDefinitions() == true) null else viewFilter
            SkippedData()
        }

        // payloadNames is keyed by payload type, so recorders that share a type leave only the
        // last recorder's name.
        CommandType.GET_PROBE_DESCRIPTIONS -> ProbeDescriptionsResponse(true).also {
            for (recorder in probesByName.values) {
                it.probes[recorder.metaData.probeName] = recorder.metaData
                it.payloadNames[recorder.metaData.payloadType] = recorder.metaData.getName()
            }
        }

        // Event data and control objects both look up the recorder by the request's probe key;
        // only the payload built differs.
        CommandType.GET_PROBE_EVENT_DATA -> (rq as ProbeRequest).probeKey()?.let { probesByName[it]?.createThroughputPayload() }
        CommandType.GET_PROBE_CONTROL_OBJECTS -> (rq as ProbeRequest).probeKey()?.let { probesByName[it]?.createCountPayload() }
        CommandType.GET_PROBE_TELEMETRIES_DATA -> ProbeTelemetry(
            probesByName.values.map { it.createPayloadBuilder() }
        )

        CommandType.PAYLOAD_CALLTREE_UPDATE -> (rq as PayloadCallTreeRequest).probeKey()
            ?.let { probesByName[it]?.buildTelemetrySnapshot(rq) }

        CommandType.PAYLOAD_HOTSPOT_UPDATE -> (rq as PayloadHotspotRequest).probeKey()
            ?.let { probesByName[it]?.buildSnapshot(rq) }

        CommandType.FIND_CALL_TREE_THREAD -> findCallTreeThread(rq as FindCallTreeRequest)
        CommandType.FIND_HOTSPOT_THREAD -> findHotspotThread(rq as FindHotspotRequest)
        // A new EventRecorder is built for every request from the recording's event tree, time
        // range and event types.
        CommandType.JFR_BROWSER_DATA -> EventRecorder(
            jfrRecording.eventTree(),
            jfrRecording.startTime(),
            jfrRecording.endTime(),
            jfrRecording.eventTypes(),
            options,
        )

        CommandType.GC_DATA -> takeGcData()
        else -> null
    }

    /**
     * Closes the recording first, then the loader, then deletes the payload file. Later tree
     * requests have no payload file to open.
     */
    override fun close() {
        jfrRecording.close()
        callTreeLoader.close()
        JfrFilters.deleteQuietly(payloadFile)
    }

    /**
     * An empty hotspot path returns an empty list without opening the payload file. Each thread
     * gets a hotspot tree for the first path element's method, with back traces only when the path
     * has two or more elements. The tree is then walked down the whole path, so a thread counts
     * only if every step is found.
     */
    private fun findHotspotThread(request: FindHotspotRequest): ObjectRefList {
        val path = request.hotspotPath()
        if (path.isEmpty()) return ObjectRefList()
        val methodId = path.first().methodId

        return ObjectRefList(collectThreadValues(request) { tree ->
            val builder = CallTreeBuilder(queryContext, createViewFilterProvider(), false)
            val hotspotTree = builder.createHotspots(
                tree, request.treeOptions(),
                request.aggregationLevel(),
                true, path.size > 1, methodId
            )!!
            applyFilters(path, hotspotTree)
        })
    }

    /**
     * The call path is walked from each thread's finished tree. An empty path returns the root
     * itself, so each thread reports its total value.
     */
    private fun findCallTreeThread(request: FindCallTreeRequest): ClassNodeList =
        ClassNodeList(collectThreadValues(request) { tree -> applyFilters(request.callPath(), tree) })

    /**
     * Builds one invocation tree across all selected threads with the session filter, then derives
     * the hotspot tree from it. The invocation root's value goes alongside as the total.
     */
    private fun buildHotspotTree(request: HotspotTreeRequest): ProfilingData {
        val invocationTree = buildInvocationNode(request, viewFilter)
        val builder = CallTreeBuilder(queryContext, createViewFilterProvider(), false)
        return CpuHotspotData(
            source,
            builder.createHotspotTree(
                invocationTree, request.treeOptions(), request.aggregationLevel(), true,
                request.hasBackTraces(), request.methodId()
            )!!, invocationTree.value
        )
    }

    /**
     * Uses the request's own view filter, not the session's viewFilter.
     */
    private fun buildCpuTree(request: IndependentCpuRequest): CallTreeMessage {
        return CallTreeMessage(source, buildInvocationNode(request, request.viewFilter()))
    }

    private fun buildInvocationTree(request: CallTreeRequest): TimedCallTreeMessage {
        return TimedCallTreeMessage(source, buildInvocationNode(request, viewFilter))
    }

    /**
     * Replays every selected snapshot into a single shared root, so the threads' calls merge into
     * one tree. A null thread list means all threads. The payload file is opened over its full
     * length and closed by use after replay.
     */
    private fun buildInvocationNode(request: CallTreeRequest, viewFilter: ViewFilter?): PayloadTreeNode {
        val invocationRoot = PayloadTreeNode(0L, 0.toShort())
        AbstractBuffer.open(payloadFile, 0L, payloadFile.length(), false, null).use { payloads ->
            for (snapshot in threads.values) {
                if (request.threads() == null || request.threads().contains(snapshot.record())) {
                    snapshot.replayState(payloads, invocationRoot, request.selection())
                }
            }
        }
        // Normalizes once before the view transforms; applyViewTransforms normalizes again
        // afterwards.
        MethodStatsUtil.normalize(invocationRoot)
        return finishTree(invocationRoot, false, request, viewFilter)
    }

    /**
     * Takes the grouping mode, view mode and frame path from the request, and uses the default
     * merge options.
     */
    fun <T : CallTreeNode2> finishTree(node: T, simplify: Boolean, request: TreeRequest<*>, viewFilter: ViewFilter?): T {
        return applyViewTransforms(
            node,
            simplify,
            request.groupingMode(),
            request.viewMode(),
            request.framePath(),
            viewFilter
        )
    }

    /**
     * Applies the steps in a fixed order: grouping merge, view-mode merge, descent along the frame
     * path, then the view filter. Each step may return its input unchanged.
     */
    fun <T : CallTreeNode2> applyViewTransforms(
        node: T,
        simplify: Boolean,
        groupingMode: GroupingMode,
        viewMode: ViewMode?,
        frameLocations: List<FrameLocation>?,
        viewFilter: ViewFilter?,
        options: MergeOptions = MergeOptions.DEFAULT,
    ): T {
        var tree: CallTreeNode2 = node
        val groupingNode = applyTreeMode(groupingMode, node, options)
        // Identity checks record whether grouping, view mode and frame descent all handed back the
        // caller's node.
        val sameRoot = node === groupingNode

        val viewNode = applyViewMode(viewMode, groupingMode, groupingNode, options)
        val sameRootAfterView = sameRoot && node === viewNode

        val filteredNode = applyOptionalFilters(frameLocations, viewNode)
        val resultNode = applyViewFilter(viewFilter, filteredNode, options)
        val sameRootAfterFilters = sameRootAfterView && node === filteredNode

        tree = resultNode
        // Copy the tree when no step produced a new root, so the caller's nodes are not changed
        if (sameRootAfterFilters && simplify) {
            tree = detachTree(tree)
        }

        // Normalizes the final root so its statistics reflect whatever the transforms changed.
        MethodStatsUtil.normalize(tree)

        // A negative root total is clamped, e.g. -5 becomes 0; positive totals stay as they are.
        if (tree.getValue() < 0L) {
            tree.setValue(0L)
        }

        return tree as T
    }

    /**
     * The copy starts as create(0L, 0) on the original, so it is the same node kind. PathVisitor
     * then fills it while the original is visited.
     */
    private fun <T : CallTreeNode2> detachTree(node: T): T {
        val copy = node.create(0L, 0.toShort())
        node.visit(PathVisitor(copy, node))

        @Suppress("UNCHECKED_CAST")
        return copy!! as T
    }

    private fun <T : CallTreeNode2> applyViewFilter(
        viewFilter: ViewFilter?,
        node: T,
        options: MergeOptions,
    ): T {
        // Filtering uses the context's NONE root level and an empty list. Without a filter the
        // node is returned as is.
        if (viewFilter != null) {
            @Suppress("UNCHECKED_CAST")
            return TreeFilters.filter(
                node,
                queryContext,
                false,
                queryContext.rootNode,
                emptyList(),
                viewFilter,
                null,
                options,
                false,
                false
            )!! as T
        }

        return node
    }

    private fun <T : CallTreeNode2> applyViewMode(
        viewMode: ViewMode?,
        groupingMode: GroupingMode,
        node: T,
        options: MergeOptions,
    ): T {
        // A null view mode or an identity view mode leaves the tree unchanged; any other mode is
        // merged with the current grouping mode.
        if (viewMode != null && !viewMode.isIdentity()) {
            val mergeNode = ViewModeMerger(queryContext, groupingMode, false)
            mergeNode.setOptions(options)

            @Suppress("UNCHECKED_CAST")
            return mergeNode.transform(node, viewMode, true, true)!! as T
        }

        return node
    }

    private fun <T : CallTreeNode2> applyTreeMode(
        mode: GroupingMode,
        node: T,
        options: MergeOptions,
    ): T {
        // METHOD grouping needs no merge. Other modes merge with a predicate that always answers
        // false, keyed by the synthetic method id from the query context.
        if (mode != GroupingMode.METHOD) {
            @Suppress("UNCHECKED_CAST")
            return TreeMerger(
                queryContext, { false },
                syntheticDescOf(queryContext)
                    .methodId,
                mode,
                options
            ).merge(node, true, true)!! as T
        }

        return node
    }

    private fun <T : CallTreeNode2> applyOptionalFilters(
        frameLocations: List<FrameLocation>?,
        node: T,
    ): T {
        // Unlike applyFilters, a path that cannot be followed falls back to the original node, not
        // null. For example, a path [A, B] where B is missing under A returns the root. A null or
        // empty path also returns the root.
        if (!frameLocations.isNullOrEmpty()) {
            var newNode: CallTreeNode2? = node

            for (frameLocation in frameLocations) {
                if (newNode != null) {
                    newNode = newNode.findChildByKeyLine(frameLocation)
                }
            }

            if (newNode != null) {
                @Suppress("UNCHECKED_CAST")
                return newNode as T
            }
        }

        return node
    }

    /**
     * The predicate is true only for names the filter marks COMPACT, and always false when the
     * filter is null. The default reads the session filter at call time.
     */
    fun createViewFilterProvider(viewFilter: ViewFilter? = this.viewFilter): ProbeContextTree {
        return ProbeContextTree { name -> viewFilter?.matchPath(name) == ClassFilterType.COMPACT }
    }

    /**
     * Unlike buildInvocationNode, each selected thread gets its own fresh root, which is replayed,
     * normalized and finished with the session viewFilter. A thread is reported only when the
     * mapper returns a node, and then with that node's value.
     */
    private fun collectThreadValues(
        request: CollectRequest<*>,
        mapper: (PayloadTreeNode) -> CallTreeNode2?,
    ): List<ThreadValues.Entry> {
        val result = ArrayList<ThreadValues.Entry>()
        AbstractBuffer.open(payloadFile, 0L, payloadFile.length(), false, null).use { payloads ->
            for (snapshot in threads.values) {
                if (request.threads() == null || request.threads().contains(snapshot.record())) {
                    val invocationRoot = PayloadTreeNode(0L, 0.toShort())
                    snapshot.replayState(payloads, invocationRoot, request.selection())

                    MethodStatsUtil.normalize(invocationRoot)

                    val tree = finishTree(invocationRoot, false, request, viewFilter)

                    val mappedValue = mapper(tree)
                    if (mappedValue != null) {
                        result.add(ThreadValues.Entry(snapshot.record().getThreadId(), mappedValue.getValue()))
                    }
                }
            }
        }
        return result
    }

    /**
     * Descends one child per frame location. The result becomes null at the first missing step and
     * stays null; an empty list returns the node itself.
     */
    private fun applyFilters(
        frameLocations: List<FrameLocation>,
        node: CallTreeNode2,
    ): CallTreeNode2? {
        var currentNode: CallTreeNode2? = node

        for (frameLocation in frameLocations) {
            currentNode = currentNode?.findChildByKeyLine(frameLocation)
        }

        return currentNode
    }

    /**
     * Returns the descriptor already stored for this name. Otherwise it creates one with the next
     * index and stores it, all under the map's lock so indices are not handed out twice.
     */
    fun getOrCreateProbe(payloadName: String): ProbeDescriptor {
        synchronized(probeNames) {
            val descriptor = probeNames[payloadName]
            return if (descriptor == null) {
                val newDescriptor = ProbeDescriptor(probeNameIndex++, payloadName)
                probeNames[payloadName] = newDescriptor
                newDescriptor
            } else {
                descriptor
            }
        }
    }

    /**
     * True when the thread id has no snapshot in threads.
     */
    fun hasNoStack(threadId: Long): Boolean {
        return threads[threadId] == null
    }
}
