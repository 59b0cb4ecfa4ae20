/*
 * Builds call trees and hotspot views for one probe type from the probe events the agent streams.
 * Both public snapshot builders go through buildCallTree, which pulls events through
 * submitAgentRequest, filters them by thread and metric, and folds each event's stack into a
 * PayloadTreeNode. The tree is cached on the recorder and reused while the thread set and metric
 * index stay the same. The session then finishes the tree, either with an optional state filter or
 * by aggregating it into per-probe hotspots.
 */
package com.zendeno.core.jfr.probe

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.ints.IntArrayList
import com.zendeno.agent.probe.ProbeDescriptor as ProbeConsumer
import com.zendeno.agent.probe.event.ProbeEvent as CommonProbeEvent
import com.zendeno.agent.probe.payload.DeferrablePayloadInfo
import com.zendeno.agent.probe.structures.MetricInfo
import com.zendeno.api.platform.structures.Tree
import com.zendeno.core.model.source.probe.options.AnalysisOptions
import com.zendeno.core.calltree.async.AsyncTreeBuilder
import com.zendeno.core.calltree.async.AsyncTreeNode
import com.zendeno.core.data.ProbeSection as HotspotResult
import com.zendeno.core.model.data.ProbeDataRequest
import com.zendeno.core.model.data.ProbeDetailRequest
import com.zendeno.core.data.ProbeTelemetry
import com.zendeno.core.data.ProbeResult as TreeResult
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.CallTreePair
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.Hotspot
import com.zendeno.core.heap2.IoConsumer
import com.zendeno.core.heap2.PayloadTreeNode
import com.zendeno.core.heap2.StackFrameNode
import com.zendeno.core.heap2.ThreadRecord
import com.zendeno.core.recording.ProbeSession2
import com.zendeno.core.recording.ProbeSession.Snapshot
import com.zendeno.core.model.messages.CallTreeRequest
import com.zendeno.core.model.messages.HotspotRequest
import com.zendeno.core.comm.message.ThreadState as RunState
import com.zendeno.core.calltree.TreeOps

/**
 * Records probe instrumentation as PayloadTreeNode's
 */
