/*
 * Answers a client's command requests from a finished recording: per-thread call trees stored in a
 * file, allocation data, telemetry, thread dumps, monitor usage and the events of four probes.
 * handleCommand dispatches on the command type to private builders. CPU trees are read from the
 * thread data file for the selected threads, summed, and run through transformTree, which
 * aggregates, removes subtrees, selects a subtree and applies a view filter in that order. The
 * view filter set by SET_VIEW_FILTER is shared state that later CPU tree, hotspot and thread
 * search requests use. close releases the allocation data and the thread data file, so it must be
 * the last call.
 */
package com.zendeno.core.jfr2

import com.zendeno.agent.io.ObjectReadable as AgentMessage
import com.zendeno.agent.probe.ProbeDescriptor as ProbeId
import it.unimi.dsi.fastutil.ints.IntArrayList as CounterArray
import com.zendeno.core.calltree.AggregationMapper
import com.zendeno.core.calltree.CallTreeHelper
import com.zendeno.core.tree.NodeMapper as CallTreeMapper
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.SubTreeRemover
import com.zendeno.core.calltree.ViewFilterApplier
import com.zendeno.core.calltree.async.CallTreeHotspotBuilder
import com.zendeno.core.calltree.async.CallTreeTransformer2
import com.zendeno.core.base.CommandType
import com.zendeno.core.client.ClientBase as AgentCommunication
import com.zendeno.core.comm.descriptions.DescriptionBuilder
import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.calltree.request.ProfileFilters as CallTreeFilter
import com.zendeno.core.comm.parameters.CommandParameters
import com.zendeno.core.comm.parameters.CpuHotspotsUpdateParameters
import com.zendeno.core.comm.parameters.CpuRequestParameters
import com.zendeno.core.calltree.request.PayloadList as ExpandNodeParameters
import com.zendeno.core.comm.parameters.FindCallTreeThreadParameters
import com.zendeno.core.comm.parameters.FindHotspotsThreadParameters
import com.zendeno.core.comm.parameters.IndependentCpuTreeParameters
import com.zendeno.core.comm.parameters.MonitorUsageStatsParameters
import com.zendeno.core.comm.parameters.PayloadCallTreeUpdateParameters
import com.zendeno.core.comm.parameters.PayloadHotspotsUpdateParameters
import com.zendeno.core.jfr.parameter.QuickInfoParameters
import com.zendeno.core.comm.parameters.SetViewFilterParameters
import com.zendeno.core.comm.parameters.SingleStringParameters
import com.zendeno.core.comm.parameters.ThreadFilterParameters
import com.zendeno.core.jfr.parameter.allocation.AllocationHotspotParameters as AllocationHotspotUpdateParameters
import com.zendeno.core.jfr.parameter.allocation.AllocationTreeClassesParameters
import com.zendeno.core.jfr.parameter.allocation.AllocationTreeUpdateParameters
import com.zendeno.core.snapshot.SubtreeData as CpuTreeResponse
import com.zendeno.core.snapshot.AllocationSetData as CpuTreeResult
import com.zendeno.core.comm.responses.FilterCriteria
import com.zendeno.core.snapshot.SimpleLongListResponse as FindCallTreeThreadResponse
import com.zendeno.core.snapshot.LongListResponse as FindHotspotsThreadResponse
import com.zendeno.core.snapshot.CpuHotspotsData as HotspotTreeResponse
import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.comm.responses.MonitorUsageCurrent
import com.zendeno.core.comm.responses.ProbeDescriptions
import com.zendeno.core.snapshot.ProbeTelemetryData as ProbeTelemetries
import com.zendeno.core.snapshot.ProfilingData as Response
import com.zendeno.core.snapshot.LockGroupData as SessionContext
import com.zendeno.core.snapshot.NullData as SetViewFilterResponse
import com.zendeno.core.snapshot.TelemetryData
import com.zendeno.core.comm.responses.ThreadDescriptions
import com.zendeno.core.response.tree.ClassRootNode as PackageTreeNode
import com.zendeno.core.jfr.probes.IoProbeEvent as ChunkEntry
import com.zendeno.core.jfr.probes.TextEvent as ChunkHandle
import com.zendeno.core.jfr.probes.ControlObjectEvent as ClassEvent
import com.zendeno.core.jfr2.probes.ClassProbe
import com.zendeno.core.jfr2.probes.ExceptionProbe
import com.zendeno.core.jfr2.probes.Probe
import com.zendeno.core.jfr2.probes.ProbeCollector
import com.zendeno.core.jfr.probe.ProbeType
import com.zendeno.core.model.MethodDescriptor2 as CallNode
import com.zendeno.core.model.ExecutionSiteDescriptor as CallSiteKey
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.CallTreeNode2 as CallTreeNode
import com.zendeno.core.model.FilterLevel as ClassCategory
import com.zendeno.core.model.ClassControlObject
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.heap2.ClassFilterType as CompactMode
import com.zendeno.core.model.ProfileEvent as Event
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.heap2.ViewFilter as MethodFilter
import com.zendeno.core.model.ThreadRecord as ThreadInfo
import com.zendeno.core.storage.buffer.AbstractBuffer as SnapshotBuffer
import it.unimi.dsi.fastutil.longs.Long2ObjectMap as IdMap
import gnu.trove.map.hash.TLongObjectHashMap as ThreadDataMap

