package com.zendeno.core.jfr2.probes

import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.core.comm.parameters.PayloadCallTreeUpdateParameters
import com.zendeno.core.comm.parameters.PayloadHotspotsUpdateParameters
import com.zendeno.core.comm.responses.PayloadCallTreeResponse
import com.zendeno.core.comm.responses.PayloadHotspotResponse
import com.zendeno.core.comm.responses.ProbeEventData
import com.zendeno.core.jfr.probe.ProbeType
import com.zendeno.core.jfr.probes.TimedProbeEvent
import com.zendeno.core.jfr2.SnapshotSession
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.snapshot.ProbeTelemetryData
import it.unimi.dsi.fastutil.ints.IntArrayList
import java.util.concurrent.TimeUnit

/**
 * One probe of a loaded snapshot: answers the probe requests of the session from the recorded
 * events of the probe.
 */
abstract class Probe<E : TimedProbeEvent>(
    protected val session: SnapshotSession,
    private val events: List<E>,
    private val type: ProbeType
) {
    /**
     * Built once per probe; the telemetry count and the probe name come from it.
     */
    val metaData: FrontendProbeMetaData = type.createMetaData()

    private var eventsSent = false
    private var telemetrySent = false

    /**
     * The events are handed out with the first request only; later answers carry an empty list.
     */
    val eventData: ProbeEventData
        get() {
            val sentEvents = if (eventsSent) emptyList() else events
            eventsSent = true
            return ProbeEventData(metaData.probeName, sentEvents, getControlObjects())
        }

    /**
     * One series per telemetry of the probe and the timeline. The values are filled on the first
     * request only; later answers have empty series of the same shape.
     */
    val telemetry: ProbeTelemetryData.SingleProbeData
        get() {
            val timeline = IntArrayList()
            val values = Array(metaData.telemetryCount) { IntArrayList() }
            if (!telemetrySent) {
                fillTelemetry(timeline, values)
                telemetrySent = true
            }
            return ProbeTelemetryData.SingleProbeData(metaData.probeName, 0, values, timeline)
        }

    protected open fun getControlObjects(): List<Any> = emptyList()

    /**
     * One bucket per whole second of the recording plus one. Each event is counted in the second
     * in which it ends (start and duration in microseconds); seconds without events get zeros so
     * that all series stay aligned with the timeline.
     */
    protected open fun fillTelemetry(timeline: IntArrayList, values: Array<IntArrayList>) {
        val statCount = values.size
        val size = TimeUnit.NANOSECONDS.toSeconds(session.getEndTime() - session.getStartTime()).toInt() + 1
        val groups = arrayOfNulls<IntArray>(size)
        events.forEach { event ->
            val index = TimeUnit.MICROSECONDS.toSeconds(event.getStartTime() + event.duration).toInt()
            if (index in 0 until size) {
                val counts = groups[index] ?: IntArray(statCount).also { groups[index] = it }
                accumulate(event, counts)
            }
        }
        timeline.ensureCapacity(size)
        values.forEach { it.ensureCapacity(size) }
        groups.forEachIndexed { i, counts ->
            timeline.add(i * 100)
            if (counts != null) {
                counts.forEachIndexed { j, value -> values[j].add(value) }
            } else {
                values.forEach { it.add(0) }
            }
        }
    }

    protected open fun accumulate(event: E, counts: IntArray) {}

    protected open fun accepts(event: E): Boolean = true

    protected open fun describe(event: E): String = event.getLabel()

    /**
     * The call tree of the accepted events of the selected threads, restricted to the selected
     * descriptions, transformed like the CPU call tree.
     */
    fun updateCallTree(parameters: PayloadCallTreeUpdateParameters): PayloadCallTreeResponse {
        val selection = parameters.payloadSelection
        val root = CallTree(0L, 0)
        selectedEvents(parameters.threadIds).forEach { event ->
            if (selection.isNullOrEmpty() || selection.contains(describe(event))) {
                var current = root
                stackOf(event).asReversed().forEach { frame ->
                    current = current.findOrAppendChild(frame.key, CallTree.FACTORY)
                    current.addValues(event.duration, 1)
                }
            }
        }
        val tree = session.transformTree(root, false, parameters, parameters.viewFilter ?: session.getViewFilter())
        return PayloadCallTreeResponse(metaData.probeName, tree)
    }

    /**
     * One hot spot per event description, with the back traces of the events: the innermost frame
     * is the first level below the root of each back trace tree.
     */
    fun updateHotspots(parameters: PayloadHotspotsUpdateParameters): PayloadHotspotResponse {
        val backTraces = LinkedHashMap<String, CallTree>()
        selectedEvents(parameters.threadIds).forEach { event ->
            val root = backTraces.getOrPut(intern(describe(event))) { CallTree(0L, 0) }
            root.addValues(event.duration, 1)
            var current = root
            stackOf(event).forEach { frame ->
                current = current.findOrAppendChild(frame.key, CallTree.FACTORY)
                current.addValues(event.duration, 1)
            }
        }
        val viewFilter = parameters.viewFilter ?: session.getViewFilter()
        val hotspots = backTraces.map { (description, root) ->
            PayloadHotspotResponse.Hotspot(
                session.getOrCreateProbe(description),
                root.hitCount,
                root.value,
                session.transformTree(root, false, parameters.aggregationLevel, null, null, viewFilter)
            )
        }
        return PayloadHotspotResponse(metaData.probeName, hotspots)
    }

    private fun selectedEvents(threadIds: Set<Long>?): Sequence<E> =
        events.asSequence().filter { accepts(it) && (threadIds == null || threadIds.contains(it.getThreadId())) }

    /**
     * The frames of the event's stack, innermost first, without the root of the stack tree.
     */
    private fun stackOf(event: E): List<CallTree> {
        val frames = ArrayList<CallTree>()
        var node = event.stack
        while (node?.parent != null) {
            frames.add(node)
            node = node.parent
        }
        return frames
    }

    private val internedStrings = HashMap<String, String>()

    /**
     * Returns the first instance seen for equal text, so that the session's probe ids, which are
     * keyed by string identity, are shared by equal descriptions.
     */
    protected fun intern(value: String): String = internedStrings.getOrPut(value) { value }
}
