/*
 * Answers requests against a finished recording by mapping each CommandType to a builder or to
 * data it already holds. CPU requests read per-thread call trees from threadDataFile through a
 * BoundedBuffer. They then run the trees through applyParameters, which aggregates, filters by
 * column value, descends a selection path, applies a view filter and finalizes. Allocation, probe
 * and monitor requests go to allocationData, the recorded probes or agentCommunication. Mutable
 * state carries over between calls: viewFilter set by SET_VIEW_FILTER, swapped telemetry and
 * thread-dump holders, and a one-shot flag for thread descriptions. Requests that read
 * threadDataFile must come before close, which deletes it.
 */
package com.zendeno.core.recording

import com.zendeno.agent.comm.CommandParameters
import com.zendeno.agent.probe.ProbeDescriptor
import com.zendeno.agent.util.collections.counters.CounterMap
import com.zendeno.core.calltree.CallTreeFilterer
import com.zendeno.core.calltree.CallTreeFiltering
import com.zendeno.core.calltree.CallTreeFinalizer
import com.zendeno.core.calltree.CallTreeMapper
import com.zendeno.core.calltree.CallTreeUtilKt
import com.zendeno.core.calltree.ExclusionPolicy
import com.zendeno.core.calltree.async.HotspotTreeBuilder
import com.zendeno.core.calltree.async.TreeAggregator
import com.zendeno.core.config.CommandType
import com.zendeno.core.comm.data.CallTreeThreadSearchResult
import com.zendeno.core.comm.data.CallTreeUpdateResponse
import com.zendeno.core.comm.data.DataSnapshot
import com.zendeno.core.comm.data.EmptyResponse
import com.zendeno.core.comm.data.HotspotThreadSearchResult
import com.zendeno.core.comm.data.HotspotTreeResponse
import com.zendeno.core.comm.data.IndependentCpuTreeResponse
import com.zendeno.core.comm.data.JfrRecorder
import com.zendeno.core.comm.data.MethodMappingProvider
import com.zendeno.core.comm.data.MonitorUsageCurrent
import com.zendeno.core.comm.data.ProbeDescriptions
import com.zendeno.core.comm.data.ProbeTelemetries
import com.zendeno.core.comm.data.RecordingHandle
import com.zendeno.core.comm.data.Response
import com.zendeno.core.comm.data.SessionSettings
import com.zendeno.core.comm.data.nodes.PackageTreeNode
import com.zendeno.core.comm.format.DescriptionBuilder
import com.zendeno.core.comm.parameters.AggregationLevel
import com.zendeno.core.comm.parameters.ColumnValue
import com.zendeno.core.comm.parameters.CpuHotspotsUpdateParameters
import com.zendeno.core.comm.parameters.CpuRequestParameters
import com.zendeno.core.comm.parameters.ExpandNodeParameters
import com.zendeno.core.comm.parameters.FindCallTreeThreadParameters
import com.zendeno.core.comm.parameters.FindHotspotsThreadParameters
import com.zendeno.core.comm.parameters.IndependentCpuTreeParameters
import com.zendeno.core.comm.parameters.MonitorUsageStatsParameters
import com.zendeno.core.comm.parameters.PayloadCallTreeUpdateParameters
import com.zendeno.core.comm.parameters.PayloadHotspotsUpdateParameters
import com.zendeno.core.comm.parameters.QuickInfoParameters
import com.zendeno.core.comm.parameters.SetViewFilterParameters
import com.zendeno.core.comm.parameters.SingleStringParameters
import com.zendeno.core.comm.parameters.ThreadSelectionParameters
import com.zendeno.core.comm.parameters.TreeParameters
import com.zendeno.core.comm.parameters.allocations.AllocationHotspotUpdateParameters
import com.zendeno.core.comm.parameters.allocations.AllocationTreeClassesParameters
import com.zendeno.core.comm.parameters.allocations.AllocationTreeUpdateParameters
import com.zendeno.core.communication.JfrSession
import com.zendeno.core.buffers.BoundedBuffer
import com.zendeno.core.recording.probes.ClassEvent
import com.zendeno.core.recording.probes.ClassProbe
import com.zendeno.core.recording.probes.ExceptionEvent
import com.zendeno.core.recording.probes.ExceptionProbe
import com.zendeno.core.recording.probes.IoEvent
import com.zendeno.core.recording.probes.IoProbe
import com.zendeno.core.recording.probes.IoProbeType
import com.zendeno.core.recording.probes.RecordedProbe
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.events.ExecutionSiteDescriptor
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.events.MethodInfo2
import com.zendeno.core.events.ModeResolver
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.structures.ResolutionMode
import com.zendeno.core.heap.ThreadInfo2
import com.zendeno.core.util.collections.longs.LongKeyHashMap
import com.zendeno.core.util.collections.longs.LongKeyMap

