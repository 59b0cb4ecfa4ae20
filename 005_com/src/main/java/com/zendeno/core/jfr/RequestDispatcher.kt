/*
 * Answers a profiling client's commands from one loaded recording, kept as a thread cache, a data
 * file on disk, a heap analyzer and a set of event aggregators. dispatch maps each CommandType to
 * a result: heap commands go to the heap analyzer, and probe commands go to the aggregator whose
 * descriptor id the request names. CPU call trees are built by reading every selected thread's
 * tree from the data file and summing totals, then running applyView, which groups, collapses,
 * selects a path and applies the view filter in that order. The viewFilter set by SET_VIEW_FILTER
 * stays in place and shapes every later tree request that uses it. Telemetry, lock group and GC
 * data are swapped for fresh objects each time they are requested, and close releases the
 * recording and deletes the data file, so no tree request should follow it.
 */
package com.zendeno.core.jfr

import com.zendeno.agent.io.ObjectReadable
import com.zendeno.agent.probe.Probe
import com.zendeno.agent.util.stats.histogram.HistogramBuckets
import com.zendeno.core.base.CommandType
import com.zendeno.core.client.ProfileDatabase
import com.zendeno.core.comm.naming.NameFormat
import com.zendeno.core.comm.request.AbstractRequest
import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.calltree.request.ExtendedFilterRequest
import com.zendeno.core.calltree.request.FilterRequest
import com.zendeno.core.calltree.request.HotSpotRequest
import com.zendeno.core.comm.request.MonitorStatsRequest
import com.zendeno.core.comm.request.NodeInfoRequest
import com.zendeno.core.comm.request.PayloadCallTreeRequest
import com.zendeno.core.comm.request.PayloadHotspotRequest
import com.zendeno.core.calltree.request.PayloadList
import com.zendeno.core.comm.request.ProbeEventRequest
import com.zendeno.core.calltree.request.ProbeRequest
import com.zendeno.core.calltree.request.ProfileFilters
import com.zendeno.core.comm.request.ThreadSelectionRequest
import com.zendeno.core.comm.request.TreeOptionsRequest
import com.zendeno.core.comm.request.ViewFilterRequest
import com.zendeno.core.alloctree.AllocTreeRequest
import com.zendeno.core.alloctree.LimitedAllocTreeRequest
import com.zendeno.core.alloctree.TreeViewRequest
import com.zendeno.core.snapshot.AllocationSetData
import com.zendeno.core.snapshot.CpuHotspotsData
import com.zendeno.core.snapshot.GcUpdateData
import com.zendeno.core.snapshot.LockGroupData
import com.zendeno.core.snapshot.LongListResponse
import com.zendeno.core.comm.response.MonitorUsageData
import com.zendeno.core.snapshot.NullData
import com.zendeno.core.snapshot.ProbeConfigData
import com.zendeno.core.snapshot.ProbeTelemetryData
import com.zendeno.core.snapshot.ProfilingData
import com.zendeno.core.snapshot.SimpleLongListResponse
import com.zendeno.core.comm.response.SnapshotReader
import com.zendeno.core.snapshot.SnapshotView
import com.zendeno.core.snapshot.SubtreeData
import com.zendeno.core.snapshot.TelemetryData
import com.zendeno.core.comm.response.ThreadData
import com.zendeno.core.comm.response.classes.ClassIndex
import com.zendeno.core.jfr.probes.ClassTelemetry
import com.zendeno.core.jfr.probes.ControlObjectEvent
import com.zendeno.core.jfr.probes.EventAggregator
import com.zendeno.core.jfr.probes.ExceptionTelemetry
import com.zendeno.core.jfr.probes.IoEventAggregator
import com.zendeno.core.jfr.probes.IoProbeEvent
import com.zendeno.core.jfr.probes.ProbeType
import com.zendeno.core.jfr.probes.TextEvent
import com.zendeno.core.field.accessor.JfrEventReader
import com.zendeno.core.jfr.recording.JfrEventStore
import com.zendeno.core.field.accessor.RecordingSession
import com.zendeno.core.model.CallTreeNode
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.ExecutionSiteDescriptor
import com.zendeno.core.model.FilterAction
import com.zendeno.core.model.FilterLevel
import com.zendeno.core.heap2.ProbedObject
import com.zendeno.core.model.MethodDescriptor
import com.zendeno.core.model.MonitorEntry
import com.zendeno.core.model.Step
import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.model.ViewFilter
import com.zendeno.core.storage.file.SnapshotFileReader
import com.zendeno.core.tree.CallTreeFilter
import com.zendeno.core.tree.CallTreeFilter2
import com.zendeno.core.tree.EntryList
import com.zendeno.core.tree.GroupingContext
import com.zendeno.core.tree.NodeMapper
import com.zendeno.core.tree.TreeUtils
import com.zendeno.core.execution.CallTreeMerger
import com.zendeno.core.execution.GroupedMerger
import com.zendeno.core.util.collections.primitive.Cache
import java.io.Closeable
import java.io.File
import java.util.IdentityHashMap
import java.util.function.Consumer
import java.util.function.Predicate

