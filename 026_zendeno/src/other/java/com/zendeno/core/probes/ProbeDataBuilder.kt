/*
 * Builds views of one probe's recorded events from a JfrRecording: event batches and summaries, a
 * one-time telemetry batch, sampled call trees and hotspot lists. collectSamples and
 * collectTreeData both start from buildCallTree. It replays the probe's events through
 * registerListener, keeps those passing acceptEvent and the thread and status filters, and adds
 * each along its stack path. The tree is cached with the thread set and status id that produced
 * it, so repeated identical selections reuse it.
 */
package com.zendeno.core.probes

import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.agent.probe.events.ProbeSample
import com.zendeno.agent.probe.payload.ProbePayload
import com.zendeno.agent.probe.structures.ThreadStatus
import com.zendeno.agent.util.data.TargetMultimap
import com.zendeno.agent.util.data.TelemetryCounter
import com.zendeno.core.analysis.CallTreeFilters
import com.zendeno.core.analysis.hotspots.HotspotCalculator
import com.zendeno.core.analysis.hotspots.ProbeTreeNode
import com.zendeno.core.settings.data.probe.events.EventSelection
import com.zendeno.core.settings.filters.SampleRequest
import com.zendeno.core.settings.filters.ThreadState
import com.zendeno.core.settings.filters.TreeDataRequest
import com.zendeno.core.settings.results.EventBatch
import com.zendeno.core.settings.results.EventSummary
import com.zendeno.core.settings.results.SampleResult
import com.zendeno.core.settings.results.TelemetryBatch
import com.zendeno.core.settings.results.TreeDataResult
import com.zendeno.core.telemetry.JfrRecording
import com.zendeno.core.telemetry.TelemetryRecorder
import com.zendeno.core.tree.CallTreeNode
import com.zendeno.core.tree.EventCallback
import com.zendeno.core.tree.FrameKey
import com.zendeno.core.tree.HotspotEntry
import com.zendeno.core.tree.StackFrame
import com.zendeno.core.tree.ThreadInfo
import com.zendeno.core.tree.TreeNode
import com.zendeno.core.tree.TreeReference

