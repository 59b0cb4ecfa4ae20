/*
 * Aggregates a fixed list of timed probe events into payload data, per-second telemetry and call
 * trees for frame and hotspot requests. The metadata is built once from the probe type and is used
 * both to size the telemetry and to tag payload entries. toPayload and buildTelemetry hand over
 * their real content only on the first call; later calls return no events or empty buckets.
 * buildFrame and buildTree share buildCallTree, which caches one tree for the last requested
 * thread set, so an instance holds mutable state with no synchronization around it.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.agent.util.collections.store.HistogramBuckets
import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.calltree.request.FrameRequest
import com.zendeno.core.calltree.request.Item
import com.zendeno.core.calltree.snapshot.FrameUpdate
import com.zendeno.core.snapshot.ProbeSetupData
import com.zendeno.core.snapshot.ProbeTelemetryData
import com.zendeno.core.calltree.snapshot.TreeUpdate
import com.zendeno.core.jfr.RequestDispatcher
import com.zendeno.core.model.CallTreeNode
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.heap2.ProbedObject
import com.zendeno.core.model.HotspotValue
import com.zendeno.core.model.PayloadEntry
import com.zendeno.core.model.SourceInfo
import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.tree.PayloadFilter
import com.zendeno.core.execution.CallTreeMerger
import com.zendeno.core.tree.execution.ExecutionNode
import com.zendeno.core.util.collections.maps.IntKeyedStore
import java.util.concurrent.TimeUnit

/**
 * Subclasses choose which events count (accepts), how they are labelled (describe) and how they
 * feed telemetry slots (accumulate).
 */