import java.io.Closeable
import java.io.File
import java.util.IdentityHashMap

/**
 * hasCpuData is used only for the availability flags, and exceptionCounters may be null when no
 * counters were recorded; the remaining event lists are handed to the probes built in init.
 */
class SnapshotSession(
    private val agentCommunication: AgentCommunication,
    hasCpuData: Boolean,
    private val threadDataMap: ThreadDataMap<ThreadData2>,
    private val threadDataFile: File,
    private val allocationData: CallTreeBuilder,
    private var telemetryData: TelemetryData,
    private var threadDumpData: SessionContext,
    socketEvents: List<ChunkEntry>,
    fileEvents: List<ChunkEntry>,
    classEvents: List<ClassEvent>,
    classControlObjects: List<ClassControlObject>,
    exceptionEvents: List<ChunkHandle>,
    exceptionCounters: Pair<CounterArray, CounterArray>?,
    private val startTime: Long,
    private val endTime: Long,
    private val configuration: ChunkSink
) : Closeable {

    /**
     * Reads the class and method descriptors from the agent communication's class registry and
     * method store on every call, so each lookup sees the registry as it is at that moment. The
     * class category is fixed at NONE, and name matching and method description yield nothing
     * here.
     */
    private val methodMappingProvider: MethodMappingProvider = object : MethodMappingProvider {
        override fun getAllClassDescs(): Array<ClassInfo?> {
            return agentCommunication.classRegistry().allClassDescs
        }

        override fun getPackageRootNode(): PackageTreeNode =
            agentCommunication.classRegistry().view.plainRoot

        override fun getArrayRootNode(): PackageTreeNode =
            agentCommunication.classRegistry().view.cumulativeRoot

        override fun getClassMethodDescIdToClassDesc(): IdMap<ClassInfo?> =
            agentCommunication.classRegistry().classMethodDescIdToClassDesc

        override fun getAllMethodDescs(): Array<CallNode?> =
            agentCommunication.methodStore().methodDescs

        override fun getClassCategory(): ClassCategory =
            ClassCategory.NONE

        override fun getMatchingEntries(methodName: String): List<Any> =
            emptyList()

        override fun describeMethod(methodName: String, descriptionBuilder: DescriptionBuilder): String =
            ""

        override fun getClassIdToClassDesc(): IdMap<ClassInfo?> =
            agentCommunication.classRegistry().byIdMap

        override fun getSiteIdToExecutionSiteDescriptor(): IdMap<CallSiteKey?> =
            agentCommunication.methodStore().siteIdToExecutionSiteDescriptor

        override fun getMethodIdToMethodDesc(): IdMap<CallNode?> =
            agentCommunication.methodStore().methodIdToMethodDesc

        override fun getCallSiteMethodIdToMethodDesc(): IdMap<CallNode?> =
            agentCommunication.methodStore().callSiteMethodIdToMethodDesc
    }

    /**
     * Probe ids keyed by description; an IdentityHashMap compares keys by reference, so only the
     * same String instance finds an existing entry.
     */
    private val probes: MutableMap<String, ProbeId> = IdentityHashMap()

    /**
     * Next id for getOrCreateProbe; the first probe created gets 1.
     */
    private var nextProbeId = 1

    /**
     * Becomes true on the first createThreadDescriptions call and decides whether full thread
     * records or stripped copies are returned.
     */
    private var sentThreadDescriptions = false

    /**
     * Null means no filtering; it is the default filter for CPU trees, hotspot trees, thread
     * searches and createCallTreeMapper.
     */
    private var viewFilter: MethodFilter? = null

    /**
     * Filled in init from a LinkedHashMap, so iteration order is socket, file, class, exception;
     * probe descriptions and probe telemetries are listed in that order.
     */
    private val probesByName: Map<String, Probe<*>>

    /**
     * Computed once in init and never recomputed, even after thread dumps are taken and replaced.
     */
    private val availability: FilterCriteria.AvailabilityDto

    init {
        // probes keyed by probe name, together with a flag telling whether each probe has recorded data
        val probeMap = LinkedHashMap<String, Probe<*>>()
        val probeDataAvailable = LinkedHashMap<String, Boolean>()

        val socketProbe = ProbeCollector(this, socketEvents, ProbeType.SOCKET)
        probeMap[socketProbe.metaData.probeName] = socketProbe
        // A probe counts as having data when its event list holds at least one event.
        probeDataAvailable[socketProbe.metaData.probeName] = socketEvents.isNotEmpty()

        val fileProbe = ProbeCollector(this, fileEvents, ProbeType.FILE)
        probeMap[fileProbe.metaData.probeName] = fileProbe
        probeDataAvailable[fileProbe.metaData.probeName] = fileEvents.isNotEmpty()

        val classProbe = ClassProbe(this, classEvents, classControlObjects)
        probeMap[classProbe.metaData.probeName] = classProbe
        probeDataAvailable[classProbe.metaData.probeName] = classEvents.isNotEmpty()

        // Missing exception counters are replaced by two empty counter arrays, so the probe always
        // has counters to work with.
        val exceptionProbe = ExceptionProbe(
            this,
            exceptionEvents,
            exceptionCounters ?: Pair(CounterArray(), CounterArray())
        )
        probeMap[exceptionProbe.metaData.probeName] = exceptionProbe
        // Any supplied counter pair marks the probe as available, even when its arrays are empty;
        // without counters it depends on the events.
        probeDataAvailable[exceptionProbe.metaData.probeName] =
            exceptionCounters != null || exceptionEvents.isNotEmpty()

        probesByName = probeMap

        // Flags in order: CPU data present, allocation tree nodes present, profiled classes
        // present, owned monitor usage items present, lock groups in the initial thread dump data,
        // and the per-probe flags.
        availability = FilterCriteria.AvailabilityDto(
            hasCpuData,
            allocationData.nodes.isNotEmpty(),
            allocationData.pending.profiledClasses.isNotEmpty(),
            agentCommunication.getMonitorUsage().hasOwnedItems(),
            threadDumpData.lockGroups.isNotEmpty(),
            probeDataAvailable
        )
    }

    fun getAgentCommunication(): AgentCommunication {
        return agentCommunication
    }

    fun getStartTime(): Long {
        return startTime
    }

    fun getEndTime(): Long {
        return endTime
    }

    fun getConfiguration(): ChunkSink {
        return configuration
    }

    fun getViewFilter(): MethodFilter? {
        return viewFilter
    }

    fun setViewFilter(viewFilter: MethodFilter?) {
        this.viewFilter = viewFilter
    }

    fun getAvailability(): FilterCriteria.AvailabilityDto {
        return availability
    }

    fun getMethodMappingProvider(): MethodMappingProvider {
        return methodMappingProvider
    }

    /**
     * Iterates the map's values in the hash map's own order, which is not sorted by thread id.
     */
    fun createThreadDescriptions(): ThreadDescriptions {
        val threads = mutableListOf<ThreadInfo>()
        if (!sentThreadDescriptions) {
            sentThreadDescriptions = true
            threadDataMap.valueCollection().forEach { threads.add(it.threadInfo) }
        } else {
            // after the first request only the thread metadata is sent, without the recorded payload
            threadDataMap.valueCollection().forEach {
                // The copy keeps identity, names and start and end times, and replaces the payload
                // fields with 0L, an empty byte array and an empty int array.
                threads.add(
                    ThreadInfo(
                        it.threadInfo.getThreadId(),
                        it.threadInfo.getThreadName(),
                        it.threadInfo.getGroupName(),
                        it.threadInfo.getParentName(),
                        it.threadInfo.getThreadStartTime(),
                        it.threadInfo.getThreadEndTime(),
                        0L,
                        byteArrayOf(),
                        intArrayOf(),
                        it.threadInfo.isVirtual
                    )
                )
            }
        }
        return ThreadDescriptions(threads)
    }

    /**
     * Each branch casts the command to the parameter class its type requires, so a mismatched
     * command throws a ClassCastException. A null command is only valid for the types that ignore
     * it. Unhandled types, and unknown probe names in the probe branches, yield null.
     */
    fun handleCommand(
        commandType: CommandType,
        command: AgentMessage?
    ): Response? {
        return when (commandType) {
            CommandType.THREAD_DESCRIPTIONS -> createThreadDescriptions()
            // Telemetry and thread dumps are handed out and replaced, so a repeated request
            // receives the replacement object created by the previous one.
            CommandType.TELEMETRY_DATA -> takeTelemetryData()
            CommandType.THREAD_DUMP -> takeThreadDumps()
            CommandType.INVOCATION_TREE_UPDATE -> createCallTree(command as CpuRequestParameters<*>)
            CommandType.INDEPENDENT_CPU_TREE -> createIndependentCpuTree(command as IndependentCpuTreeParameters)
            CommandType.HOTSPOT_TREE_UPDATE -> createHotspotTree(command as CpuHotspotsUpdateParameters)
            CommandType.ALLOCATION_UPDATE -> allocationData.buildTree(
                command as AllocationTreeUpdateParameters,
                this
            )

            CommandType.ALLOCATION_HOTSPOT_UPDATE -> allocationData.buildFilteredTree(
                command as AllocationHotspotUpdateParameters,
                this
            )

            CommandType.EXPAND_ALLOCATION_NODE -> allocationData.buildPrimaryResult(
                command as ExpandNodeParameters,
                this
            )

            CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE -> allocationData.buildSecondaryResult(
                command as ExpandNodeParameters,
                this
            )

            CommandType.QUICK_INFO_ALLOCATION_NODE -> allocationData.findPathTree(command as QuickInfoParameters)
            CommandType.ALLOCATION_TREE_CLASSES -> allocationData.buildThreadTree(
                command as AllocationTreeClassesParameters,
                this
            )

            // HEAP_USAGE builds a new node query each time, while TOTAL_HEAP_USAGE returns the
            // allocation data's pending object itself.
            CommandType.HEAP_USAGE -> allocationData.createNodeQuery()
            CommandType.TOTAL_HEAP_USAGE -> allocationData.pending
            CommandType.SET_VIEW_FILTER -> {
                // an empty filter is stored as no filter
                viewFilter = (command as SetViewFilterParameters).viewFilter?.let { if (it.hasNoDefinitions()) null else it }
                SetViewFilterResponse()
            }

            // Each probe's metadata is registered twice, once under its probe name and once as a
            // description keyed by payload type.
            CommandType.GET_PROBE_DESCRIPTIONS -> {
                val descriptions = ProbeDescriptions(true)
                probesByName.values.forEach {
                    descriptions.metaDataMap[it.metaData.probeName] = it.metaData
                    descriptions.typeToDescription[it.metaData.payloadType] = it.metaData.getName()
                }
                descriptions
            }

            CommandType.GET_PROBE_EVENT_DATA -> {
                // An unknown probe name yields a null response.
                probesByName[(command as SingleStringParameters).value]?.eventData
            }

            CommandType.GET_PROBE_TELEMETRIES_DATA -> {
                ProbeTelemetries(probesByName.values.map { it.telemetry })
            }

            CommandType.PAYLOAD_CALLTREE_UPDATE -> {
                val payloadParameters = command as PayloadCallTreeUpdateParameters
                probesByName[payloadParameters.probeName]?.updateCallTree(payloadParameters)
            }

            CommandType.PAYLOAD_HOTSPOT_UPDATE -> {
                val payloadParameters = command as PayloadHotspotsUpdateParameters
                probesByName[payloadParameters.probeName]?.updateHotspots(payloadParameters)
            }

            CommandType.MONITOR_USAGE_HISTORY -> agentCommunication.getMonitorUsage()
            // Reports the recorded total monitor time with an empty event list.
            CommandType.MONITOR_USAGE_CURRENT -> MonitorUsageCurrent(
                agentCommunication.getMonitorUsage().totalTime,
                ArrayList<Event>(0)
            )

            // A fresh class map is copied from the registry's byIdMap on every request before the
            // groups are built.
            CommandType.MONITOR_USAGE_STATS -> {
                val monitorType = (command as MonitorUsageStatsParameters).type
                buildMonitorGroups(
                    monitorType,
                    agentCommunication.getMonitorUsage().ownedItems,
                    ThreadDataMap<ClassInfo>().apply { agentCommunication.classRegistry().byIdMap.forEach { id, info -> put(id, info) } },
                    threadDataMap
                )
            }

            CommandType.FIND_CALL_TREE_THREAD -> findCallTreeThread(command as FindCallTreeThreadParameters)
            CommandType.FIND_HOTSPOT_THREAD -> findHotspotThread(command as FindHotspotsThreadParameters)
            else -> null
        }
    }

    /**
     * Hands out the current thread dump data and leaves an empty SessionContext in its place.
     */
    private fun takeThreadDumps(): SessionContext {
        val threadDumps: SessionContext = threadDumpData
        threadDumpData =
            SessionContext()
        return threadDumps
    }

    /**
     * The replacement is created from the agent communication and reset before it is stored, and
     * the previous object is returned.
     */
    private fun takeTelemetryData(): TelemetryData {
        val previous: TelemetryData = telemetryData
        telemetryData = TelemetryData(agentCommunication)
        telemetryData.reset()
        return previous
    }

    /**
     * Opens the whole thread data file as one buffer per call. Each selected thread is read into
     * its own root, so the predicate judges one thread alone rather than the merged tree of
     * buildCallTree. Each tree is transformed with the parameter's aggregation level, call tree
     * filter and subtree path plus the session's current view filter. A null threadIds selects
     * every thread; with threadIds [3, 7] and threads 1, 3 and 5 recorded, only thread 3 is
     * tested.
     */
    private fun findThreads(
        parameter: ThreadFilterParameters<*>,
        predicate: (CallTreeNode) -> Boolean
    ): MutableList<Long> {
        val matchingThreads: MutableList<Long> = mutableListOf()

        SnapshotBuffer.open(threadDataFile, 0L, threadDataFile.length(), false, null)
            .use { buffer ->
                val threads = threadDataMap.iterator()
                while (threads.hasNext()) {
                    threads.advance()
                    val data = threads.value()
                    // The map key decides the selection, while the reported id is taken from the
                    // thread's ThreadInfo.
                    if (parameter.threadIds == null || parameter.threadIds!!.contains(threads.key())) {
                        val root = CallTreeNode(0L, 0)
                        data.readCallTree(buffer, root, parameter.threadStatus)
                        CallTreeHelper.calculateValues(root)
                        // No copy is needed, because root was created just above and nothing else
                        // holds it.
                        val tree: CallTreeNode =
                            transformTree(
                                root,
                                false,
                                parameter as CommandParameters<*>,
                                getViewFilter()
                            )
                        if (predicate(tree)) {
                            matchingThreads.add(data.threadInfo.getThreadId())
                        }
                    }
                }
            }
        return matchingThreads
    }

    /**
     * Walks the selection from the root one child per element and yields null as soon as a step
     * finds no child. For [a, b] it returns root's child a, then a's child b. An empty selection
     * returns the tree itself.
     */
    private fun findNode(selection: List<IdLineNumberPair>, tree: CallTree?): CallTree? {
        return selection.fold(tree) { node, element -> node?.findChildByKey(element) }
    }

    /**
     * An empty selection returns an empty response without reading the file. Otherwise the first
     * element's address is the method id, and a thread matches when the whole selection path
     * exists in its hotspot tree. The tree is built with a threshold, and the multiple-selection
     * flag is set when the selection has more than one element.
     */
    private fun findHotspotThread(parameter: FindHotspotsThreadParameters): FindHotspotsThreadResponse {
        val selection = parameter.selection
        if (selection.isEmpty()) {
            return FindHotspotsThreadResponse()
        } else {
            val methodId = selection.first().address
            return FindHotspotsThreadResponse(findThreads(parameter as ThreadFilterParameters<*>) { tree ->
                val builder =
                    CallTreeHotspotBuilder(
                        getMethodMappingProvider(),
                        createCallTreeMapper(),
                        false
                    )
                val hotspots = builder.buildWithThreshold(
                    tree,
                    parameter.unprofiledClassesHandling,
                    parameter.hotspotType,
                    true,
                    selection.size > 1,
                    methodId
                ) as CallTreeNode
                findNode(selection, hotspots) != null
            })
        }
    }

    /**
     * A thread matches when the selection path exists in its transformed call tree.
     */
    private fun findCallTreeThread(parameter: FindCallTreeThreadParameters): FindCallTreeThreadResponse {
        return FindCallTreeThreadResponse(findThreads(parameter as ThreadFilterParameters<*>) { tree ->
            findNode(parameter.selection, tree) != null
        })
    }

    /**
     * All selected threads are merged with the session's view filter. The response carries the
     * hotspots together with the merged tree's total value after transformation.
     */
    private fun createHotspotTree(parameter: CpuHotspotsUpdateParameters): Response {
        val tree = buildCallTree(parameter as CpuRequestParameters<*>, viewFilter)
        val builder = CallTreeHotspotBuilder(
            methodMappingProvider,
            createCallTreeMapper(),
            false
        )
        // Without a selected method (id 0) all hot spots are built, filtered by the view filter.
        val hotspots = if (parameter.methodId == 0L) builder.buildWithHotspots(
            tree, parameter.unprofiledClassesHandling, parameter.hotspotType, true, viewFilter, 0
        ) else builder.buildWithThreshold(
            tree,
            parameter.unprofiledClassesHandling,
            parameter.hotspotType,
            true,
            parameter.isMultipleSelection,
            parameter.methodId
        ) as CallTreeNode
        return HotspotTreeResponse(agentCommunication, hotspots, tree.value)
    }

    /**
     * Uses the view filter carried in the request rather than the session's, and leaves the
     * session's filter unchanged.
     */
    private fun createIndependentCpuTree(parameter: IndependentCpuTreeParameters): CpuTreeResult {
        return CpuTreeResult(
            agentCommunication,
            buildCallTree(parameter as CpuRequestParameters<*>, parameter.viewFilter)
        )
    }

    /**
     * Uses the session's stored view filter, so the result depends on the last SET_VIEW_FILTER
     * command.
     */
    private fun createCallTree(parameter: CpuRequestParameters<*>): CpuTreeResponse {
        return CpuTreeResponse(
            agentCommunication,
            buildCallTree(parameter, viewFilter)
        )
    }

    /**
     * Every selected thread is read into the same root, so the result covers all of them together.
     * Values are computed once the reading is done, and then the tree is transformed without
     * copying, because root is new and owned by this call.
     */
    private fun buildCallTree(parameter: CpuRequestParameters<*>, viewFilter: MethodFilter?): CallTreeNode {
        val root = CallTreeNode(0L, 0)
        SnapshotBuffer.open(
            threadDataFile,
            0L,
            threadDataFile.length(),
            false,
            null
        ).use { buffer ->
            val threads = threadDataMap.iterator()
            while (threads.hasNext()) {
                threads.advance()
                val data = threads.value()
                if (parameter.threadIds == null || parameter.threadIds!!
                        .contains(threads.key())
                ) {
                    data.readCallTree(buffer, root, parameter.threadStatus)
                }
            }
        }

        CallTreeHelper.calculateValues(root)
        return transformTree(root, false, parameter as CommandParameters<*>, viewFilter)
    }

    /**
     * Unpacks the aggregation level, call tree filter and subtree path from the parameters and
     * keeps the identity mapper.
     */
    fun <T : CallTree> transformTree(
        tree: T,
        copyIfUnchanged: Boolean,
        parameter: CommandParameters<*>,
        viewFilter: MethodFilter?
    ): T {
        return transformTree(
            tree,
            copyIfUnchanged,
            parameter.aggregationLevel,
            parameter.callTreeFilter,
            parameter.subTreePath,
            viewFilter
        )
    }

    /**
     * Each step returns its input instance when it has nothing to do, and the identity checks rely
     * on this to tell whether a new tree exists. Values are recomputed because aggregation,
     * removal and filtering change totals. A negative root value is subtracted from itself, so a
     * root value of -5 becomes 0.
     */
    fun <T : CallTree> transformTree(
        tree: T,
        copyIfUnchanged: Boolean,
        aggregationLevel: AggregationLevel,
        callTreeFilter: CallTreeFilter?,
        subTreePath: List<IdLineNumberPair>?,
        viewFilter: MethodFilter?,
        callTreeMapper: CallTreeMapper = CallTreeMapper.IDENTITY
    ): T {
        val aggregated = applyAggregationLevel(aggregationLevel, tree, callTreeMapper)
        // Reference comparison: true only when aggregation returned the very same node.
        val aggregationUnchanged = tree === aggregated
        val filtered = removeSubTrees(callTreeFilter, aggregationLevel, aggregated, callTreeMapper)
        // True only when neither aggregation nor subtree removal produced a new tree.
        val filterUnchanged = aggregationUnchanged && tree === filtered
        val selected = resolveSelection(subTreePath, filtered)
        var result = applyViewFilter(selected, viewFilter, callTreeMapper)
        // the input tree must not be modified, so it is copied if no transformation created a new tree
        if (filterUnchanged && tree === selected && copyIfUnchanged) {
            result = createCopy(result)
        }

        CallTreeHelper.calculateValues(result)
        if (result.getValue() < 0L) {
            result.subtractValue(result.getValue())
        }

        return result
    }

    /**
     * Creates an empty node of the same type with createNode(0L, 0), then lets the visitor copy
     * the source tree into it.
     */
    private fun <T : CallTree> createCopy(tree: T): T {
        val copy = tree.createNode(0L, 0)
        tree.accept(CallTreeCopier(
            copy,
            tree
        ) as com.zendeno.core.util.NodeVisitor<CallTree>)
        return copy as T
    }

    /**
     * A null filter returns the input instance, which transformTree's identity checks depend on.
     * Otherwise the filter is applied with this session's mapping provider and its class category.
     */
    private fun <T : CallTree> applyViewFilter(
        tree: T,
        viewFilter: MethodFilter?,
        callTreeMapper: CallTreeMapper
    ): T {
        var result: CallTree? = tree
        if (viewFilter != null) {
            result = ViewFilterApplier.filterTree(
                tree,
                methodMappingProvider,
                false,
                methodMappingProvider.classCategory,
                emptyList(),
                viewFilter,
                null,
                callTreeMapper,
                false,
                false
            )
        }

        return result as T
    }

    /**
     * A null or empty call tree filter returns the input instance. Otherwise the remover works at
     * the given aggregation level through the supplied mapper.
     */
    private fun <T : CallTree> removeSubTrees(
        callTreeFilter: CallTreeFilter?,
        aggregationLevel: AggregationLevel,
        tree: T,
        callTreeMapper: CallTreeMapper
    ): T {
        var result: CallTree? =
            tree

        if (callTreeFilter != null && !callTreeFilter.isEmpty()) {
            val remover = SubTreeRemover(
                methodMappingProvider,
                aggregationLevel,
                false
            )
            remover.setCallTreeMapper(callTreeMapper)
            result = remover.process(tree, callTreeFilter, true, true)
        }

        return result as T
    }

    /**
     * At METHOD level the tree is returned as is. Other levels are transformed with a filter
     * provider that excludes nothing and a mapping derived from this session's mapping provider.
     */
    private fun <T : CallTree> applyAggregationLevel(
        aggregationLevel: AggregationLevel,
        tree: T,
        callTreeMapper: CallTreeMapper
    ): T {
        var result: CallTree? =
            tree

        if (aggregationLevel != AggregationLevel.METHOD) {
            val transformer =
                CallTreeTransformer2(
                    methodMappingProvider,
                    object : FilterProvider {
                        override fun isExcluded(name: String): Boolean = false
                    },
                    AggregationMapper.of(methodMappingProvider)
                        .createMapping(),
                    aggregationLevel,
                    callTreeMapper
                )
            result = transformer.transform(tree, true, true)
        }

        return result as T
    }

    /**
     * Follows the path one child at a time and returns the node reached after the last element. If
     * a step finds no child, the loop ends and the whole tree is returned. For path [a, b], where
     * a exists but has no child b, the original tree comes back. A null or empty path also returns
     * the tree.
     */
    private fun <T : CallTree> resolveSelection(
        subTreePath: List<IdLineNumberPair>?,
        tree: T
    ): T {
        var node: CallTree? =
            tree

        if (subTreePath != null && subTreePath.isNotEmpty()) {
            val iterator = subTreePath.iterator()

            do {
                if (!iterator.hasNext()) {
                    if (node != null) {
                        return node as T
                    }
                    break
                }

                val pathElement = iterator.next()
                if (node != null) {
                    node = node.findChildByKey(pathElement)
                }
            } while (node != null)
        }

        return tree
    }

    /**
     * Allocation data is closed before the thread data file is removed.
     */
    override fun close() {
        allocationData.close()
        // Releases the thread data file: deleted now, or when the VM exits if that fails.
        deleteQuietly(threadDataFile)
    }

    /**
     * The default argument is evaluated at call time, so the returned provider keeps the filter
     * current then and ignores later SET_VIEW_FILTER changes. A name is excluded only when the
     * filter's matchPath returns COMPACT, and a null filter excludes nothing.
     */
    fun createCallTreeMapper(viewFilter: MethodFilter? = this.viewFilter): FilterProvider {
        return object : FilterProvider {
            override fun isExcluded(name: String): Boolean {
                return viewFilter?.matchPath(name) === CompactMode.COMPACT
            }

        }
    }

    /**
     * Returns the existing id for a known description, otherwise assigns the next number. The
     * first description gets 1 and a second gets 2, and asking again with the first String
     * instance returns 1.
     */
    fun getOrCreateProbe(description: String): ProbeId {
        var probe = probes[description]

        if (probe == null) {
            val id = nextProbeId++
            probe =
                ProbeId(
                    id,
                    description
                )
            probes[description] = probe
        }

        return probe
    }

}
