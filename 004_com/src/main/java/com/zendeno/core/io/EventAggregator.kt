/*
 * Aggregates one snapshot's probe events into the results sent back through the agent: a snapshot
 * result with the raw events, per-second telemetry, a payload call tree and a hotspot list. Both
 * tree results start from buildCallTree, which merges the frame path of every accepted event into
 * one PayloadCallTree and caches it for the last thread filter used. buildResult and
 * buildTelemetry hand over their data only on the first call, and later calls return an empty
 * event list or empty trackers. Subclasses shape the output through acceptEvent,
 * getEventDescriptor, accumulate and the two payload list hooks.
 */
package com.zendeno.core.io

import com.zendeno.agent.probe.ProbeMetaDataImpl
import com.zendeno.agent.util.collections.primitives.RequestTracker
import com.zendeno.core.calltree.PayloadFilter
import com.zendeno.core.calltree.async.HotspotTreeBuilder
import com.zendeno.core.calltree.async.PayloadNodeImpl
import com.zendeno.core.communication.AgentCommunicationThread
import com.zendeno.core.comm.request.CollectionRequest
import com.zendeno.core.comm.request.ProbeConfigRequest
import com.zendeno.core.comm.request.SamplingParameter
import com.zendeno.core.comm.request.ThreadStatusInfo
import com.zendeno.core.comm.result.CallTreeResult
import com.zendeno.core.comm.result.HotspotResult
import com.zendeno.core.comm.result.SnapshotResult
import com.zendeno.core.comm.result.TelemetryResult
import com.zendeno.core.recording.CommandDispatcher
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.events.HotspotEntry
import com.zendeno.core.structures.MethodInfo
import com.zendeno.core.structures.Payload
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.events.PayloadNodeRef
import com.zendeno.core.util.collections.maps.HotspotMap
import java.util.concurrent.TimeUnit

