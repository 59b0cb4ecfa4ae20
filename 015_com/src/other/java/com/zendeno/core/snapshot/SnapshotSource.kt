/*
 * Answers client commands from profiling data handed to the constructor, one CommandType at a
 * time. execute is the single entry point: it casts the request to the parameter type each command
 * expects, then returns stored data, delegates to AllocationData or a SnapshotProbe, or rebuilds a
 * CPU call tree by reading each selected thread's tree from threadDataFile. Rebuilt trees pass
 * through buildTreeWith, which applies aggregation, class grouping, drill-down selection and the
 * view filter in that order. State kept between calls is the view filter from SET_VIEW_FILTER, the
 * thread-description flag, the swapped telemetry and thread-dump containers and the probe id
 * counter. close disposes the thread data file that tree-building reads, so it must come last.
 */
package com.zendeno.core.snapshot

import com.zendeno.agent.comm.CommandParameters
import com.zendeno.agent.probe.Probe
import com.zendeno.agent.util.stats.histograms.Histogram
import com.zendeno.core.calltree.CallTreeMapper
import com.zendeno.core.calltree.CallTreeUtil
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.NodeOps
import com.zendeno.core.calltree.ProfileFilterVisitor
import com.zendeno.core.calltree.ViewFilter
import com.zendeno.core.a.calltree.HotspotCallTreeFilter
import com.zendeno.core.a.calltree.TreeAggregator
import com.zendeno.core.comm.CommandType
import com.zendeno.core.comm.agent.AgentCommunication
import com.zendeno.core.comm.data.CallTreeSelectionResponse
import com.zendeno.core.comm.data.ClassLookup
import com.zendeno.core.comm.data.ClientState
import com.zendeno.core.comm.data.CommandResponse
import com.zendeno.core.comm.data.CpuTreeResponse
import com.zendeno.core.comm.data.CpuTreeUpdateResponse
import com.zendeno.core.comm.data.CurrentLockingData
import com.zendeno.core.comm.data.HotspotSelectionResponse
import com.zendeno.core.comm.data.IndependentCpuTreeResponse
import com.zendeno.core.comm.data.ProbeDescriptionsResponse
import com.zendeno.core.comm.data.ProbeTelemetriesResponse
import com.zendeno.core.comm.data.TelemetryData
import com.zendeno.core.comm.data.ThreadDescriptions
import com.zendeno.core.comm.data.ThreadDumpData
import com.zendeno.core.comm.data.ViewFilterResponse
import com.zendeno.core.comm.data.classes.ClassNode
import com.zendeno.core.comm.description.DescriptionBuilder
import com.zendeno.core.comm.parameters.AggregationLevel
import com.zendeno.core.comm.parameters.CpuHotspotsUpdateParameters
import com.zendeno.core.comm.parameters.CpuRequestParameters
import com.zendeno.core.comm.parameters.ExpandNodeParameters
import com.zendeno.core.comm.parameters.FindCallTreeThreadParameters
import com.zendeno.core.comm.parameters.FindHotspotsThreadParameters
import com.zendeno.core.comm.parameters.IndependentCpuTreeParameters
import com.zendeno.core.comm.parameters.MonitorUsageStatsParameters
import com.zendeno.core.comm.parameters.PayloadCallTreeUpdateParameters
import com.zendeno.core.comm.parameters.PayloadHotspotsUpdateParameters
import com.zendeno.core.calltree.request.ProfileFilters
import com.zendeno.core.comm.parameters.QuickInfoParameters
import com.zendeno.core.request.RequestSpec
import com.zendeno.core.comm.parameters.SetViewFilterParameters
import com.zendeno.core.comm.parameters.SingleStringParameters
import com.zendeno.core.request.ThreadFilterParameters
import com.zendeno.core.comm.parameters.allocations.AllocationHotspotUpdateParameters
import com.zendeno.core.comm.parameters.allocations.AllocationTreeClassesParameters
import com.zendeno.core.comm.parameters.allocations.AllocationTreeUpdateParameters
import com.zendeno.core.io.buffer.BufferReader
import com.zendeno.core.probe.event.ClassEventsProbe
import com.zendeno.core.snapshot.probes.ExceptionEvent
import com.zendeno.core.snapshot.probes.ExceptionProbe
import com.zendeno.core.snapshot.probes.FileProbe
import com.zendeno.core.snapshot.probes.IoEvent
import com.zendeno.core.probe.event.ProbeEvent
import com.zendeno.core.probe.event.ProbeType
import com.zendeno.core.snapshot.probes.SnapshotProbe
import com.zendeno.core.structures.CallTree
import com.zendeno.core.structures.ClassControlObject
import com.zendeno.core.structures.ClassDesc
import com.zendeno.core.structures.ExecutionSiteDescriptor
import com.zendeno.core.structures.FilterMode
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.ProfileEvent as LockEvent
import com.zendeno.core.model.MethodDescriptor2 as MethodDesc
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.structures.ProfileFilter
import com.zendeno.core.structures.ThreadInfo
import com.zendeno.core.util.collections.primitive.IdObjectMap
import com.zendeno.core.util.collections.primitive.LongHashMap

