/*
 * Turns one session's fixed list of probe events into the results the views request: a one-shot
 * event snapshot, per-second telemetry, a sampled tree and a per-probe call-tree map. Subclasses
 * plug in through processEvent, acceptsEvent, getEventKey and the node hooks. buildSample and
 * buildCallTree both start from buildTree, which caches its merged tree against the last thread
 * set. State persists across calls, so snapshot events and telemetry are filled only on the first
 * call.
 */
package com.zendeno.core.probe.events

import com.zendeno.agent.probe.ProbeDefinition
import com.zendeno.agent.util.collections.primitives.TelemetryCounter
import com.zendeno.core.analysis.Trees
import com.zendeno.core.analysis.nodes.NamedNode
import com.zendeno.core.analysis.nodes.StateFilter
import com.zendeno.core.heap.CallTreeNode
import com.zendeno.core.heap.EventRecord
import com.zendeno.core.heap.NodeRef
import com.zendeno.core.heap.NodeValue
import com.zendeno.core.heap.RootNode
import com.zendeno.core.heap.ThreadEntry
import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.events.ProbeSession
import com.zendeno.core.source.query.CallTreeQuery
import com.zendeno.core.source.query.SampleQuery
import com.zendeno.core.source.query.ThreadStateKind
import com.zendeno.core.source.results.CallTreeResult
import com.zendeno.core.source.results.ProbeResult
import com.zendeno.core.source.results.ProbeSnapshot
import com.zendeno.core.source.results.SampleResult
import com.zendeno.core.util.collections.maps.IntKeyedMap
import java.util.concurrent.TimeUnit