public abstract class EventAggregator<EventT : ProbeEvent>(
    snapshot: CommandDispatcher,
    events: List<EventT>,
    type: EventCategory
) {
    private val probeInfo: ProbeMetaDataImpl
    /**
     * Set by the first buildResult call. After that, buildResult sends an empty event list.
     */
    private var resultBuilt: Boolean = false
    /**
     * Set by the first buildTelemetry call. Later calls return trackers that are never filled.
     */
    private var telemetryBuilt: Boolean = false
    /**
     * Tree from the last buildCallTree call, reused only while the requested thread filter equals
     * cachedFilter.
     */
    private var cachedTree: PayloadCallTree? = null
    /**
     * Thread-id filter that cachedTree was built for; null means all threads.
     */
    private var cachedFilter: Set<Long>? = null
    /**
     * Maps each string to the first equal instance seen by shared(). It is never cleared, so it
     * grows with each distinct string over the aggregator's life.
     */
    private val stringCache: HashMap<String, String> = HashMap()
    private val snapshot: CommandDispatcher
    private val events: List<EventT>
    private val type: EventCategory

    init {
        this.probeInfo = type.createProbeMetaData()
        this.snapshot = snapshot
        this.events = events
        this.type = type
    }

    public fun getProbeInfo(): ProbeMetaDataImpl {
        return probeInfo
    }

    public fun buildResult(): SnapshotResult {
        val list = if (resultBuilt) emptyList<EventT>() else events
        resultBuilt = true
        return SnapshotResult(
            snapshot.getAgentCommunication() as AgentCommunicationThread,
            SharedState.getInstance(),
            type.getProbeId(),
            list,
            getSummaryPayloads(),
            getPayloadDescriptors()
        )
    }

    public fun buildTelemetry(): TelemetryResult.Builder {
        val totalRange = RequestTracker()
        // One tracker per telemetry value declared in probeInfo; fillTelemetry appends slot j of
        // each bucket's counts to counts[j].
        val counts = Array(probeInfo.getTelemetryCount()) { RequestTracker() }
        if (!telemetryBuilt) {
            fillTelemetry(totalRange, counts)
            telemetryBuilt = true
        }
        return TelemetryResult.Builder(type.getProbeId(), 0, counts, totalRange)
    }

    protected open fun getSummaryPayloads(): List<MethodInfo> {
        return emptyList()
    }

    protected open fun getPayloadDescriptors(): List<MethodInfo> {
        return emptyList()
    }

    protected open fun fillTelemetry(times: RequestTracker, data: Array<RequestTracker>) {
        val numTelemetryValues = probeInfo.getTelemetryCount()
        // The bucket count is the snapshot length rounded down to whole seconds, plus one. For
        // example, a 2.5 s snapshot gives 3 buckets, numbered 0 to 2.
        val durationSeconds = TimeUnit.NANOSECONDS.toSeconds(snapshot.getEndTime() - snapshot.getStartTime()).toInt() + 1
        // one bucket per second, indexed by the second in which an event ends
        val tempCounts = arrayOfNulls<IntArray>(durationSeconds)
        for (event in events) {
            // Event times are in microseconds, so an event starting at 1,800,000 with duration
            // 700,000 ends at 2.5 s and lands in bucket 2. End seconds at or past durationSeconds
            // are dropped.
            val second = TimeUnit.MICROSECONDS.toSeconds(event.getStartTime() + event.getDuration()).toInt()
            if (second < durationSeconds) {
                accumulate(event, getOrCreateCounts(tempCounts, second, numTelemetryValues))
            }
        }
        // Capacity is reserved up front because every tracker grows by exactly durationSeconds
        // entries.
        times.ensureCapacity(durationSeconds)
        for (tracker in data) {
            tracker.ensureCapacity(durationSeconds)
        }
        // Each bucket appends one time value, i * 100 (bucket 3 gives 300), and one value to every
        // data tracker, so all trackers stay the same length. Seconds with no events get zeros.
        for (i in tempCounts.indices) {
            times.add(i * 100)
            val arr = tempCounts[i]
            if (arr != null) {
                for (j in arr.indices) {
                    data[j].add(arr[j])
                }
            } else {
                for (tracker in data) {
                    tracker.add(0)
                }
            }
        }
    }

    /**
     * Buckets are allocated lazily, so seconds with no events stay null and are filled with zeros
     * afterwards.
     */
    private fun getOrCreateCounts(counts: Array<IntArray?>, index: Int, size: Int): IntArray {
        var arr = counts[index]
        if (arr == null) {
            arr = IntArray(size)
            counts[index] = arr
        }
        return arr
    }

    /**
     * The default adds nothing, leaving all telemetry values zero. Overrides write into a bucket
     * array of getTelemetryCount slots.
     */
    protected open fun accumulate(event: EventT, intArray: IntArray) {
    }

    /**
     * A null or empty payloadViewFilter leaves the tree unfiltered and passes discardTiming true
     * to applyParameters. A non-empty filter filters the payloads and keeps timing.
     */
    public fun buildTree(parameter: ProbeConfigRequest): CallTreeResult {
        var root: PayloadCallTree = buildCallTree(parameter.getThreadIds())
        var discardTiming = true
        val viewFilter = parameter.payloadViewFilter
        if (viewFilter != null) {
            discardTiming = viewFilter.isEmpty()
            if (!discardTiming) {
                root = PayloadFilter.applyPayloadFilter(root as CallTreeNode2, viewFilter, ThreadStatusInfo.SLEEPING) as PayloadCallTree
            }
        }
        return CallTreeResult(
            snapshot.getAgentCommunication() as AgentCommunicationThread,
            snapshot.applyParameters(root as CallTreeNode2, discardTiming, parameter as SamplingParameter, parameter.getAggregationLevel()) as PayloadCallTree
        )
    }

    /**
     * Unlike buildTree, this applies no payload filter and always keeps timing. Each top-level
     * child of the hotspot tree becomes one HotspotEntry, keyed by the id of the probe descriptor
     * for its description.
     */
    public fun buildHotspots(parameter: CollectionRequest): HotspotResult {
        val filtered = snapshot.applyParameters(buildCallTree(parameter.getThreadIds()) as CallTreeNode2, false, parameter as SamplingParameter, parameter.getAggregationLevel()) as PayloadCallTree
        val hotspotTree = HotspotTreeBuilder(snapshot.getClassLookup(), snapshot.createMappingContext(parameter.getAggregationLevel()), false).buildFromPayloads(filtered, ThreadStatusInfo.SLEEPING, probeInfo)
        val summaryMap = HotspotMap()
        val childIter = hotspotTree.children()
        while (childIter.hasNext()) {
            val payloadNodeImpl = childIter.next() as PayloadNodeImpl
            val descriptor = snapshot.getOrCreateProbe(payloadNodeImpl.description)
            summaryMap.add(
                descriptor.getId(),
                HotspotEntry(descriptor, payloadNodeImpl.getCount(), payloadNodeImpl.getValue(), PayloadNodeRef(payloadNodeImpl as CallTreeNode2))
            )
        }
        return HotspotResult(snapshot.getAgentCommunication() as AgentCommunicationThread, summaryMap)
    }

    /**
     * The cache check uses set equality, so an equal filter from a new request reuses the tree,
     * and null matches null. Only one tree is kept, so alternating between filters rebuilds it
     * each time.
     */
    private fun buildCallTree(filter: Set<Long>?): PayloadCallTree {
        if (cachedTree != null && filter == cachedFilter) {
            return cachedTree!!
        }
        val root = PayloadCallTree(0L, 0.toShort())
        val treePath = ArrayList<CallTreeNode2>()
        // A live reversed view of treePath, so iterating it walks the path from the root side down
        // without copying.
        val treePathReversed = treePath.asReversed()
        for (event in events) {
            if (acceptEvent(event) && (filter == null || filter.contains(event.getThreadId()))) {
                val frameTree = event.getFrameTree()
                val duration = event.getDuration()
                val weight = 1
                // path from the event's frame up to, but not including, the root
                var treeNode = frameTree
                // The topmost node, whose parent is null, is not added. An event with a null frame
                // tree, or one sitting on that node, yields an empty path and adds nothing.
                while (treeNode != null && treeNode.getParent() != null) {
                    treePath.add(treeNode)
                    treeNode = treeNode.getParent()
                }
                var currentDestination: PayloadCallTree = root
                // Every node on the path receives the event's duration, so each ancestor sums its
                // descendants' events. For root→A→B with the event on B, A and then B are added
                // under root and both get a sample, but only B gets the payload.
                for (node in treePathReversed) {
                    currentDestination = currentDestination.getOrAddChild(node, CallTreeNode2.DEFAULT_MODE) as PayloadCallTree
                    currentDestination.addSample(duration, weight)
                    if (node === frameTree) {
                        val payload = getEventDescriptor(event)
                        val payloadFactory = { Payload(probeInfo.getName(), payload, duration, 2, weight) }
                        val payloads = currentDestination.getPayloads()
                        if (payloads.isEmpty()) {
                            currentDestination.setPayloads(mutableListOf(payloadFactory()))
                        } else {
                            // Payloads merge only when their descriptors are the same instance.
                            // Strings passed through shared() meet this whenever their text is
                            // equal.
                            val existing = payloads.firstOrNull { it.getDescriptor() === payload }
                            if (existing != null) {
                                existing.addSample(duration, weight)
                            } else {
                                payloads.add(payloadFactory())
                            }
                        }
                    }
                }
                // treePath is reused across events, and clearing it also empties treePathReversed.
                treePath.clear()
            }
        }
        cachedTree = root
        cachedFilter = filter
        return root
    }

    /**
     * The default accepts every event. Rejected events are left out of both tree results but still
     * count in the snapshot result and telemetry.
     */
    protected open fun acceptEvent(event: EventT): Boolean {
        return true
    }

    /**
     * The default uses the event's own payload text, which does not pass through shared().
     */
    protected open fun getEventDescriptor(event: EventT): String {
        return event.getPayload()
    }

    /**
     * Returns the first instance seen with this text, so equal strings become one object and
     * compare equal under ===.
     */
    protected fun String.shared(): String {
        val existing = stringCache[this]
        if (existing == null) {
            stringCache[this] = this
            return this
        }
        return existing
    }
}