import java.io.Closeable
import java.io.File
import java.util.ArrayList
import java.util.IdentityHashMap
import java.util.LinkedHashMap

/**
 * threadDataMap is keyed by thread id, which is what the threadIds filters are checked against,
 * and each ThreadStateWriter reads its thread's call tree from threadDataFile. flag becomes the
 * first capability value, and the four event lists feed the probes built in init.
 */
class SnapshotSource(
    val agentCommunication: AgentCommunication,
    flag: Boolean,
    private val threadDataMap: LongHashMap<ThreadStateWriter>,
    private val threadDataFile: File,
    private val allocationData: AllocationData,
    private var telemetryData: TelemetryData,
    private var threadDumpData: ThreadDumpData,
    socketEvents: List<IoEvent>,
    fileEvents: List<IoEvent>,
    classEvents: List<ProbeEvent>,
    classControlObjects: List<ClassControlObject>,
    exceptionEvents: List<ExceptionEvent>,
    allocationsPair: Pair<Histogram, Histogram>?,
    val startTime: Long,
    val endTime: Long,
    val configuration: SnapshotConfigPayload
) :
    Closeable {

    /**
     * Probes keyed by probe name in insertion order (socket, file, class events, exceptions), so
     * probe descriptions and telemetries come out in that order; a repeated name would overwrite
     * the earlier probe.
     */
    private val map: Map<String, SnapshotProbe<*>>
    /**
     * Filter used by CPU, hotspot and thread-search trees; SET_VIEW_FILTER stores an empty filter
     * as null, so null means no view filtering.
     */
    var viewFilterProperty: ProfileFilter? = null
    /**
     * Fixed at construction; later takes of thread dumps or telemetry do not change it.
     */
    val capabilities: ClientState.Capabilities
    /**
     * An IdentityHashMap compares keys by reference, so an equal description in a different String
     * object gets its own Probe and id.
     */
    private val probeIds = IdentityHashMap<String, Probe>()
    /**
     * Ids start at 1 and grow by one per new description, so the first two distinct descriptions
     * get 1 and 2.
     */
    private var freeProbeId = 1
    private var threadDescriptionsSent = false

    /**
     * Class and method lookups delegate to the description tables held by agentCommunication; the
     * method search returns no matches, and the filter mode is always NONE, which applyViewFilter
     * passes on to ProfileFilterVisitor.
     */
    val classLookup: ClassLookup = object : ClassLookup {
        override fun getFilterMode(): FilterMode = FilterMode.NONE

        override fun getClassIdToClassDesc(): IdObjectMap<ClassDesc> =
            agentCommunication.classDescriptions.classIdToClassDesc

        override fun getAllClassDescs(): Array<ClassDesc> =
            agentCommunication.classDescriptions.allClassDescs

        override fun getPackageRootNode(): ClassNode =
            agentCommunication.classDescriptions.packageRootNode

        override fun getArrayRootNode(): ClassNode =
            agentCommunication.classDescriptions.arrayRootNode

        override fun getMethodDescIdToClassDesc(): IdObjectMap<ClassDesc> =
            agentCommunication.classDescriptions.methodDescIdToClassDesc

        override fun findMethods(methodName: String): List<Any> = emptyList()

        override fun getMethodDescription(methodName: String, descriptionBuilder: DescriptionBuilder): String = ""

        override fun getMethodIdToMethodDesc(): IdObjectMap<MethodDesc> =
            agentCommunication.methodDescriptions.methodIdToMethodDesc

        override fun getAllMethodDescs(): Array<MethodDesc> =
            agentCommunication.methodDescriptions.allMethodDescs

        override fun getIdToExecutionSiteDescriptor(): IdObjectMap<ExecutionSiteDescriptor> =
            agentCommunication.methodDescriptions.idToExecutionSiteDescriptor

        override fun getCallSiteMethodIdToMethodDesc(): IdObjectMap<MethodDesc> =
            agentCommunication.methodDescriptions.callSiteMethodIdToMethodDesc
    }

    init {
        // Kept beside the probes so capabilities can report, per probe name, whether that probe
        // has anything to show.
        val probeEnablements = LinkedHashMap<String, Boolean>()
        val probes = LinkedHashMap<String, SnapshotProbe<*>>()

        fun addProbe(probe: SnapshotProbe<*>, enabled: Boolean) {
            probes[probe.metaData.probeName] = probe
            probeEnablements[probe.metaData.probeName] = enabled
        }

        // Socket and file events share FileProbe and differ only by ProbeType; each is enabled
        // only when its list is non-empty.
        addProbe(
            FileProbe(
                this,
                socketEvents, ProbeType.SOCKET
            ), socketEvents.isNotEmpty()
        )
        addProbe(
            FileProbe(
                this,
                fileEvents, ProbeType.FILE
            ), fileEvents.isNotEmpty()
        )
        addProbe(
            ClassEventsProbe(
                this,
                classEvents,
                classControlObjects
            ), classEvents.isNotEmpty()
        )
        // Without allocation histograms the exception probe still gets two empty ones, but is only
        // marked enabled if real histograms or exception events exist.
        val alloc = if (allocationsPair == null) Pair(
            Histogram(),
            Histogram()
        ) else allocationsPair
        addProbe(
            ExceptionProbe(
                this, exceptionEvents,
                alloc
            ), allocationsPair != null || exceptionEvents.isNotEmpty()
        )
        this.map = probes

        // Each flag is derived from whether the matching data is non-empty, for example no thread
        // dumps gives false for that capability.
        capabilities = ClientState.Capabilities(
            flag,
            this.allocationData.allocations.isNotEmpty(),
            this.allocationData.totalHeapUsage.heapItemClassCounts.isNotEmpty(),
            this.agentCommunication.monitorUsageHistory.hasEntries(),
            threadDumpData.threadDumps.isNotEmpty(),
            probeEnablements
        )
    }

    // The full thread data is only sent once, later calls send the descriptions without payload
    val threadDescriptions: ThreadDescriptions
        get() {
            // Copies are built fresh on each read, so callers never share the list.
            val list = ArrayList<ThreadInfo>()
            // The flag is set before the list is built, so only the very first read of this
            // property returns the full ThreadInfo objects.
            if (!threadDescriptionsSent) {
                threadDescriptionsSent = true
                for (writer in this.threadDataMap.values()) list.add(writer.threadInfo)

            } else {
                for (writer2 in this.threadDataMap.values()) {
                    val info = writer2.threadInfo
                    // Identity fields (id, names, start and end time) are kept; the remaining
                    // fields are zeroed or empty arrays.
                    list.add(
                        ThreadInfo(
                            info.getThreadId(),
                            info.getThreadName(),
                            info.getGroupName(),
                            info.getParentName(),
                            info.getThreadStartTime(),
                            info.getThreadEndTime(),
                            0L,
                            ByteArray(0),
                            IntArray(0),
                            0L
                        )
                    )
                }
            }

            return ThreadDescriptions(list)
        }


    // Hands out the collected thread dumps and starts with an empty container
    private fun takeThreadDumpDataInternal(): ThreadDumpData {
        val previous = this.threadDumpData
        this.threadDumpData = ThreadDumpData()
        return previous
    }

    /**
     * The fresh TelemetryData is initialized before it replaces the old one, so the stored object
     * is always ready; the caller owns the returned previous object.
     */
    private fun takeTelemetryData(): TelemetryData {
        val previous = this.telemetryData
        val next =
            TelemetryData(this.agentCommunication)
        next.initialize()
        this.telemetryData = next
        return previous
    }

    /**
     * Each branch casts request to its expected parameter type, so a null or mismatched request
     * throws; command types not listed give a null response.
     */
    fun execute(commandType: CommandType, request: CommandParameters?): CommandResponse? {
        return when (commandType) {
            CommandType.THREAD_DESCRIPTIONS -> this.threadDescriptions

            CommandType.TELEMETRY_DATA -> this.takeTelemetryData()

            CommandType.THREAD_DUMP -> this.takeThreadDumpDataInternal()

            // Uses the stored view filter, unlike INDEPENDENT_CPU_TREE, which carries its own.
            CommandType.INVOCATION_TREE_UPDATE -> buildCpuTree(request as CpuRequestParameters<*>)

            CommandType.INDEPENDENT_CPU_TREE -> buildIndependentCpuTree(request as IndependentCpuTreeParameters)

            CommandType.HOTSPOT_TREE_UPDATE -> buildHotspotTree(request as CpuHotspotsUpdateParameters)

            // The allocation commands that pass this give AllocationData access to buildTree,
            // createMapper and getProbe.
            CommandType.ALLOCATION_UPDATE ->
                this.allocationData.updateAllocationTree(request as AllocationTreeUpdateParameters, this)

            CommandType.ALLOCATION_HOTSPOT_UPDATE ->
                this.allocationData.updateAllocationHotspots(request as AllocationHotspotUpdateParameters, this)

            CommandType.EXPAND_ALLOCATION_NODE ->
                this.allocationData.expandAllocationNode(request as ExpandNodeParameters, this)

            CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE ->
                this.allocationData.expandAllocationHotspotNode(request as ExpandNodeParameters, this)

            CommandType.QUICK_INFO_ALLOCATION_NODE -> {
                this.allocationData.quickInfoAllocationNode(request as QuickInfoParameters)
            }

            CommandType.ALLOCATION_TREE_CLASSES ->
                this.allocationData.allocationTreeClasses(request as AllocationTreeClassesParameters, this)

            CommandType.HEAP_USAGE -> this.allocationData.heapUsage

            CommandType.TOTAL_HEAP_USAGE -> this.allocationData.totalHeapUsage

            CommandType.SET_VIEW_FILTER -> {
                val parameters = request as SetViewFilterParameters
                this.viewFilterProperty = parameters.viewFilter
                // An empty filter is normalized to null so that applyViewFilter skips filtering
                // entirely instead of running an empty filter.
                if (viewFilterProperty != null && viewFilterProperty!!.isEmpty()) {
                    this.viewFilterProperty = null
                }
                ViewFilterResponse()
            }

            CommandType.GET_PROBE_DESCRIPTIONS -> {
                val descriptions = ProbeDescriptionsResponse(true)
                // Descriptions are keyed both by probe name and by probe type, one entry per probe
                // in map order.
                for (probe in this.map.values) {
                    descriptions.metaDataMap[probe.metaData.probeName] = probe.metaData
                    descriptions.typeToDescription[probe.metaData.type] = probe.metaData.name
                }
                descriptions
            }

            CommandType.GET_PROBE_EVENT_DATA -> {
                // An unknown probe name yields a null response rather than an error.
                val probe = this.map[(request as SingleStringParameters).value]
                if (probe != null) probe.eventData else null
            }

            CommandType.GET_PROBE_TELEMETRIES_DATA -> {
                // The list size equals the probe count, one telemetry entry per probe in map
                // order.
                ProbeTelemetriesResponse(
                    this.map.values.mapTo(ArrayList(this.map.size)) { it.telemetries }
                )
            }

            CommandType.PAYLOAD_CALLTREE_UPDATE -> {

                val parameters = request as PayloadCallTreeUpdateParameters
                val probe = this.map[parameters.probeName]
                if (probe != null) probe.updatePayloadCallTree(parameters) else null

            }

            CommandType.PAYLOAD_HOTSPOT_UPDATE -> {
                val parameters = request as PayloadHotspotsUpdateParameters
                val probe = this.map[parameters.probeName]
                if (probe != null) probe.updatePayloadHotspots(parameters) else null
            }

            CommandType.MONITOR_USAGE_HISTORY ->
                this.agentCommunication.monitorUsageHistory

            CommandType.MONITOR_USAGE_CURRENT ->
                CurrentLockingData(this.agentCommunication.currentMonitorUsage, ArrayList<LockEvent>(0))

            CommandType.MONITOR_USAGE_STATS ->
                MonitorUsageStatsHelper.createStats(
                    (request as MonitorUsageStatsParameters).type,
                    this.agentCommunication.monitorUsageHistory.allMonitorEntries,
                    this.agentCommunication.classDescriptions.classIdToClassDesc,
                    threadDataMap
                )

            CommandType.FIND_CALL_TREE_THREAD ->
                this.buildCallTreeThread(request as FindCallTreeThreadParameters)

            CommandType.FIND_HOTSPOT_THREAD ->
                this.buildHotspotThread(request as FindHotspotsThreadParameters)

            else -> null
        }
    }

    /**
     * Reads each selected thread into its own tree, unlike buildCpuTreeFor, which merges all
     * threads into one. Each tree is finished and passed through buildTree with the request's
     * settings and the stored view filter before isCandidate tests it. Matching thread ids are
     * returned in the map's iteration order, and a null threadIds means every thread is checked.
     */
    private fun findMatchingThreadIds(
        parameter: ThreadFilterParameters<*>,
        isCandidate: (PayloadCallTree) -> Boolean
    ): List<Long> {

        val list = ArrayList<Long>()

        // The whole file is opened once per search and shared by all writers; use closes it even
        // if a read throws.
        BufferReader.open(threadDataFile, 0L, threadDataFile.length(), false, null).use { buffer ->

            val iterator = this.threadDataMap.entryIterator()
            while (iterator.hasNext()) {
                iterator.advance()
                val writer = iterator.value() as ThreadStateWriter
                if (parameter.threadIds == null || parameter.threadIds.contains(iterator.key())) {

                    val tree = PayloadCallTree(0L, 0.toShort())

                    writer.readCallTree(buffer, tree, parameter.threadStatus)

                    // Node values must be finished before buildTree aggregates or filters the
                    // tree.
                    NodeOps.finishAll(tree)
                    if (isCandidate(buildTree(tree, false, parameter, viewFilterProperty))) {
                        list.add(writer.threadInfo.getThreadId())
                    }

                }
            }
        }
        return list
    }

    /**
     * Follows the path one child at a time; once a step is missing the result stays null. An empty
     * path returns result itself, so every non-null tree counts as a match.
     */
    private fun drillDown(list: List<IdLineNumberPair>, result: CallTree?): CallTree? {

        var root = result
        for (pair in list) {
            if (null != root) {
                root = root.findChild(pair)
            }
        }
        return root
    }

    private fun buildHotspotThread(parameter: FindHotspotsThreadParameters): HotspotSelectionResponse {

        val selection = parameter.selection
        // An empty selection returns an empty response without reading the thread data file.
        if (selection.isEmpty()) {
            return HotspotSelectionResponse()
        }
        // The first selected node's id picks the hotspot, while the whole selection is then used
        // as the path inside the hotspot tree.
        val firstId = selection.first().id

        return HotspotSelectionResponse(
            this.findMatchingThreadIds(parameter) {
                val hotspotFilter = HotspotCallTreeFilter(
                    classLookup,
                    this.createMapper(),
                    false
                )
                // The multiple-selection flag is true when the selection has more than one
                // element, for example two selected nodes give true.
                val hotspotTree = hotspotFilter.createHotspotTree(
                    it,
                    parameter.unprofiledClassesHandling,
                    parameter.hotspotOptions,
                    true,
                    selection.size > 1,
                    firstId
                ) as PayloadCallTree
                // A thread matches only if the full selection path exists in its own hotspot tree.
                this.drillDown(selection, hotspotTree) != null
            })

    }

    /**
     * Threads match when the selection path exists in their filtered call tree; an empty selection
     * matches every thread that is read.
     */
    private fun buildCallTreeThread(parameter: FindCallTreeThreadParameters): CallTreeSelectionResponse {
        return CallTreeSelectionResponse(
            this.findMatchingThreadIds(parameter) {
                this.drillDown(parameter.selection, it) != null
            })
    }

    private fun buildHotspotTree(parameter: CpuHotspotsUpdateParameters): CommandResponse {

        // The hotspot tree is derived from the merged, view-filtered CPU tree.
        val tree = buildCpuTreeFor(parameter, viewFilterProperty)
        val hotspotFilter =
            HotspotCallTreeFilter(
                classLookup,
                this.createMapper(),
                false
            )
        val hotspotTree = hotspotFilter.createHotspotTree(
            tree,
            parameter.unprofiledClassesHandling,
            parameter.hotspotOptions,
            true,
            parameter.isMultipleSelection,
            parameter.hotspotId
        ) as PayloadCallTree
        // The total time passed on is that of the full CPU tree, not of the derived hotspot tree.
        return CpuTreeUpdateResponse(
            this.agentCommunication,
            hotspotTree, tree.totalTime
        )
    }

    private fun buildIndependentCpuTree(parameter: IndependentCpuTreeParameters): IndependentCpuTreeResponse {
        // Ignores the stored view filter and uses the filter in the request, so SET_VIEW_FILTER
        // has no effect here.
        return IndependentCpuTreeResponse(
            this.agentCommunication,
            buildCpuTreeFor(parameter, parameter.viewFilter)
        )
    }

    private fun buildCpuTree(parameter: CpuRequestParameters<*>): CpuTreeResponse {
        return CpuTreeResponse(
            this.agentCommunication,
            buildCpuTreeFor(parameter, this.viewFilterProperty)
        )
    }

    /**
     * All selected threads are read into the same tree, so their call trees are merged under one
     * root before finishing and building. A null threadIds selects every thread.
     */
    private fun buildCpuTreeFor(parameter: CpuRequestParameters<*>, viewFilter: ProfileFilter?): PayloadCallTree {
        val tree = PayloadCallTree(0L, 0.toShort())

        BufferReader.open(threadDataFile, 0L, threadDataFile.length(), false, null).use { buffer ->

            val iterator = this.threadDataMap.entryIterator()
            while (iterator.hasNext()) {
                iterator.advance()
                val writer = iterator.value() as ThreadStateWriter
                if (parameter.threadIds == null || parameter.threadIds.contains(iterator.key())) {
                    writer.readCallTree(buffer, tree, parameter.threadStatus)
                }
            }
        }

        // Finished once after all threads are merged, so node values cover every selected thread.
        NodeOps.finishAll(tree)

        return this.buildTree(tree, false, parameter, viewFilter)
    }

    /**
     * Allocation data is closed before the thread data file is disposed; tree-building commands
     * read that file and so must run before this.
     */
    override fun close(): Unit {
        this.allocationData.close()
        SnapshotFiles.dispose(this.threadDataFile)
    }

    /**
     * Unpacks aggregation level, filter set and drill-down path from the request; flag only asks
     * buildTreeWith to collapse the root.
     */
    fun <T : CallTree> buildTree(tree: T, flag: Boolean, parameter: RequestSpec<*>, viewFilter: ProfileFilter?): T {
        val aggregationLevel = parameter.aggregationLevel
        return this.buildTreeWith(
            tree,
            flag,
            aggregationLevel,
            parameter.profileFilterSet,
            parameter.drillDownPath,
            viewFilter
        )
    }


    /**
     * Steps run in a fixed order: aggregation, class grouping, selection by path, then view
     * filter. Each step may return the same object when it has nothing to do, and identity checks
     * against the input record whether the tree was replaced. The default mapper is
     * CallTreeMapper.NULL_MAPPER.
     */
    fun <T : CallTree> buildTreeWith(
        tree: T,
        flag: Boolean,
        aggregationLevel: AggregationLevel,
        filterSet: ProfileFilters?,
        list: List<IdLineNumberPair>?,
        viewFilter: ProfileFilter?,
        callTreeMapper: CallTreeMapper = CallTreeMapper.NULL_MAPPER
    ): T {

        val aggregated = applyAggregationLevel(aggregationLevel, tree, callTreeMapper)
        val unchangedByAggregation = tree === aggregated
        val grouped = applyClassGrouping(filterSet, aggregationLevel, aggregated, callTreeMapper)

        val unchangedByGrouping = unchangedByAggregation && tree === grouped
        val selected = applySelection(list, grouped)
        // The view filter runs last and its result is not part of the identity check below.
        val filtered = applyViewFilter(selected, viewFilter, callTreeMapper)

        var finalTree: T = filtered

        // the root is only collapsed if no earlier step has replaced the tree
        val unchangedBySelection = unchangedByGrouping && tree === selected

        // With a non-METHOD aggregation level, for example, the aggregator's result replaces the
        // tree, so no collapse happens even when flag is true.
        if (unchangedBySelection && flag) {
            finalTree = collapseRoot(finalTree)
        }
        // Finished again because the earlier steps can change node values.
        NodeOps.finishAll(finalTree)
        // A negative root value is clamped to 0, for example -5 becomes 0.
        if (finalTree.getValue() < 0L) {
            finalTree.setValue(0L)
        }
        return finalTree
    }

    private fun <T : CallTree> collapseRoot(result: T): T {

        // The new root is the same tree kind as result, starting at value 0, and is filled by
        // traversing result with CbClosure3; the cast back to T is unchecked.
        val newRoot = result.createRoot(0L, 0.toShort())
        result.traverse(CbClosure3(result, newRoot))
        return newRoot as T
    }

    private fun <T : CallTree> applyViewFilter(tree: T, viewFilter: ProfileFilter?, callTreeMapper: CallTreeMapper): T {

        // A null filter returns the tree unchanged, which is why SET_VIEW_FILTER turns empty
        // filters into null.
        if (null == viewFilter) return tree

        else {
            return ProfileFilterVisitor.filter(
                tree,
                classLookup,
                false,
                classLookup.getFilterMode(),
                emptyList(),
                viewFilter,
                null,
                callTreeMapper,
                false,
                false
            ) as T
        }
    }

    private fun <T : CallTree> applyClassGrouping(
        filterSet: ProfileFilters?,
        aggregationLevel: AggregationLevel,
        result: T,
        callTreeMapper: CallTreeMapper
    ): T {

        // A null or empty filter set leaves the tree as is, keeping the identity check in
        // buildTreeWith true.
        if (null == filterSet || filterSet.isEmpty()) return result

        else {

            // The filter gets the aggregation level, so grouping works on nodes that
            // applyAggregationLevel may already have merged.
            val filter = ViewFilter(classLookup, aggregationLevel, false)
            filter.setCallTreeMapper(callTreeMapper)

            return filter.apply(result, filterSet, true, true) as T
        }
    }

    private fun <T : CallTree> applyAggregationLevel(
        aggregationLevel: AggregationLevel,
        result: T,
        callTreeMapper: CallTreeMapper
    ): T {

        // METHOD needs no aggregation and returns the same tree; every other level builds a new
        // aggregated tree through TreeAggregator.
        if (aggregationLevel != AggregationLevel.METHOD) {

            val aggregator = TreeAggregator(
                classLookup,
                DefaultFilterProvider,
                CallTreeUtil.of(classLookup).classResolver(),
                aggregationLevel,
                callTreeMapper
            )
            return aggregator.aggregate(result, true, true) as T

        }
        else {
            return result
        }
    }

    /**
     * Unlike drillDown, a path that cannot be followed falls back to the whole tree instead of
     * null; with path A, B where B is missing under A, the original root is returned.
     */
    private fun <T : CallTree> applySelection(list: List<IdLineNumberPair>?, result: T): T {
        if (list == null || list.isEmpty()) {
            return result
        }

        var root: CallTree? = result
        for (pair in list) {
            if (null != root) {
                root = root.findChild(pair)
            }
        }
        return (root as T?) ?: result
    }

    /**
     * The default argument is evaluated on each call, so the mapper uses the view filter stored at
     * that moment.
     */
    fun createMapper(viewFilterProperty: ProfileFilter? = this.viewFilterProperty): FilterProvider {
        return CbClosure4(viewFilterProperty)
    }

    /**
     * Creates a Probe with the next free id for a description not seen before and returns the
     * cached one afterwards.
     */
    fun getProbe(description: String): Probe {

        var probe = probeIds[description]
        return if (null == probe) {
            val id = freeProbeId
            freeProbeId++
            probe = Probe(id, description)
            this.probeIds[description] = probe
            probe
        } else {
            probe
        }
    }

}