import java.io.Closeable
import java.io.File
import java.util.IdentityHashMap

/**
 * Owns threadDataFile and allocationData, which close releases. The event lists and specialClasses
 * are used only in init, where they build the probes and the capability flags.
 */
class CommandDispatcher(
    val agentCommunication: JfrSession,
    unprofiledMethodsHandling: Boolean,
    private val threadDataMap: LongKeyHashMap<ThreadData>,
    private val threadDataFile: File,
    private val allocationData: AllocationData,
    private var telemetryData: JfrRecorder,
    private var threadDumpData: RecordingHandle,
    socketEvents: List<IoEvent>,
    fileEvents: List<IoEvent>,
    classEvents: List<ClassEvent>,
    classControlObjects: List<MethodInfo2>,
    exceptionEvents: List<ExceptionEvent>,
    specialClasses: Pair<CounterMap, CounterMap>?,
    val startTime: Long,
    val endTime: Long,
    val configuration: RecordingConfiguration,
) : Closeable {

    /**
     * Null means no view filter. SET_VIEW_FILTER stores an empty mode as null. Call-tree, hotspot
     * and thread-search requests read this field when they run. The independent CPU tree uses its
     * own parameter's filter instead.
     */
    var viewFilter: ModeResolver? = null
    /**
     * Keys are compared by reference, not by equals. Two distinct String objects with equal text
     * therefore get two descriptors with different ids.
     */
    private val probesByDescription = IdentityHashMap<String, ProbeDescriptor>()
    /**
     * Filled from a LinkedHashMap in the order socket, file, class, exception. Probe descriptions
     * and telemetries are produced in that order.
     */
    private val probes: Map<String, RecordedProbe<*>>
    /**
     * The first descriptor created gets id 1, the next 2, and so on. The counter is never reset.
     */
    private var nextProbeId = 1
    /**
     * Set by the first buildThreadDescriptions call, so only that call sends the full recorded
     * thread data.
     */
    private var threadDescriptionsSent = false
    /**
     * Computed once in init from the recorded data, so it does not follow later changes to that
     * data.
     */
    val capabilities: SessionSettings.Capabilities
    /**
     * Each getter reads agentCommunication's class or method descriptions at call time rather than
     * caching them. The resolution mode is fixed at NONE and is passed on to view filtering.
     */
    val classLookup: MethodMappingProvider = object : MethodMappingProvider {
        override fun getResolutionMode(): ResolutionMode = ResolutionMode.NONE

        override fun getClassIdToClassDesc(): LongKeyMap<ClassRecord> =
            agentCommunication.classDescriptions.classIdToClassDesc

        override fun getAllClassDescs(): Array<ClassRecord> =
            agentCommunication.classDescriptions.allClassDescs

        override fun getPackageRootNode(): PackageTreeNode =
            agentCommunication.classDescriptions.packageRootNode

        override fun getArrayRootNode(): PackageTreeNode =
            agentCommunication.classDescriptions.arrayRootNode

        override fun getClassMethodDescIdToClassDesc(): LongKeyMap<ClassRecord> =
            agentCommunication.classDescriptions.classMethodDescIdToClassDesc

        // Method search by name always yields an empty list through this provider.
        override fun findMethods(methodName: String): List<Any> = emptyList()

        override fun getMethodDescription(methodName: String, descriptionBuilder: DescriptionBuilder): String = ""

        override fun getMethodIdToMethodDesc(): LongKeyMap<FrameRef> =
            agentCommunication.methodDescriptions.methodIdToMethodDesc

        override fun getAllMethodDescs(): Array<FrameRef> =
            agentCommunication.methodDescriptions.allMethodDescs

        override fun getMethodIdToExecutionSiteDescriptor(): LongKeyMap<ExecutionSiteDescriptor> =
            agentCommunication.methodDescriptions.methodIdToExecutionSiteDescriptor

        override fun getCallSiteMethodIdToMethodDesc(): LongKeyMap<FrameRef> =
            agentCommunication.methodDescriptions.callSiteMethodIdToMethodDesc
    }

    init {
        // Registers the recorded probes and whether each of them has data
        val probeMap = LinkedHashMap<String, RecordedProbe<*>>()
        // Kept apart from probeMap because only the availability flags go into Capabilities.
        val probeAvailability = LinkedHashMap<String, Boolean>()
        IoProbe(this, socketEvents, IoProbeType.SOCKET).apply {
            probeMap[metaData.probeName] = this
            probeAvailability[metaData.probeName] = socketEvents.isNotEmpty()
        }
        IoProbe(this, fileEvents, IoProbeType.FILE).apply {
            probeMap[metaData.probeName] = this
            probeAvailability[metaData.probeName] = fileEvents.isNotEmpty()
        }
        ClassProbe(this, classEvents, classControlObjects).apply {
            probeMap[metaData.probeName] = this
            probeAvailability[metaData.probeName] = classEvents.isNotEmpty()
        }
        // A null specialClasses is replaced by two empty counter maps, so the probe always gets a
        // pair. The probe still counts as available when specialClasses was given, even with no
        // exception events.
        ExceptionProbe(this, exceptionEvents, specialClasses ?: Pair(CounterMap(), CounterMap())).apply {
            probeMap[metaData.probeName] = this
            probeAvailability[metaData.probeName] = specialClasses != null || exceptionEvents.isNotEmpty()
        }
        probes = probeMap
        // The constructor arguments are the unprofiled-methods flag, then whether allocations,
        // heap class counts, monitor history, thread dumps and each probe have data.
        capabilities = SessionSettings.Capabilities(
            unprofiledMethodsHandling,
            allocationData.allocations.isNotEmpty(),
            allocationData.totalHeapUsage.heapItemClassCounts.isNotEmpty(),
            agentCommunication.monitorUsageHistory.hasEntries(),
            threadDumpData.threadDumps.isNotEmpty(),
            probeAvailability
        )
    }

    /**
     * Example: two calls in a row return the same threads. The first carries each recorded
     * ThreadInfo2. The second carries copies with the same ids, names and start/end times but
     * zeroed numbers and empty arrays.
     */
    fun buildThreadDescriptions(): DataSnapshot {
        val threads = ArrayList<ThreadInfo2>()
        if (!threadDescriptionsSent) {
            // Set before the loop, so one call is enough to switch all later calls to the reduced
            // form.
            threadDescriptionsSent = true
            for (data in threadDataMap.values()) {
                threads.add(data.threadInfo)
            }
        } else {
            // Later requests repeat the thread descriptions without their recorded data
            for (data in threadDataMap.values()) {
                val info = data.threadInfo
                threads.add(
                    ThreadInfo2(
                        info.threadId,
                        info.threadName,
                        info.groupName,
                        info.parentName,
                        info.threadStartTime,
                        info.threadEndTime,
                        0L,
                        ByteArray(0),
                        IntArray(0),
                        0L
                    )
                )
            }
        }
        return DataSnapshot(threads)
    }

    /**
     * The request is cast to the parameter type that matches commandType. Passing another type
     * throws ClassCastException. Command types not listed here return null, as does a probe lookup
     * under an unknown name.
     */
    fun handleCommand(commandType: CommandType, request: CommandParameters?): Response? =
        when (commandType) {
            CommandType.THREAD_DESCRIPTIONS -> buildThreadDescriptions()
            CommandType.TELEMETRY_DATA -> swapTelemetryData()
            CommandType.THREAD_DUMP -> swapThreadDumpData()
            CommandType.INVOCATION_TREE_UPDATE -> buildCallTree(request as CpuRequestParameters<*>)
            CommandType.INDEPENDENT_CPU_TREE -> buildIndependentCpuTree(request as IndependentCpuTreeParameters)
            CommandType.HOTSPOT_TREE_UPDATE -> buildHotspotTree(request as CpuHotspotsUpdateParameters)
            CommandType.ALLOCATION_UPDATE -> allocationData.updateAllocationTree(request as AllocationTreeUpdateParameters, this)
            CommandType.ALLOCATION_HOTSPOT_UPDATE -> allocationData.updateAllocationHotspots(request as AllocationHotspotUpdateParameters, this)
            CommandType.EXPAND_ALLOCATION_NODE -> allocationData.expandAllocationNode(request as ExpandNodeParameters, this)
            CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE -> allocationData.expandAllocationHotspotNode(request as ExpandNodeParameters, this)
            CommandType.QUICK_INFO_ALLOCATION_NODE -> allocationData.quickInfo(request as QuickInfoParameters)
            CommandType.ALLOCATION_TREE_CLASSES -> allocationData.allocationTreeClasses(request as AllocationTreeClassesParameters, this)
            CommandType.HEAP_USAGE -> allocationData.heapUsage
            CommandType.TOTAL_HEAP_USAGE -> allocationData.totalHeapUsage
            CommandType.SET_VIEW_FILTER -> {
                val mode = (request as SetViewFilterParameters).viewFilter
                // A null mode also leaves the filter null. The change affects only requests
                // handled after this one.
                viewFilter = if (mode?.isEmpty() == true) null else mode
                EmptyResponse()
            }
            CommandType.GET_PROBE_DESCRIPTIONS -> {
                val result = ProbeDescriptions(true)
                for (probe in probes.values) {
                    result.metaDataMap[probe.metaData.probeName] = probe.metaData
                    // Keyed by probe type, so if two probes share a type, the one later in probes
                    // wins.
                    result.typeToDescription[probe.metaData.type] = probe.metaData.name
                }
                result
            }
            CommandType.GET_PROBE_EVENT_DATA -> {
                val probe = probes[(request as SingleStringParameters).value]
                probe?.eventData
            }
            CommandType.GET_PROBE_TELEMETRIES_DATA -> {
                // One entry per recorded probe, in the probes map's insertion order.
                val data = probes.values.map { it.telemetryData }
                ProbeTelemetries(data)
            }
            CommandType.PAYLOAD_CALLTREE_UPDATE -> {
                val payloadTree = request as PayloadCallTreeUpdateParameters
                probes[payloadTree.probeName]?.updatePayloadCallTree(payloadTree)
            }
            CommandType.PAYLOAD_HOTSPOT_UPDATE -> {
                val payloadTree = request as PayloadHotspotsUpdateParameters
                probes[payloadTree.probeName]?.updatePayloadHotspots(payloadTree)
            }
            CommandType.MONITOR_USAGE_HISTORY -> {
                agentCommunication.monitorUsageHistory
            }
            CommandType.MONITOR_USAGE_CURRENT -> {
                // Only current entries are reported. The second list is always empty here.
                MonitorUsageCurrent(agentCommunication.currentMonitorEntries, ArrayList(0))
            }
            CommandType.MONITOR_USAGE_STATS -> {
                val filters = (request as MonitorUsageStatsParameters).type
                val monitorEntries = agentCommunication.monitorUsageHistory.allMonitorEntries
                val events = agentCommunication.classDescriptions.classIdToClassDesc
                // The third argument is the class-description map from agentCommunication, despite
                // the local name.
                MonitorAggregator.collectMonitors(filters, monitorEntries, events, threadDataMap)
            }
            CommandType.FIND_CALL_TREE_THREAD -> findCallTreeThread(request as FindCallTreeThreadParameters)
            CommandType.FIND_HOTSPOT_THREAD -> findHotspotThread(request as FindHotspotsThreadParameters)
            else -> null
        }

    /**
     * Returns the current holder and puts a fresh RecordingHandle in its place. A second request
     * right after gets that new handle, not the dumps handed out by the first.
     */
    private fun swapThreadDumpData(): RecordingHandle {
        val result = threadDumpData
        threadDumpData = RecordingHandle()
        return result
    }

    /**
     * The replacement recorder is initialized before it is stored. The returned recorder is then
     * no longer held by this dispatcher.
     */
    private fun swapTelemetryData(): JfrRecorder {
        val result = telemetryData
        val newData = JfrRecorder(agentCommunication)
        newData.initialize()
        telemetryData = newData
        return result
    }

    /**
     * Returns the threadInfo ids of the selected threads whose filtered tree passes the predicate.
     * A null selectedThreadIds selects every thread. The buffer spans the whole file and is closed
     * by use even if reading fails.
     */
    private fun filterThreadIds(request: ThreadSelectionParameters<*>, filter: (PayloadCallTree) -> Boolean): List<Long> {
        val result = ArrayList<Long>()
        BoundedBuffer.open(threadDataFile, 0L, threadDataFile.length(), false, null).use { buffer ->
            val threadIt = threadDataMap.iterator()
            while (threadIt.hasNext()) {
                threadIt.next()
                val data = threadIt.value()
                if (request.selectedThreadIds == null || request.selectedThreadIds.contains(threadIt.key())) {
                    // A fresh tree per thread, so the predicate sees one thread's calls only.
                    // buildThreadCallTree instead merges all threads into one tree.
                    val tree = PayloadCallTree(0L, 0.toShort())
                    val threadStatus = request.threadStatus
                    data.readCallTree(buffer, tree, threadStatus)
                    CallTreeFinalizer.finalizeTree(tree)
                    // copyIfUnchanged is false because the tree was built here and no one else
                    // holds it.
                    val filtered = applyParameters(tree, false, request, viewFilter)
                    if (filter(filtered)) {
                        result.add(data.threadInfo.threadId)
                    }
                }
            }
        }
        return result
    }

    /**
     * Walks the path one child at a time from initial. Example: with path [A, B], the result is
     * initial.findChild(A).findChild(B). It becomes null as soon as any step has no child or
     * initial is null, and an empty path returns initial.
     */
    internal fun applyThreadFilters(
        list: List<FrameLocation>,
        initial: CallTreeNode2?,
    ): CallTreeNode2? {
        var current = initial
        for (filter in list) {
            current = current?.findChild(filter)
        }
        return current
    }

    private fun findHotspotThread(parameter: FindHotspotsThreadParameters): HotspotThreadSearchResult {
        val selection = parameter.selection
        // An empty selection returns an empty result without opening threadDataFile.
        if (selection.isEmpty()) {
            return HotspotThreadSearchResult()
        }
        // The first selected frame's id is passed as the selected id. Multiple selection is
        // flagged when the selection has more than one element.
        val firstId = selection[0].id
        return HotspotThreadSearchResult(
            filterThreadIds(parameter) { tree ->
                val hotspotBuilder = HotspotTreeBuilder(classLookup, createMappingContext(), false)
                val hotspotTree = hotspotBuilder.build(
                    tree,
                    parameter.unprofiledClassesHandling,
                    parameter.hotspotType,
                    true,
                    selection.size > 1,
                    firstId
                ) as PayloadCallTree
                // The thread matches only if the whole selection path exists in its hotspot tree.
                applyThreadFilters(selection, hotspotTree) != null
            }
        )
    }

    /**
     * Matches threads whose filtered call tree contains the full selection path, walked from that
     * tree's root.
     */
    private fun findCallTreeThread(parameter: FindCallTreeThreadParameters): CallTreeThreadSearchResult {
        return CallTreeThreadSearchResult(
            filterThreadIds(parameter) { tree ->
                applyThreadFilters(parameter.selection, tree) != null
            }
        )
    }

    /**
     * All selected threads are merged first, so the hotspots span them together. The response's
     * payload statistics come from the merged call tree, not the hotspot tree.
     */
    private fun buildHotspotTree(parameter: CpuHotspotsUpdateParameters): Response {
        val callTree = buildThreadCallTree(parameter, viewFilter)
        val hotspotBuilder = HotspotTreeBuilder(classLookup, createMappingContext(), false)
        val hotspotTree = hotspotBuilder.build(
            callTree,
            parameter.unprofiledClassesHandling,
            parameter.hotspotType,
            true,
            parameter.multipleSelection,
            parameter.selectedId
        ) as PayloadCallTree
        return HotspotTreeResponse(agentCommunication, hotspotTree, callTree.payloadStatistics)
    }

    private fun buildIndependentCpuTree(parameter: IndependentCpuTreeParameters): IndependentCpuTreeResponse {
        // Uses the view filter from the request, not the one set by SET_VIEW_FILTER.
        return IndependentCpuTreeResponse(agentCommunication, buildThreadCallTree(parameter, parameter.viewFilter))
    }

    private fun buildCallTree(parameter: CpuRequestParameters<*>): CallTreeUpdateResponse {
        return CallTreeUpdateResponse(agentCommunication, buildThreadCallTree(parameter, viewFilter))
    }

    /**
     * Every selected thread is read into the same finalTree, so matching paths from different
     * threads add up. The tree is finalized once after all reads, then reshaped by applyParameters
     * without copying.
     */
    private fun buildThreadCallTree(parameter: CpuRequestParameters<*>, viewFilter: ModeResolver?): PayloadCallTree {
        val finalTree = PayloadCallTree(0L, 0.toShort())
        BoundedBuffer.open(threadDataFile, 0L, threadDataFile.length(), false, null).use { buffer ->
            val threadIt = threadDataMap.iterator()
            while (threadIt.hasNext()) {
                threadIt.next()
                val data = threadIt.value()
                if (parameter.selectedThreadIds == null || parameter.selectedThreadIds.contains(threadIt.key())) {
                    val threadStatus = parameter.threadStatus
                    data.readCallTree(buffer, finalTree, threadStatus)
                }
            }
        }
        CallTreeFinalizer.finalizeTree(finalTree)
        return applyParameters(finalTree, false, parameter, viewFilter)
    }

    /**
     * Unpacks the aggregation level, column value and selection path from the request and passes
     * them on unchanged.
     */
    fun <T : CallTreeNode2> applyParameters(
        tree: T,
        copyIfUnchanged: Boolean,
        parameter: TreeParameters<*>,
        viewFilter: ModeResolver?
    ): T {
        val aggregationLevel = parameter.aggregationLevel
        return applyTreeTransforms(
            tree,
            copyIfUnchanged,
            aggregationLevel,
            parameter.columnValue,
            parameter.selectionPath,
            viewFilter
        )
    }

    /**
     * Steps run in a fixed order: aggregation, column-value filter, selection path, view filter.
     * The filterer receives the aggregation level, so it must see the already aggregated tree. The
     * unchanged checks compare each step's result to the input by identity.
     */
    fun <T : CallTreeNode2> applyTreeTransforms(
        tree: T,
        copyIfUnchanged: Boolean,
        aggregationLevel: AggregationLevel,
        columnValue: ColumnValue?,
        list: List<FrameLocation>?,
        viewFilter: ModeResolver?,
        callTreeMapper: CallTreeMapper = CallTreeMapper.NULL_MAPPER
    ): T {
        val aggregated = applyAggregationLevel(aggregationLevel, tree, callTreeMapper)
        val unchangedAfterAggregation = tree === aggregated
        val filtered = applyFilterRules(columnValue, aggregationLevel, aggregated, callTreeMapper)
        // True only when neither aggregation nor the column filter returned a different tree.
        val unchangedAfterFilter = unchangedAfterAggregation && (tree === filtered)
        val subtree = applyTreeFilters(list, filtered)
        val viewFiltered = applyViewFilter(subtree, viewFilter, callTreeMapper)
        // Adds the selection-path step. A path that found a subtree returns a different node, so
        // no copy is made then.
        val unchanged = unchangedAfterFilter && (tree === subtree)
        var result = viewFiltered
        // Hands out a copy when the caller's tree would otherwise be returned itself
        if (unchanged && copyIfUnchanged) {
            result = applyCopy(result)
        }
        // Finalized again because the steps above may have built or reshaped nodes.
        CallTreeFinalizer.finalizeTree(result)
        // Example: a finalized root value of -5 is stored as 0, so callers never see a negative
        // root total.
        if (result.value < 0L) {
            result.updateValue(0L)
        }
        return result
    }

    /**
     * The copy starts as an empty root of the same node type. CallTreeCopier fills it while tree
     * is traversed, and the cast is unchecked.
     */
    private fun <T : CallTreeNode2> applyCopy(tree: T): T {
        val copy = tree.newInstance(0L, 0.toShort())
        tree.traverse(CallTreeCopier(tree, copy))
        return copy as T
    }

    /**
     * Without a view filter the tree passes through as is. Otherwise CallTreeFiltering returns its
     * result, cast back to T without a check.
     */
    private fun <T : CallTreeNode2> applyViewFilter(
        tree: T,
        viewFilter: ModeResolver?,
        callTreeMapper: CallTreeMapper,
    ): T {
        if (viewFilter != null) {
            val filtered = CallTreeFiltering.filter(
                tree,
                classLookup,
                false,
                classLookup.resolutionMode,
                emptyList(),
                viewFilter,
                null,
                callTreeMapper,
                false,
                false
            )
            return filtered as T
        }
        return tree
    }

    private fun <T : CallTreeNode2> applyFilterRules(
        columnValue: ColumnValue?,
        aggregationLevel: AggregationLevel,
        tree: T,
        callTreeMapper: CallTreeMapper,
    ): T {
        // Filtering only happens for a non-null, non-empty column value. In every other case the
        // input tree is returned itself, which keeps the identity checks above true.
        if (columnValue != null && !columnValue.isEmpty()) {
            val filterer = CallTreeFilterer(classLookup, aggregationLevel, false)
            filterer.setCallTreeMapper(callTreeMapper)
            return filterer.filter(tree, columnValue, true, true) as T
        }
        return tree
    }

    private fun <T : CallTreeNode2> applyAggregationLevel(
        aggregationLevel: AggregationLevel,
        tree: T,
        callTreeMapper: CallTreeMapper,
    ): T {
        // METHOD level leaves the tree as recorded. Other levels aggregate with NeverExcluded and
        // the package map built from classLookup.
        if (aggregationLevel != AggregationLevel.METHOD) {
            val aggregator = TreeAggregator(
                classLookup,
                NeverExcluded,
                CallTreeUtilKt.getPackageSupport(classLookup).getPackageMap(),
                aggregationLevel,
                callTreeMapper
            )
            return aggregator.aggregate(tree, true, true) as T
        }
        return tree
    }

    /**
     * Unlike applyThreadFilters, a path that does not match falls back to the whole tree. Example:
     * with path [A, X] where A has no child X, the input tree comes back, not A.
     */
    private fun <T : CallTreeNode2> applyTreeFilters(list: List<FrameLocation>?, tree: T): T {
        if (!list.isNullOrEmpty()) {
            var filteredTree: CallTreeNode2? = tree
            for (key in list) {
                if (filteredTree != null) {
                    filteredTree = filteredTree.findChild(key)
                }
            }
            if (filteredTree != null) {
                return filteredTree as T
            }
        }
        return tree
    }

    /**
     * Deletes threadDataFile, so commands that read per-thread trees can only run before this.
     */
    override fun close() {
        allocationData.close()
        FileUtil2.deleteFile(threadDataFile)
    }

    /**
     * The default is read at each call, so it follows later SET_VIEW_FILTER commands.
     */
    fun createMappingContext(viewFilter: ModeResolver? = this.viewFilter): ExclusionPolicy =
        CompactExclusion(viewFilter)

    /**
     * Returns the descriptor already stored for this exact String object. Otherwise it creates one
     * with the next id. Example: the first two distinct descriptions get ids 1 and 2, and
     * repeating the first object returns id 1 again.
     */
    fun getOrCreateProbe(description: String): ProbeDescriptor {
        val probe = probesByDescription[description]
        if (probe == null) {
            val id = nextProbeId++
            val newProbe = ProbeDescriptor(id, description)
            probesByDescription[description] = newProbe
            return newProbe
        }
        return probe
    }
}