internal abstract class EventAggregator<EventT : ProbeEvent>(
    private val session: ProbeSession, private val events: List<EventT>, private val type: ProbeType,
) {

    private val probe: ProbeDefinition = type.createProbe()
    private var emitted: Boolean = false
    private var telemetryBuilt: Boolean = false
    /**
     * Tree from the last buildTree call and the thread set it was built for; a set that is not
     * equal to it triggers a rebuild.
     */
    private var cachedTree: RootNode? = null
    private var cachedThreadIds: Set<ThreadRecord>? = null
    private var stringCache: HashMap<String, String> = HashMap()

    fun getProbe(): ProbeDefinition = probe

    fun buildSnapshot(): ProbeSnapshot {
        // Events go out only with the first snapshot; every later snapshot carries an empty list
        // but still asks for fixed and dynamic nodes.
        val list: List<EventT> = if (emitted) emptyList() else events
        emitted = true
        return ProbeSnapshot(
            session.getStorage(), session.getStorage().getSnapshotLimit(), type.probeName,
            list, getFixedNodes(), getDynamicNodes()
        )
    }

    protected open fun getDynamicNodes(): List<EventRecord> = emptyList()

    protected open fun getFixedNodes(): List<EventRecord> = emptyList()

    fun buildTelemetry(): ProbeResult.Telemetry {
        val timeline = TelemetryCounter()
        val telemetryCount = probe.getTelemetryCount()
        // New counters are made on each call, but fillTelemetry runs only once, so later results
        // hold unfilled series and timeline.
        val series = Array(telemetryCount) { TelemetryCounter() }
        if (!telemetryBuilt) {
            fillTelemetry(timeline, series)
            telemetryBuilt = true
        }
        return ProbeResult.Telemetry(type.probeName, 0, series, timeline)
    }

    protected open fun fillTelemetry(timeline: TelemetryCounter, series: Array<TelemetryCounter>) {
        val telemetryCount = probe.getTelemetryCount()
        // One bucket per whole second of the session plus one; for example, a 2.5 s span gives
        // toSeconds 2, so there are 3 buckets (0..2).
        val seconds = TimeUnit.NANOSECONDS
            .toSeconds(session.getEndTime() - session.getStartTime()).toInt() + 1
        val buckets = arrayOfNulls<IntArray>(seconds)
        for (event in events) {
            // An event lands in the second in which it ends, taking its timestamp plus duration in
            // microseconds; events past the last bucket are dropped.
            val second = TimeUnit.MICROSECONDS
                .toSeconds(event.getTimestamp() + event.getDuration()).toInt()
            if (second < seconds) {
                val counts = ensureBucket(buckets, second, telemetryCount)
                processEvent(event, counts)
            }
        }
        timeline.resize(seconds)
        for (counter in series) {
            counter.resize(seconds)
        }
        // Each bucket yields one timeline point at index*100 and one value per series; a bucket
        // with no event adds a zero to every series, so all counters stay the same length.
        for ((index, counts) in buckets.withIndex()) {
            timeline.add(index * 100)
            if (counts != null) {
                for ((slot, value) in counts.withIndex()) {
                    series[slot].add(value)
                }
            } else {
                for (counter in series) {
                    counter.add(0)
                }
            }
        }
    }

    /**
     * Buckets are allocated lazily and sized to the telemetry count, so seconds without events
     * stay null.
     */
    private fun ensureBucket(buckets: Array<IntArray?>, index: Int, size: Int): IntArray {
        var bucket = buckets[index]
        if (bucket == null) {
            bucket = IntArray(size)
            buckets[index] = bucket
        }
        return bucket
    }

    /** Override to accumulate event data into per-second buckets during telemetry build. */
    protected open fun processEvent(event: EventT, counts: IntArray) { }

    fun buildSample(query: SampleQuery): SampleResult {
        // A non-raw filter first inserts a sleeping-state layer into the tree, and view options
        // are then applied with applyNow false.
        var root = buildTree(query.getThreads())
        var applyNow = true
        val filter = query.getFilter()
        if (filter != null && !filter.isRaw()) {
            root = Trees.insertState(root, filter, ThreadStateKind.SLEEPING)!! as RootNode
            applyNow = false
        }
        val result = session.applyViewOptions(root, applyNow, query, query.getViewFilter()) as RootNode
        return SampleResult(session.getStorage(), result)
    }

    fun buildCallTree(query: CallTreeQuery): CallTreeResult {
        val viewRoot = session.applyViewOptions(
            buildTree(query.getThreads()), false, query, query.getViewFilter()
        ) as RootNode
        // State filtering runs after view options; each top-level child of the result becomes one
        // map entry, keyed by the probe id resolved from its name.
        val stateRoot = StateFilter(
            session.getQueryContext(), session.viewFilterPredicate(query.getViewFilter()), false
        ).applyState(viewRoot, ThreadStateKind.SLEEPING, probe)
        val map = IntKeyedMap<NodeValue>()
        for (tree in stateRoot.children()) {
            val namedNode = tree!! as NamedNode
            val probeEntry = session.getOrCreateProbe(namedNode.getName())
            map.put(
                probeEntry.getId(),
                NodeValue(probeEntry, namedNode.getSampleCount(), namedNode.getValue(), NodeRef(namedNode as CallTreeNode))
            )
        }
        return CallTreeResult(session.getStorage(), map)
    }

    private fun buildTree(threads: Set<ThreadRecord>?): RootNode {
        val cached = cachedTree
        // Null threads means all threads; the cache is reused only when the set equals the one
        // from the last build.
        if (cached != null && threads == cachedThreadIds) {
            return cached
        }
        val threadIds: HashSet<Long>? = threads?.asSequence()?.map { it.getThreadId() }?.toHashSet()
        // If any requested thread is virtual, events from threads the session reports absent are
        // also accepted.
        val hasVirtual = threads != null && threads.any { it.isVirtual() }
        val root = RootNode(0L, 0)
        val path = ArrayList<CallTreeNode>()
        val pathFromTop = path.asReversed()
        for (event in events) {
            if (!acceptsEvent(event)) continue
            if (threadIds == null || threadIds.contains(event.getThreadId())
                || (hasVirtual && session.isThreadAbsent(event.getThreadId()))
            ) {
                val eventNode = event.getNode()
                val duration = event.getDuration()
                var current: CallTreeNode? = eventNode
                // Collects the event's node and its ancestors, stopping before the parentless
                // node; an event with a null or parentless node adds nothing.
                while (current != null && current.getParent() != null) {
                    path.add(current)
                    current = current.getParent()
                }
                var target: RootNode = root
                for (pathNode in pathFromTop) {
                    // Each level is merged into the output tree and credited with the event's
                    // duration and a count of 1, so every ancestor's totals include its
                    // descendants.
                    target = target.mergeNode(pathNode, CallTreeNode.NODE_FACTORY)!! as RootNode
                    target.addTotals(duration, 1)
                    if (pathNode === eventNode) {
                        val key = getEventKey(event)
                        val annotations = target.getAnnotations()
                        if (annotations.isEmpty()) {
                            target.setAnnotations(mutableListOf(createNode(this, key, duration, 1)))
                        } else {
                            // === compares references, so an entry is reused only when getEventKey
                            // returns the same String instance; intern gives one instance per
                            // distinct value.
                            val entry = annotations.firstOrNull { it.getDescriptor() === key }
                            if (entry != null) {
                                entry.addTotals(duration, 1)
                            } else {
                                target.getAnnotations().add(createNode(this, key, duration, 1))
                            }
                        }
                    }
                }
                // path is reused across events and must be empty before the next walk.
                path.clear()
            }
        }
        cachedTree = root
        cachedThreadIds = threads
        return root
    }

    /** Override to filter events before tree building. */
    protected open fun acceptsEvent(event: EventT): Boolean = true

    /** Override to transform the annotation key string. */
    protected open fun getEventKey(event: EventT): String = event.getName()

    /**
     * Returns the first instance seen for each value, so equal keys become identical for the
     * reference match in buildTree.
     */
    protected fun intern(value: String): String = stringCache.getOrPut(value) { value }

    companion object {
        private fun <EventT : ProbeEvent> createNode(owner: EventAggregator<EventT>, descriptor: String, duration: Long, count: Int): ThreadEntry =
            ThreadEntry(owner.probe.getId(), descriptor, duration, 2, count)
    }
}