/**
 * Serves one recording. The telemetry, lock group and GC stores passed in become mutable fields
 * that requests drain, and the event lists are handed to the probe aggregators built in init.
 */
class RequestDispatcher(
    val profile: ProfileDatabase,
    available: Boolean,
    private val options: NodeFactory,
    private val threads: Cache<ThreadResult>,
    private val dataFile: File,
    private val heapAnalyzer: TreeLoader,
    telemetryStore: TelemetryData,
    hotspotStore: LockGroupData,
    socketEvents: List<IoProbeEvent>,
    fileEvents: List<IoProbeEvent>,
    classEvents: List<ControlObjectEvent>,
    classSources: List<ProbedObject>,
    exceptionEvents: List<TextEvent>,
    histograms: Pair<HistogramBuckets, HistogramBuckets>?,
    val startTime: Long,
    val endTime: Long,
    val settings: ThresholdSettings,
    private val jfrData: RecordingSession,
    gcData: GcUpdateData,
  ) : Closeable {

  /**
   * Replaced by a freshly reset store each time TELEMETRY_DATA returns the current one.
   */
  private var telemetryStore: TelemetryData = telemetryStore
  /**
   * Replaced by an empty LockGroupData each time THREAD_DUMP returns the current one.
   */
  private var hotspotStore: LockGroupData = hotspotStore
  private var gcData: GcUpdateData = gcData
  /**
   * Maps a descriptor id to its aggregator. Insertion order is socket, file, class, exception, and
   * that order sets the order of the descriptions and telemetries lists.
   */
  private val probes: Map<String, EventAggregator<*>>
  /**
   * Null means no filtering; an empty filter from SET_VIEW_FILTER is also stored as null, so
   * applyViewFilter skips it.
   */
  var viewFilter: ViewFilter? = null

  /**
   * Keys are compared by reference, so two equal but distinct String instances get two different
   * probes.
   */
  private val probeByName = IdentityHashMap<String, Probe>()
  /**
   * Incremented only inside the lock in getOrCreateProbe, so the first probe created gets id 1.
   */
  private var nextProbeId = 1

  /**
   * Flips to true after the first THREAD_DESCRIPTIONS reply and never resets.
   */
  private var threadsSent = false
  val flags: SnapshotReader.RecordedState
  /**
   * Class and method lookups are forwarded to the profile. The probe set is NONE, and object
   * lookups and descriptions yield no data. Both the merger and the filters below read through
   * this view.
   */
  val dataSource: SnapshotView = object : SnapshotView {
    override fun getProbeSet(): FilterLevel {
      return FilterLevel.NONE
    }

    override fun findClass(id: Long): ClassInfo? {
      return profile.classes().findClass(id)
    }

    override fun classIndex(): ClassIndex {
      return profile.classes().classIndex()
    }

    override fun findClass(predicate: Predicate<ClassInfo>): ClassInfo? {
      return profile.classes().findClass(predicate)
    }

    override fun getClassDesc(id: Long): ClassInfo? {
      return profile.classes().getClassDesc(id)
    }

    override fun findMethod(id: Long): MethodDescriptor? {
      return profile.methods().findMethod(id)
    }

    override fun findObjects(name: String): List<Any> {
      return emptyList()
    }

    override fun describe(name: String, format: NameFormat): String {
      return ""
    }

    override fun findMethod(predicate: Predicate<MethodDescriptor>): MethodDescriptor? {
      return profile.methods().findMethod(predicate)
    }

    override fun findExecutionSite(id: Long): ExecutionSiteDescriptor? {
      return profile.methods().findExecutionSite(id)
    }

    override fun lookupMethod(id: Long): MethodDescriptor? {
      return profile.methods().lookupMethod(id)
    }

    override fun forEachExecutionSite(consumer: Consumer<ExecutionSiteDescriptor>) {
      profile.methods().forEachExecutionSite(consumer)
    }
  }

  /**
   * Registers one aggregator per probe type and records for each whether it has any data. The GC
   * probe only gets a state entry, so it shows in flags but has no aggregator, description or
   * event data.
   */
  init {
    val probes = LinkedHashMap<String, EventAggregator<*>>()
    val probeStates = LinkedHashMap<String, Boolean>()
    IoEventAggregator(this, socketEvents, ProbeType.SOCKET).also {
      probes[it.descriptor().id()] = it
      probeStates[it.descriptor().id()] = socketEvents.isNotEmpty()
    }
    IoEventAggregator(this, fileEvents, ProbeType.FILE).also {
      probes[it.descriptor().id()] = it
      probeStates[it.descriptor().id()] = fileEvents.isNotEmpty()
    }
    ClassTelemetry(this, classEvents, classSources).also {
      probes[it.descriptor().id()] = it
      probeStates[it.descriptor().id()] = classEvents.isNotEmpty()
    }
    // A null histogram pair becomes two empty bucket sets. The probe still counts as recorded when
    // histograms were given and there are no exception events.
    ExceptionTelemetry(this, exceptionEvents, histograms ?: (HistogramBuckets() to HistogramBuckets())).also {
      probes[it.descriptor().id()] = it
      probeStates[it.descriptor().id()] = histograms != null || exceptionEvents.isNotEmpty()
    }
    probeStates["builtin.GCProbe"] = gcData.hasEvents()
    this.probes = probes
    // True when the heap analyzer holds any recorded allocations; passed as the second
    // recorded-state flag.
    val recordingType = heapAnalyzer.recordedAllocations().isNotEmpty()
    val resourceCounters = heapAnalyzer.totalHeapUsage().poolNames().isNotEmpty()
    // Availability, allocation data, heap pool counters, monitor history, lock groups, GC events
    // and the per-probe map, computed once in this order.
    this.flags = SnapshotReader.RecordedState(
        available, recordingType, resourceCounters, profile.monitorUsageHistory().isRecorded(),
        hotspotStore.entries().isNotEmpty(), gcData.hasEvents(), probeStates)
  }

  fun buildThreadDescriptions(): ThreadData {
    val result: MutableList<ThreadRecord> = mutableListOf()
    // The first request sends the full thread data, later ones only the descriptions.
    if (!threadsSent) {
      threadsSent = true
      result.addAll(threads.values().map { it.record() })
    } else {
      // Later replies keep the id, names, start and end times and state. They zero the following
      // long value and send empty byte and int arrays.
      result.addAll(threads.values().map { thread ->
        val record = thread.record()
        ThreadRecord(record.getThreadId(), record.getThreadName(), record.getGroupName(),
            record.getParentName(), record.getThreadStartTime(),
            record.getThreadEndTime(), 0L, ByteArray(0),
            IntArray(0), record.state()
        )
      })
    }
    return ThreadData(result)
  }

  /**
   * Each command casts view to the request type it expects. A null view or a view of the wrong
   * type for such a command throws instead of returning. Unknown commands, and probe commands
   * naming an unknown probe id, return null.
   */
  fun dispatch(request: CommandType, view: ObjectReadable?): ProfilingData? {
    return when (request) {
      // Hands over the telemetry gathered so far and starts a new store, so two calls in a row
      // give the data once.
      CommandType.TELEMETRY_DATA -> this.resetTelemetryStore()
      CommandType.THREAD_DUMP -> this.resetHotspotStore()
      CommandType.INVOCATION_TREE_UPDATE -> this.buildCallTreeUpdate(view!! as AbstractRequest<*>)
      CommandType.INDEPENDENT_CPU_TREE -> this.buildIndependentCpuTree(view!! as ProbeRequest)
      CommandType.HOTSPOT_TREE_UPDATE -> this.buildHotspotTreeUpdate(view!! as HotSpotRequest)
      CommandType.ALLOCATION_UPDATE -> this.heapAnalyzer.allocationTree(view!! as LimitedAllocTreeRequest, this)
      CommandType.ALLOCATION_HOTSPOT_UPDATE -> this.heapAnalyzer.allocationHotspots(view!! as AllocTreeRequest, this)
      CommandType.EXPAND_ALLOCATION_NODE -> this.heapAnalyzer.expandAllocationNode(view!! as PayloadList, this)
      CommandType.EXPAND_ALLOCATION_HOTSPOT_NODE -> this.heapAnalyzer.expandAllocationHotspotNode(view!! as PayloadList, this)
      CommandType.QUICK_INFO_ALLOCATION_NODE -> this.heapAnalyzer.quickInfo(view!! as NodeInfoRequest)
      CommandType.THREAD_DESCRIPTIONS -> this.buildThreadDescriptions()
      CommandType.ALLOCATION_TREE_CLASSES -> this.heapAnalyzer.allocationTreeClasses(view!! as TreeViewRequest, this)
      CommandType.HEAP_USAGE -> this.heapAnalyzer.heapUsage()
      CommandType.TOTAL_HEAP_USAGE -> this.heapAnalyzer.totalHeapUsage()
      CommandType.SET_VIEW_FILTER -> {
        val vf: ViewFilter? = (view!! as ViewFilterRequest<*>).viewFilter()
        // An empty filter counts as none, which lets later tree builds skip the filter pass
        // entirely.
        this.viewFilter = if (vf == null || vf.isEmpty()) null
        else vf

        NullData()
      }

      CommandType.GET_PROBE_DESCRIPTIONS -> {
        // Fills descriptors keyed by descriptor id and display names keyed by internal name, one
        // entry of each per registered aggregator.
        val oc: ProbeConfigData = ProbeConfigData(true)
        for (builder in probes.values) {
          oc.descriptors()[builder.descriptor().id()] = builder.descriptor()
          oc.names()[builder.descriptor().internalName()] = builder.descriptor().getName()
        }

        oc
      }

      CommandType.GET_PROBE_EVENT_DATA -> this.probes[(view!! as ProbeEventRequest<*>).probeId()]?.eventData()
      CommandType.GET_PROBE_TELEMETRIES_DATA -> ProbeTelemetryData(
          probes.values.map { it.telemetries() })

      CommandType.PAYLOAD_CALLTREE_UPDATE -> {
        val payloadRequest = view!! as PayloadCallTreeRequest<*>
        this.probes[payloadRequest.probeId()]?.callTree(payloadRequest)
      }
      CommandType.PAYLOAD_HOTSPOT_UPDATE -> {
        val payloadRequest = view!! as PayloadHotspotRequest<*>
        this.probes[payloadRequest.probeId()]?.hotspots(payloadRequest)
      }
      CommandType.MONITOR_USAGE_HISTORY -> this.profile.monitorUsageHistory()
      // Current monitor state is reported with an empty entry list.
      CommandType.MONITOR_USAGE_CURRENT -> MonitorUsageData(this.profile.monitorState(), ArrayList<MonitorEntry>(0))
      CommandType.MONITOR_USAGE_STATS -> {
        val parameters = (view!! as MonitorStatsRequest).parameters()
        val events = this.profile.monitorUsageHistory().events()
        val classes = this.profile.classes()
        // Statistics are computed on each call from the full monitor history, the class table and
        // the thread cache, honoring the extended-mode setting.
        MonitorStatistics.compute(parameters, events, classes, threads, this.isExtendedMode)
      }

      CommandType.FIND_CALL_TREE_THREAD -> this.findCallTreeThreads(view!! as FilterRequest)
      CommandType.FIND_HOTSPOT_THREAD -> this.findCallPathThreads(view!! as ExtendedFilterRequest)
      // A new reader is built for every request. It requires the session's event store to be a
      // JfrEventStore, or the cast throws.
      CommandType.JFR_BROWSER_DATA -> JfrEventReader(
          this.jfrData.eventStore() as JfrEventStore, this.jfrData.chunks(),
          this.jfrData.metadata(),
          this.jfrData.recordingSettings(), options)
      CommandType.GC_DATA -> this.resetGcData()

      else -> null
    }
  }

  /**
   * Read from the profile on every access, not cached.
   */
  private val isExtendedMode: Boolean
    get() = this.profile.profilingSettings().isExtendedMode()

  /**
   * The caller gets the accumulated object to keep; this dispatcher keeps only the new empty one.
   */
  private fun resetHotspotStore(): LockGroupData {
    val current: LockGroupData = this.hotspotStore
    this.hotspotStore = LockGroupData()
    return current
  }

  private fun resetTelemetryStore(): TelemetryData {
    val current: TelemetryData = this.telemetryStore
    // The replacement store is reset right after it is built, before it collects anything.
    this.telemetryStore = TelemetryData(this.profile).apply { reset() }
    return current
  }

  private fun resetGcData(): GcUpdateData {
    val current: GcUpdateData = this.gcData
    // The replacement is built from the returned object, and the returned one is handed over
    // unchanged.
    this.gcData = GcUpdateData(current)
    return current
  }

  /**
   * Unlike buildCallTree, this reads each selected thread into its own tree, sums its totals and
   * applies the same view transforms before testing it. Ids are returned in the thread cache's
   * iteration order. The reader spans the whole data file and is closed when the loop ends.
   */
  private fun collectThreadIds(
      invocationFilter: ThreadSelectionRequest<*>,
      test: (CallTreeNode) -> Boolean
  ): List<Long> {
    val matches: MutableList<Long> = mutableListOf<Long>()
    SnapshotFileReader.open(dataFile, 0L, dataFile.length(), false, null).use { reader ->
      val iterator = threads.entries()
      while (iterator.hasNext()) {
        iterator.advance()
        val data = iterator.value()
        // A null selection means every thread; otherwise a thread is skipped unless its record is
        // in the selection.
        if (invocationFilter.selectedThreads() != null && !invocationFilter.selectedThreads()
            .contains(iterator.value().record())
        ) continue

        val tree: CallTreeNode = CallTreeNode(0L, 0)
        data.readTree(reader!!, tree, invocationFilter.threadStatus())
        TreeUtils.updateTotals(tree)
        // The cast requires the request to also be a TreeOptionsRequest. The current viewFilter,
        // not one carried by the request, is applied.
        val filtered = applyView(tree, false, invocationFilter as TreeOptionsRequest<*>, this.viewFilter)
        if (test(filtered)) matches.add(data.record().getThreadId())
      }
    }

    return matches
  }

  /**
   * Walks child by child and stays null once a step has no match. An empty path returns root
   * itself. For the path [a, b], a root with no child a yields null without looking for b.
   */
  internal fun followPath(path: List<Step>, root: CallTreeNode2?): CallTreeNode2? {
    var node = root
    for (step in path) {
      node = node?.findChild(step)
    }
    return node
  }

  /**
   * An empty path returns an empty list without reading the file. Each thread's tree is merged
   * into a hotspot tree anchored on the first step's id, multi-level only when the path has two or
   * more steps, and the whole path is then followed from the merged root.
   */
  private fun findCallPathThreads(request: ExtendedFilterRequest): LongListResponse {
    val filterSteps: List<Step> = request.callPath()
    if (filterSteps.isEmpty()) return LongListResponse()

    val anchorId = filterSteps.first().id()
    return LongListResponse(
        this.collectThreadIds(request) { node: CallTreeNode ->
          val merged = CallTreeMerger(this.dataSource, this.viewFilterFor(), false)
              .merge(node, request.hotspotOptions(), request.hotspotMode(), true, (filterSteps.size > 1), anchorId)!! as CallTreeNode
          followPath(filterSteps, merged) != null
        })
  }

  /**
   * Matches threads whose transformed tree contains the request's path from its root. An empty
   * path always matches, because followPath returns the non-null root, so every selected thread is
   * listed.
   */
  private fun findCallTreeThreads(request: FilterRequest): SimpleLongListResponse {
    return SimpleLongListResponse(
        this.collectThreadIds(request) { followPath(request.callPath(), it) != null })
  }

  /**
   * The current viewFilter shapes both the source tree and the compacted entries of the merge. The
   * summary passed on is taken from the unmerged tree.
   */
  private fun buildHotspotTreeUpdate(view: HotSpotRequest): ProfilingData {
    val tree = buildCallTree(view, this.viewFilter)
    val hotspotTree = CallTreeMerger(this.dataSource, viewFilterFor(), false)
        .merge(tree, view.hotspotOptions(), view.hotspotMode(), true, view.isMultiLevel(), view.anchorId())!! as CallTreeNode
    return CpuHotspotsData(this.profile, hotspotTree, tree.summary())
  }

  /**
   * Uses the filter carried by the request instead of the dispatcher's stored viewFilter.
   */
  private fun buildIndependentCpuTree(view: ProbeRequest): AllocationSetData {
    return AllocationSetData(
        this.profile,
        buildCallTree(view, view.viewFilter()))
  }

  private fun buildCallTreeUpdate(view: AbstractRequest<*>): SubtreeData {
    return SubtreeData(this.profile, buildCallTree(view, this.viewFilter))
  }

  /**
   * All selected threads are read into the same root, so the result covers every thread together.
   * Totals are summed before the transforms, and applyTransforms recomputes them afterwards.
   */
  private fun buildCallTree(view: AbstractRequest<*>, filter: ViewFilter?): CallTreeNode {
    val root: CallTreeNode = CallTreeNode(0L, 0)
    SnapshotFileReader.open(dataFile, 0L, dataFile.length(), false, null).use { reader ->
      val iterator = threads.entries()
      while (iterator.hasNext()) {
        iterator.advance()
        val data = iterator.value()
        if (view.selectedThreads() != null && !view.selectedThreads()
            .contains(iterator.value().record())
        ) continue

        data.readTree(reader!!, root, view.threadStatus())
      }
    }

    TreeUtils.updateTotals(root)
    return applyView(root, false, view as TreeOptionsRequest<*>, filter)
  }

  /**
   * Unpacks aggregation level, profile filters and selected path from the request. Every call in
   * this class passes false for compressed, so the copy step in applyTransforms is never taken
   * from here.
   */
  fun <T : CallTreeNode2> applyView(
      root: T,
      compressed: Boolean,
      invocationFilter: TreeOptionsRequest<*>,
      viewFilter: ViewFilter?
  ): T {
    val level = invocationFilter.aggregationLevel()
    val agg = invocationFilter.profileFilters()
    val selected = invocationFilter.selectedPath()
    return this.applyTransforms(root, compressed, level, agg, selected, viewFilter)
  }

  /**
   * Apply transformations to the tree originating from `root`.
   */
  fun <T : CallTreeNode2> applyTransforms(
      root: T,
      preserve: Boolean,
      level: AggregationLevel,
      options: ProfileFilters?,
      selected: List<Step>?,
      viewFilter: ViewFilter?,
      nodeMapper: NodeMapper = NodeMapper.IDENTITY
  ): T {
    // First, apply grouping
    val afterGrouping = applyGrouping(level, root, nodeMapper)
    // Each stage returns its input unchanged when it has nothing to do, so reference equality
    // shows whether it acted.
    val groupingWasNOP = root === afterGrouping

    val afterCollapse = applyCollapse(options, level, afterGrouping, nodeMapper)
    // True only when both grouping and collapse returned the original root.
    val collapseWasNOP = groupingWasNOP && root === afterCollapse

    // Apply the path filter
    val afterGroupingFilter = applyPathFilters(selected, afterCollapse)
    // The view filter's own result is not part of the no-op check below.
    var afterFilter = applyViewFilter(afterGroupingFilter, viewFilter, nodeMapper)
    // Check if everything has been NOP so far
    val groupingFilterWasNOP = collapseWasNOP && root === afterGroupingFilter

    // Special case: when no transformations were applied to the tree so far, copy the tree.
    if (groupingFilterWasNOP && preserve) {
      // When the first three stages all returned the caller's root, the steps below work on a
      // copy, so recomputing totals and clamping the root value do not change the caller's tree.
      afterFilter = copyAndReset(afterFilter)
    }

    TreeUtils.updateTotals(afterFilter)
    // Don't allow root values less than 0
    if (afterFilter.getValue() < 0L) {
      // Only the root is clamped. For example, a root value of -5 becomes 0 while its children
      // keep their values.
      afterFilter.setValue(0L)
    }

    return afterFilter
  }

  private fun <T : CallTreeNode2> applyViewFilter(
      afterGroupingFilter: T,
      viewFilter: ViewFilter?,
      nodeMapper: NodeMapper
  ): T {
    var afterGroupingFilter: T = afterGroupingFilter
    // With no filter the same instance comes back. Otherwise the filter runs with the data
    // source's probe set and an empty list.
    if (viewFilter != null) {
      afterGroupingFilter = CallTreeFilter2.filter(
          afterGroupingFilter, this.dataSource, false,
          this.dataSource.getProbeSet(), listOf(), viewFilter, null, nodeMapper, false, false
      )!!
    }
    return afterGroupingFilter
  }

  // Copies the tree into a new root node
  private fun <T : CallTreeNode2> copyAndReset(afterFilter: T): T {
    // The new root comes from the source tree's own createNode, and the cast to T assumes it is of
    // the caller's node type.
    val stump = afterFilter.createNode(0L, 0)
    afterFilter.visit(CallTreeVisitor(stump, afterFilter))
    return stump!! as T
  }

  // Collapses the tree with the given filter settings unless they are the defaults.
  private fun <T : CallTreeNode2> applyCollapse(
      options: ProfileFilters?,
      level: AggregationLevel,
      tree: T,
      nodeMapper: NodeMapper
  ): T {
    var tree: T = tree
    // Null or default options return the same instance, which keeps the no-op check in
    // applyTransforms true.
    if (options != null && !options.isDefault()) {
      val filter = CallTreeFilter(
          this.dataSource, level, false)
      filter.setNodeMapper(nodeMapper)
      tree = filter.collapse(tree, options, true, true)!!
    }
    return tree
  }

  private fun <T : CallTreeNode2> applyGrouping(
      level: AggregationLevel,
      root: T,
      mapper: NodeMapper
  ): T {
    var root: T = root
    // METHOD level needs no grouping. Other levels are merged with a name predicate that rejects
    // every name and the view's class filter.
    if (level !== AggregationLevel.METHOD) {
      root = GroupedMerger(
          this.dataSource,
          { _: String -> false },
          GroupingContext.forView(dataSource).classFilter(), level, mapper)
          .merge(root, true, true)!!
    }
    return root
  }

  /**
   * Unlike followPath, a path that breaks off returns the whole tree rather than null. For [a, b]
   * with no child a, the full tree is kept; with both found, node b becomes the new root.
   */
  private fun <T : CallTreeNode2> applyPathFilters(selected: List<Step>?, tree: T): T {
    // Follow the selected path down the tree
    if (selected != null && selected.isNotEmpty()) {
      var selectedNode: CallTreeNode2? = tree
      for (step in selected) {
        if (selectedNode != null) {
          selectedNode = selectedNode.findChild(step)
        }
      }
      if (selectedNode != null) return selectedNode as T
    }
    return tree
  }

  /**
   * Closes the recording session first, then the heap analyzer, and deletes the data file last;
   * tree requests read that file, so they cannot be served afterwards.
   */
  override fun close() {
    jfrData.close()
    heapAnalyzer.close()
    JfrHelpers.deleteQuietly(dataFile)
  }

  /**
   * The default argument is read when this is called, so it reflects the current viewFilter. An
   * entry is listed only if the filter's action for it is COMPACT, and a null filter lists
   * nothing.
   */
  fun viewFilterFor(viewFilter: ViewFilter? = this.viewFilter): EntryList {
    return EntryList { x ->
      viewFilter?.actionFor(x) == FilterAction.COMPACT
    }
  }

  /**
   * The lock makes the lookup, the id increment and the insert one step. Repeated calls with the
   * same String instance return the same probe, and new names get ids 1, 2, 3 in order of first
   * request.
   */
  fun getOrCreateProbe(name: String): Probe {
    return synchronized(probeByName) {
      probeByName.getOrPut(name) { Probe(nextProbeId++, name) }
    }
  }

  /**
   * True when the thread cache has no entry for the id.
   */
  fun isThreadMissing(tid: Long): Boolean {
    return threads.get(tid) == null
  }
}