open class ProbeRecorder(
    private val context: ProbeSession2,
    private var pendingTelemetry: Snapshot?,
    private val probeType: ProbeType
) {

    val metaData = probeType.createMetaData()

    /**
     * Tree from the last buildCallTree run; callTreeThreads and callTreeDepth hold the thread set
     * and metric index it was built for, and together the three form the cache key and value.
     */
    private var callTree: PayloadTreeNode? = null
    private var callTreeThreads: Set<ThreadRecord>? = null
    /**
     * Stays -1 until the first tree is built; the cache check compares it with metric.index.
     */
    private var callTreeDepth = -1

    fun createThroughputPayload() = ProbeDataRequest(context.source, probeType.probeName, AnalysisOptions(context.source.probeService().info(probeType.probeName), false, false))

    fun createCountPayload() = ProbeDetailRequest(context.source, probeType.probeName, AnalysisOptions(context.source.probeService().info(probeType.probeName), false, false))

    /**
     * The snapshot from the constructor is handed out once: the first call uses it and clears the
     * field, and every later call gets an empty snapshot with one list per telemetry
     * (metaData.telemetryCount) and an empty total list.
     */
    fun createPayloadBuilder(): ProbeTelemetry.SingleProbeData {
        val snapshot = pendingTelemetry ?: Snapshot(IntArrayList(), Array(metaData.telemetryCount) { IntArrayList() })
        pendingTelemetry = null
        return ProbeTelemetry.SingleProbeData(probeType.probeName, 0, snapshot.perTelemetry, snapshot.total)
    }

    /**
     * Streams this probe type's events from the probe service into consumer; buildCallTree does
     * all its tree building inside this callback.
     */
    protected fun submitAgentRequest(consumer: IoConsumer<CommonProbeEvent>) {
        context.source.probeService().sendRequest(probeType.probeName, null, false, consumer)
    }

    private fun describeEvent(event: CommonProbeEvent) = event.descriptor.toString()

    fun buildTelemetrySnapshot(request: CallTreeRequest): TreeResult {
        val tree = buildCallTree(request.threads, request.metric)
        var includeWaiting = true
        var finalTree = tree
        // A null or all-states filter keeps the whole tree and lets finishTree include waiting; a
        // narrower filter goes through applyState with SLEEPING, and waiting is then excluded.
        if (request.stateFilter != null && !request.stateFilter.isAll) {
            finalTree = TreeOps.applyState(tree, request.stateFilter, RunState.SLEEPING)!! as PayloadTreeNode
            includeWaiting = false
        }
        val result = context.finishTree(finalTree, includeWaiting, request, request.viewFilter) as PayloadTreeNode
        return TreeResult(context.source, result)
    }

    fun buildSnapshot(request: HotspotRequest): HotspotResult {
        val tree: PayloadTreeNode = context.finishTree(buildCallTree(request.threads, request.metric), false, request, request.viewFilter) as PayloadTreeNode
        // Hotspots are aggregated from the finished tree, so the view filter already applies to
        // them.
        val hotspots = AsyncTreeBuilder(context.queryContext, context.createViewFilterProvider(request.viewFilter), false).build(tree, RunState.SLEEPING, metaData)
        val result = Int2ObjectOpenHashMap<Hotspot>()
        hotspots.children().forEach { n: Tree? ->
            val node = n!! as AsyncTreeNode
            val probe: ProbeConsumer = context.getOrCreateProbe(node.probeName())
            // Keyed by probe id, so if two hotspot children resolve to the same probe, put keeps
            // only the later one.
            result.put(probe.id, Hotspot(probe, node.kind(), node.value, CallTreePair(node)))
        }
        return HotspotResult(context.source, result)
    }

    /**
     * A null threads set means no thread filter; the metric decides both which events count and
     * what weight each adds.
     */
    private fun buildCallTree(threads: Set<ThreadRecord>?, metric: MetricInfo): PayloadTreeNode {
        // Try to re-use the previous call tree to avoid re-reading data from the agent
        if (callTree != null && threads == callTreeThreads && metric.index == callTreeDepth) {
            return callTree!!
        }
        val threadIds = threads?.asSequence()?.map(::threadIdOf)?.toHashSet()
        // An event passes the thread filter if its thread id is in the requested set, or, when any
        // requested record is virtual, if the session reports no stack for that thread.
        val includeGoneThreads = threads?.any { it.isVirtual } == true
        val root = PayloadTreeNode(0, 0)

        // Temporary buffers
        val buffer = mutableListOf<StackFrameNode>()
        // asReversed is a live view of buffer, so it walks the current stack root-first without
        // copying.
        val bufferReversed = buffer.asReversed()
        submitAgentRequest { event ->
            if (!isRelevantEvent(event)) return@submitAgentRequest
            if (threadIds != null && (threadIds.contains(event.threadId) || (includeGoneThreads && context.hasNoStack(event.threadId))).not()) {
                return@submitAgentRequest
            }
            // Metric index 11 keeps only events of type 10 and index 10 keeps only type 11, both
            // weighted by throughput; any other index weights every event by its duration.
            val time: Long = when (metric.index) {
                11 -> {
                    if (event.type != 10) {
                        return@submitAgentRequest
                    }
                    event.throughput.toLong()
                }
                10 -> {
                    if (event.type != 11) {
                        return@submitAgentRequest
                    }
                    event.throughput.toLong()
                }
                else -> {
                    event.duration
                }
            }
            val eventTime = time
            val waitedCount = 1
            val frame = context.source.callTreeSource().frameOf(event)
            var current = frame
            // Collects frames leaf-first and stops at the node without a parent, so that root
            // frame is never added; an event whose own frame has no parent adds nothing.
            while (current != null && current.parentNode != null) {
                buffer.add(current)
                current = current.parentNode
            }

            // Build the tree
            var treeNode = root
            // Example: an event with weight 5 and stack A > B > C adds 5 and a count of 1 to each
            // of A, B and C, so every node holds inclusive totals; only C, the event's own frame,
            // also gets a payload entry.
            bufferReversed.forEach { node: StackFrameNode ->
                treeNode = treeNode.getOrCreatePayloadChild(FrameLocation(node.methodId, node.lineNumber), CallTreeNode2.FACTORY)
                treeNode.addValueAndCount(eventTime, waitedCount)
                if (node === frame) {
                    val key = describeEvent(event)
                    val attachments = treeNode.payloadList
                    if (attachments.isEmpty()) {
                        treeNode.setPayloadList(mutableListOf(newPayloadEntry(key, eventTime, waitedCount)))
                    } else {
                        // If an entry's descriptor is the same reference as key, that entry
                        // accumulates the event; otherwise a new entry is appended.
                        attachments.find { it.descriptor === key }?.addWaiting(eventTime, waitedCount) ?: treeNode.payloadList.add(newPayloadEntry(key, eventTime, waitedCount))
                    }
                }
            }
            // buffer is shared by all callbacks, so it must be emptied before the next event.
            buffer.clear()
        }
        // Stored for the next call; the cache check compares the thread set with equals.
        callTree = root
        callTreeThreads = threads
        callTreeDepth = metric.index
        return root
    }

    /**
     * Hook for subclasses to drop events before the thread filter runs; the default accepts all
     * events.
     */
    protected open fun isRelevantEvent(event: CommonProbeEvent) = true

    companion object {
        private fun threadIdOf(it: ThreadRecord): Long {
            return it.threadId
        }

        /**
         * Creates a payload entry tagged with this recorder's payload type, the descriptor key,
         * the event's weight and its count.
         */
        private fun ProbeRecorder.newPayloadEntry(key: String, eventTime: Long, waitedCount: Int) =
            DeferrablePayloadInfo(metaData.payloadType, key, eventTime, 2, waitedCount)
    }
}