open class ProbeDataBuilder(
        private val session: JfrRecording,
        private var telemetryBuffers: TelemetryRecorder.Result?,
        private val probeType: ProbeType
) {
    /**
     * Built once at construction; its name labels payloads and its telemetry count sizes the
     * fallback counters.
     */
    val metaData: FrontendProbeMetaData = probeType.createMetaData()
    /**
     * Last built tree; cachedThreads and cachedLimit are the key it was built for, and all three
     * are written together.
     */
    private var cachedTree: CallTreeNode? = null
    private var cachedThreads: Set<ThreadInfo>? = null
    private var cachedLimit: Int = -1

    /**
     * Takes every event stored under the probe type's name; createEventSummary does the same for a
     * summary.
     */
    fun createEventBatch(): EventBatch {
        val events = session.getModel().getEventStore().getEvents(probeType.getName())
        val samples = EventSelection(events, false, false)
        return EventBatch(session.getModel(), probeType.getName(), samples)
    }

    fun createEventSummary(): EventSummary {
        val events = session.getModel().getEventStore().getEvents(probeType.getName())
        val samples = EventSelection(events, false, false)
        return EventSummary(session.getModel(), probeType.getName(), samples)
    }

    fun createTelemetryBatch(): TelemetryBatch.Data {
        // Buffers are handed out once; later calls get empty counters
        val buffers = telemetryBuffers ?: TelemetryRecorder.Result(TelemetryCounter(), Array(metaData.getTelemetryCount()) { TelemetryCounter() })
        // Clearing the field after the first read makes every later call build fresh counters, one
        // per telemetry entry.
        telemetryBuffers = null
        return TelemetryBatch.Data(probeType.getName(), 0, buffers.perBucket, buffers.total)
    }

    protected fun registerListener(listener: EventCallback<ProbeSample>) {
        session.getModel().getEventStore().forEachEvent(probeType.getName(), null, false, listener)
    }

    fun collectSamples(request: SampleRequest): SampleResult {
        val requested = request.getThreads()
        val limit = request.getThreadStatus()
        var target: CallTreeNode = buildCallTree(requested, limit)
        var wallTime = true

        // A status filter that does not accept everything prunes the tree and turns prepareTree's
        // wall-time flag from true to false.
        if (request.getThreadStatusFilter() != null && !request.getThreadStatusFilter().acceptsAll()) {
            target = CallTreeFilters.filterByThreadStatus(target, request.getThreadStatusFilter(), ThreadState.SLEEPING)!! as CallTreeNode
            wallTime = false
        }

        target = session.prepareTree(target, wallTime, request, request.getAggregation()) as CallTreeNode
        return SampleResult(session.getModel(), target)
    }

    fun collectTreeData(request: TreeDataRequest): TreeDataResult {
        val requested = request.getThreads()
        val limit = request.getThreadStatus()
        // Unlike collectSamples, no status filter is applied here and the wall-time flag is always
        // false.
        val standard = session.prepareTree(buildCallTree(requested, limit), false, request, request.getAggregation()) as CallTreeNode
        val computed = HotspotCalculator(session.getViewContext(), session.resolveAggregation(request.getAggregation()), false).calculate(standard, ThreadState.SLEEPING, metaData)
        val result = TargetMultimap<HotspotEntry>()

        // Each top-level hotspot child is resolved to its target through its key and stored under
        // the target's id with its count, value and a reference back to the node.
        computed.children().asSequence().forEach { item ->
            val convertor = item as ProbeTreeNode
            val selection = convertor.getKey()
            val name = session.getTarget(selection)

            result.put(name.getId(), HotspotEntry(name, convertor.getCount(), convertor.value, TreeReference(convertor)))
        }

        return TreeDataResult(session.getModel(), result)
    }

    private fun buildCallTree(threads: Set<ThreadInfo>?, limit: ThreadStatus): CallTreeNode {
        val current = cachedTree
        // Shadows the parameter with its numeric id, which is what the cache compares and stores.
        val limit = limit.getId()

        // Reuse the last tree while the thread selection and status are unchanged
        if (current != null && threads == cachedThreads && limit == cachedLimit)
            return current

        // Null when no threads are requested, so every event passes the thread check; if any
        // requested thread includes other threads, events from threads the session counts as other
        // threads pass too.
        val filter = threads?.asSequence()?.map { item -> threadIdOf(item) }?.toHashSet()
        val filterStacks = threads?.any { item -> item.includesOtherThreads() } ?: false
        val tree = CallTreeNode(0, 0)
        val stack = ArrayList<StackFrame>()
        // A live reversed view of stack, so the loop below walks root to leaf without copying;
        // stack is reused and cleared after each event.
        val reversed = stack.asReversed()

        registerListener { event ->
            if (!acceptEvent(event))
                return@registerListener
            if (filter != null) {
                if (!filter.contains(event.getThreadId()) && (!filterStacks || !session.isOtherThread(event.getThreadId())))
                    return@registerListener
            }

            // With status id 10 only events whose state id is 11 count, and with 10 and 11 swapped
            // likewise, both using the state time; any other id keeps every event with its total
            // time.
            val time = when (limit) {
                10 -> {
                    if (event.getStateId() != 11) return@registerListener
                    event.getStateTime()
                }
                11 -> {
                    if (event.getStateId() != 10) return@registerListener
                    event.getStateTime()
                }
                else -> event.getTime()
            }
            val model = session.getModel()
            val leaf = model.getStackResolver().resolve(event)
            var value = leaf

            // Collect frames from the leaf up to, but not including, the root
            while (value != null && value.getParent() != null) {
                stack.add(value)
                value = value.getParent()
            }

            // Example: leaf L whose parent P has a parent R with no parent; the loop adds L then P
            // and stops at R, so the event adds its time and a count of 1 to P under the root and
            // then to L under P.
            var pointer = tree

            for (item in reversed) {
                pointer = pointer.getOrAddChild(FrameKey(item.getMethodId(), item.getLineNumber()), TreeNode.DEFAULT)
                pointer.add(time, 1)

                if (item === leaf) {
                    val descriptor = describeEvent(event)
                    val payloads = pointer.getPayloads()

                    if (payloads.isEmpty())
                        pointer.setPayloads(mutableListOf(createPayload(descriptor, time, 1)))
                    else {
                        // Descriptors are compared by reference; a match accumulates time and
                        // count, otherwise a new payload with count 1 is appended.
                        val match = payloads.firstOrNull { payload -> payload.getDescriptor() === descriptor }

                        if (match != null)
                            match.add(time, 1)
                        else
                            pointer.getPayloads().add(createPayload(descriptor, time, 1))
                    }
                }
            }

            stack.clear()
        }

        cachedTree = tree
        cachedThreads = threads
        cachedLimit = limit
        return tree
    }

    /**
     * Subclass hook; it runs before the thread and status filters, and returning false leaves the
     * event out of the tree.
     */
    protected open fun acceptEvent(event: ProbeSample): Boolean {
        return true
    }

    private fun describeEvent(event: ProbeSample): String {
        return event.getData().toString()
    }

    private fun createPayload(descriptor: String, time: Long, count: Int): ProbePayload {
        return ProbePayload(metaData.getName(), descriptor, time, 2, count)
    }

    private fun threadIdOf(thread: ThreadInfo): Long {
        return thread.threadId
    }
}
