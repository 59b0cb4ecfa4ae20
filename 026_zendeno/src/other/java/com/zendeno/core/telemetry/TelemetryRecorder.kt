/*
 * Buffers probe events and writes them to session probe storage in batches; if the probe type has
 * a handler, each stored event is also passed to it along with a per-second int bucket. aggregate
 * flushes the rest and turns the buckets into counters, and snapshot reports whether anything was
 * recorded plus that result.
 */
package com.zendeno.core.telemetry

import com.zendeno.agent.data.series.TelemetryCounter
import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.agent.probe.events.ProbeEvent
import com.zendeno.agent.probe.events.ProbeSample
import com.zendeno.agent.probe.structures.ProbeInfo
import com.zendeno.agent.probe.structures.ProbeMetaData
import com.zendeno.core.model.ProbeEntry
import com.zendeno.core.probes.ProbeType
import java.util.concurrent.TimeUnit

class TelemetryRecorder(
    private val context: AgentContext,
    private val source: ProbeType
) {

    companion object {
        private const val BATCH_SIZE = 1_000
    }

    private val pending = mutableListOf<ProbeEvent>()
    private val metaData: FrontendProbeMetaData = source.createMetaData()
    private val probeInfo: ProbeInfo = ProbeInfo(metaData as com.zendeno.agent.probe.structures.ProbeMetaData)
    private val callback: ((ProbeSample, IntArray) -> Unit)? = source.handler
    private val telemetryCount: Int = metaData.telemetryCount

    // One bucket per second of the recorded interval
    private val bucketCount: Int =
        TimeUnit.NANOSECONDS.toSeconds(context.endTime() - context.startTime()).toInt() + 1
    /**
     * With a 2.5 s interval, toSeconds truncates to 2, giving 3 buckets; each stays null until
     * bucketFor fills it.
     */
    private val buckets = arrayOfNulls<IntArray>(bucketCount)

    private var dirty = false
    private var result: Result? = null

    private fun flushBatch() {
        // Storage gets the batch before the callback sees it; clearing afterward stops events
        // being written twice.
        context.session().probeStorage().openProbe(source.probeId(), probeInfo, metaData as ProbeMetaData, Long.MAX_VALUE)
            .addEvents(pending, -1L, false, Long.MIN_VALUE, Long.MIN_VALUE)

        if (callback != null) {
            pending.forEach { event ->
                val second = TimeUnit.MICROSECONDS.toSeconds(event.startTime() + event.duration()).toInt()
                // The second comes from the event end read as microseconds, e.g. 2_500_000 gives
                // 2; seconds at or past bucketCount skip the callback but stay stored.
                if (second < bucketCount) {
                    val bucket = bucketFor(buckets, second, telemetryCount)
                    callback.invoke(event, bucket)
                }
            }
        }

        pending.clear()
    }

    fun record(event: ProbeEvent) {
        dirty = true
        pending.add(event)
        // Flushes only once the list exceeds BATCH_SIZE, so full batches hold 1001 events.
        if (pending.size > BATCH_SIZE) {
            flushBatch()
        }
    }

    private fun bucketFor(buckets: Array<IntArray?>, index: Int, size: Int): IntArray {
        var bucket = buckets[index]
        if (bucket == null) {
            bucket = IntArray(size)
            buckets[index] = bucket
        }
        return bucket
    }

    /**
     * Flushes remaining events, then builds one counter per telemetry field holding one value per
     * second.
     */
    fun aggregate() {
        flushBatch()
        if (callback != null) {
            val total = TelemetryCounter()
            val perBucket = Array(metaData.telemetryCount) { TelemetryCounter() }
            total.ensureCapacity(bucketCount)
            perBucket.forEach { it.ensureCapacity(bucketCount) }

            for (index in buckets.indices) {
                // total gets index*100 per bucket, e.g. 0, 100, 200 for three buckets, regardless
                // of event data.
                total.add(index * 100)
                val bucket = buckets[index]
                if (bucket != null) {
                    for (field in bucket.indices) {
                        perBucket[field].add(bucket[field])
                    }
                } else {
                    // Empty seconds add zero to every field so all counters stay aligned by
                    // second.
                    perBucket.forEach { it.add(0) }
                }
            }

            result = Result(total, perBucket)
        }
    }

    /**
     * Writes entries directly, bypassing batching, buckets and the dirty flag; an empty collection
     * opens nothing.
     */
    fun submit(events: Collection<ProbeEntry>) {
        if (events.isNotEmpty()) {
            context.session().probeStorage().openProbe(source.probeId(), probeInfo, metaData as ProbeMetaData, Long.MAX_VALUE)
                .addEntries(events, emptyList(), null, -1L, false, Long.MIN_VALUE, Long.MIN_VALUE)
        }
    }

    fun snapshot(): Snapshot {
        return Snapshot(dirty, result)
    }

    fun snapshot(flushBatch: Boolean): Snapshot {
        return Snapshot(flushBatch || dirty, result)
    }

    class Result(
        val total: TelemetryCounter,
        val perBucket: Array<TelemetryCounter>
    )

    class Snapshot(val hasChanges: Boolean, val result: Result?)

}