abstract class EventAggregator<EventT : TimedProbeEvent>(
    private val profile: RequestDispatcher,
    private val events: List<EventT>,
    private val probeType: ProbeType
) {
    /**
     * Built once per aggregator: telemetryCount sets how many value series there are, and
     * getProbeId tags every payload entry.
     */
    val metaData = probeType.createMetaData()
    /**
     * These are set after the first call to toPayload and buildTelemetry respectively, so the
     * events are delivered and counted only once.
     */
    private var consumed = false
    private var telemetryBuilt = false

    /**
     * Builds the probe data; events are only included on the first call
     */
    fun toPayload(): ProbeSetupData {
        val events = if (consumed) emptyList() else events
        consumed = true
        // Summary items and extras are recomputed on every call, unlike the events.
        return ProbeSetupData(profile.profile, profile.profile.sessionData, probeType.probeName, events, getSummaryItems(), getExtras())
    }

    protected open fun getExtras(): List<ProbedObject> = emptyList()
    protected open fun getSummaryItems(): List<ProbedObject> = emptyList()

    /**
     * Returns one bucket series per telemetry value plus a timeline. After the first call, every
     * series stays empty because fillTelemetry is skipped.
     */
    fun buildTelemetry(): ProbeTelemetryData.SingleProbeData {
        val timeline = HistogramBuckets()
        val values = Array(metaData.telemetryCount) { HistogramBuckets() }
        if (!telemetryBuilt) {
            fillTelemetry(timeline, values)
            telemetryBuilt = true
        }
        return ProbeTelemetryData.SingleProbeData(probeType.probeName, 0, values, timeline)
    }

    protected open fun fillTelemetry(timeline: HistogramBuckets, values: Array<HistogramBuckets>) {
        val statCount = metaData.telemetryCount
        // There is one bucket per whole second of the profile, plus one: a span of 2_500_000_000
        // ns truncates to 2 s and gives 3 buckets. Profile times are read here as nanoseconds,
        // while event times below are read as microseconds.
        val size = TimeUnit.NANOSECONDS.toSeconds(profile.endTime - profile.startTime).toInt() + 1
        val groups = arrayOfNulls<IntArray>(size)
        events.forEach { event ->
            val index = TimeUnit.MICROSECONDS.toSeconds(event.startTime + event.duration).toInt()
            // An event is placed by the second in which it ends: startTime 1_200_000 plus duration
            // 300_000 gives 1_500_000 µs, which is bucket 1. Events ending at or past the last
            // bucket are dropped.
            if (index < size) {
                // Slot arrays are created lazily, so seconds without any event stay null and are
                // written as zeros below.
                val array = groups[index] ?: IntArray(statCount).also { groups[index] = it }
                accumulate(event, array)
            }
        }
        timeline.ensureCapacity(size)
        values.forEach { it.ensureCapacity(size) }
        // Every bucket adds one timeline point (i * 100) and exactly one value to each series, so
        // all series stay the same length as the timeline.
        groups.forEachIndexed { i, data ->
            timeline.add(i * 100)
            if (data != null) {
                data.forEachIndexed { j, value -> values[j].add(value) }
            } else values.forEach { it.add(0) }
        }
    }

    /**
     * The default adds nothing, so every series stays zero; IoEventAggregator overrides it to
     * count operations and bytes.
     */
    protected open fun accumulate(event: EventT, counts: IntArray) {}

    /**
     * Builds the call tree frame for the request, restricted to the selected payloads if there are any.
     */
    fun buildFrame(request: FrameRequest): FrameUpdate {
        var tree: CallTreeNode = buildCallTree(request.getThreads())
        var flag = true
        // A non-empty payload selection narrows the tree to the selected payloads, and applyView
        // then receives false instead of true as its flag.
        if (request.getPayloadSelection() != null && !request.getPayloadSelection().isEmpty()) {
            tree =
                PayloadFilter.filterUsedPayloads(tree, request.getPayloadSelection(), CallTreeScope.SLEEPING)!! as CallTreeNode
            flag = false
        }

        tree = profile.applyView(tree, flag, request, request.getViewSettings()) as CallTreeNode

        return FrameUpdate(profile.profile, tree)
    }

    /**
     * Builds the payload tree of the viewed call tree and turns each top-level child into a
     * hotspot keyed by the id of the probe it names; the dispatcher creates that probe if needed.
     */
    fun buildTree(request: Item): TreeUpdate {
        val tree: CallTreeNode = buildCallTree(request.getThreads())
        val viewTree = profile.applyView(tree, false, request, request.getViewSettings()) as CallTreeNode
        val execTreeMerger = CallTreeMerger(profile.dataSource, profile.viewFilterFor(request.getViewSettings()), false)
        val executionNode = execTreeMerger.buildPayloadTree(viewTree, CallTreeScope.SLEEPING, metaData)

        val registry = IntKeyedStore<HotspotValue>()
        executionNode.children().forEach {
            val node: ExecutionNode = it!! as ExecutionNode
            val probe = profile.getOrCreateProbe(node.getProbeName())
            registry.put(probe.getId(), HotspotValue(probe, node.getCount(), node.getValue(), SourceInfo(node)))
        }

        return TreeUpdate(profile.profile, registry)
    }

    /**
     * Cache for buildCallTree: the tree built last and the thread set it was built for, where a
     * null set means all threads.
     */
    private var cachedTree: CallTreeNode? = null
    private var threadIds: Set<ThreadRecord>? = null

    private fun buildCallTree(threads: Set<ThreadRecord>?): CallTreeNode {
        // The cache is reused only when the thread set equals the previous one, so a null request
        // after a null request reuses it too.
        if (cachedTree == null || threads != threadIds) {
            val threadIdSet: Set<Long>? = threads?.map { it.getThreadId() }?.toHashSet()
            // If any requested thread is virtual, events from threads that the dispatcher reports
            // as missing are admitted as well.
            val teleisVirtual = threads?.any { it.isVirtual } ?: false
            val root = CallTreeNode(0, 0.toShort())
            val frames = mutableListOf<CallTreeNode2>()

            // Each admitted event adds its duration and a count of 1 to every frame on its path,
            // so a parent's totals include all deeper events.
            events.asSequence().filter { accepts(it) && (threadIdSet == null || threadIdSet.contains(it.threadId) || (teleisVirtual && profile.isThreadMissing(it.threadId))) }.forEach { event ->
                // build list of stack nodes beginning from most inner
                val stack: CallTreeNode2? = event.stack
                var node = stack
                val duration = event.duration
                val count = 1
                // Collects frames innermost first and stops before the node whose parent is null,
                // so that top node is never added; a null stack adds nothing to the tree.
                while (node?.parent != null) {
                    frames.add(node)
                    node = node.parent
                }

                var current = root

                // Walking outermost first, getOrAddChild merges equal frames across events into
                // one path under the synthetic root.
                frames.asReversed().forEach { frame ->
                    current = current.getOrAddChild(frame, CallTreeNode2.FACTORY)  as CallTreeNode
                    current.addTimes(duration, count)

                    // Only the innermost frame gets a payload entry for the event's description.
                    if (frame === stack) {
                        val description = describe(event)
                        if (current.getEntries().isEmpty()) {
                            current.addEntries(mutableListOf(createNode(this, description, duration, count)))
                        } else {
                            // Entries match by reference, so equal descriptions stay separate
                            // unless they are the same instance, which intern provides.
                            val existing = current.getEntries().firstOrNull { it.getDescriptor() === description }
                            if (existing != null) {
                                existing.addTimes(duration, count)
                            } else {
                                current.getEntries().add(createNode(this, description, duration, count))
                            }
                        }
                    }
                }
                // The frame list is shared across events and must be emptied before the next
                // event.
                frames.clear()
            }

            // Stored after the build, so a later call with the same threads returns this tree.
            cachedTree = root
            threadIds = threads
        }
        return cachedTree!!
    }

    /**
     * By default every event is accepted and labelled by its name.
     */
    protected open fun accepts(event: EventT) = true
    protected open fun describe(event: EventT) = event.getLabel()

    /**
     * Interns strings per aggregator.
     */
    private val internedStrings = HashMap<String, String>()

    /**
     * Returns the first stored instance equal to value, so repeated descriptions become one object
     * and match in the === lookup in buildCallTree.
     */
    protected fun intern(value: String): String {
        return internedStrings[value] ?:
        value.also { internedStrings[value] = it }
    }

    companion object {
        /**
         * Creates the payload entry for one event under this aggregator's probe id, with the given
         * duration and count.
         */
        private fun <EventT : TimedProbeEvent> createNode(
            aggregator: EventAggregator<EventT>, descriptor: String, time: Long, count: Int
        ) = PayloadEntry(
            aggregator.metaData.getProbeId(), descriptor, time, 2, count
        )
    }
}
