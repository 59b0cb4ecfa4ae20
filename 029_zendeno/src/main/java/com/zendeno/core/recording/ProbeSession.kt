/*
 * Buffers probe events and hands them in batches to the probe data for this probe's name. When the
 * probe type supplies a telemetry function, each event is also passed to it with the per-second
 * bucket for its end time. finish must be called after the last addEvent, because it flushes the
 * remainder and builds the per-second series.
 */
package com.zendeno.core.recording

import com.zendeno.agent.probe.event.BaseProbeEvent
import com.zendeno.agent.probe.structures.EventDescriptor
import it.unimi.dsi.fastutil.ints.IntArrayList
import it.unimi.dsi.fastutil.ints.IntList
import com.zendeno.core.heap2.ProbedObject
import com.zendeno.core.jfr.probe.ProbeType
import java.util.concurrent.TimeUnit

class ProbeSession(
    private val context: JfrSnapshotReader,
    private val probeSession: ProbeType
) {
    private val pendingEvents = mutableListOf<BaseProbeEvent>()
    private val probe = probeSession.createMetaData()
    private val metaData = EventDescriptor(probe)
    private val eventCallback = probeSession.telemetryFunction
    private val telemetryCount = probe.telemetryCount
    /**
     * Rounds up by one whole second: a span of 2.5e9 ns gives 2 + 1 = 3 buckets, indices 0 to 2.
     */
    private val durationSeconds = TimeUnit.NANOSECONDS.toSeconds(context.snapshotEnd - context.snapshotStart).toInt() + 1
    // Telemetry values per second of the recording, created on first use
    private val buckets = arrayOfNulls<IntArray>(durationSeconds)
    private var dirty = false
    private var snapshot: Snapshot? = null
    private fun flushPending() {
        context.monitor.probeManager().getProbeData(probeSession.probeName, metaData, probe, Long.MAX_VALUE)
            .addEvents(pendingEvents, -1L, false, Long.MIN_VALUE, Long.MIN_VALUE)
        eventCallback?.let { fn ->
            for (event in pendingEvents) {
                // Event times are in microseconds, so an event ending at 1_500_000 lands in second
                // 1.
                val end = TimeUnit.MICROSECONDS.toSeconds(event.startTime + event.duration).toInt()
                // Events ending at or beyond the last bucket get no telemetry call.
                if (end < durationSeconds) {
                    fn(event, bucketFor(buckets, end, telemetryCount))
                }
            }
        }
        pendingEvents.clear()
    }

    fun addEvent(event: BaseProbeEvent) {
        dirty = true
        pendingEvents.add(event)
        // The buffer flushes when it holds 1001 events, which is the first size above the
        // threshold.
        if (pendingEvents.size > FLUSH_THRESHOLD) flushPending()
    }

    private fun bucketFor(buckets: Array<IntArray?>, index: Int, size: Int): IntArray =
        buckets[index] ?: IntArray(size).also { buckets[index] = it }

    fun finish() {
        flushPending()
        if (eventCallback != null) {
            val total = IntArrayList()
            // There is one list per telemetry value, and each bucket has the same length, so
            // bucket.indices covers each of these lists.
            val perTelemetry = Array<IntList>(probe.telemetryCount) { IntArrayList() }
            total.ensureCapacity(durationSeconds)
            for (l in perTelemetry) (l as IntArrayList).ensureCapacity(durationSeconds)
            for (second in buckets.indices) {
                total.add(second * 100)
                val bucket = buckets[second]
                if (bucket != null) {
                    for (i in bucket.indices) perTelemetry[i].add(bucket[i])
                } else {
                    // A second that no event touched still adds a zero to every list, which keeps
                    // all the series the same length as the buckets.
                    for (l in perTelemetry) l.add(0)
                }
            }
            snapshot = Snapshot(total, perTelemetry)
        }
    }

    /**
     * An empty collection is skipped, and objects submitted here do not mark the session dirty.
     */
    fun submit(collection: Collection<ProbedObject>) {
        if (collection.isNotEmpty()) {
            context.monitor.probeManager().getProbeData(probeSession.probeName, metaData, probe, Long.MAX_VALUE)
                .addObjects(collection, emptyList(), null, -1L, false, Long.MIN_VALUE, Long.MIN_VALUE)
        }
    }

    fun result() = State(dirty, snapshot)
    /**
     * forced reports data even when no event was added.
     */
    fun getResult(forced: Boolean) = State(forced || dirty, snapshot)
    class State(val dirty: Boolean, val snapshot: Snapshot?) {
        fun hasData() = dirty
    }
    class Snapshot(val total: IntList, val perTelemetry: Array<IntList>)
    companion object { private const val FLUSH_THRESHOLD = 1000 }
}
