package com.zendeno.core.recording

import com.zendeno.core.event.EventValueAccessor
import com.zendeno.core.event.JfrEventTiming
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * Collects jdk.MetaspaceSummary as the non-heap memory series: committed and free (committed
 * minus used), placed like the heap samples around each collection.
 */
internal class MetaspaceCollector(private val recorder: TelemetryRecorder) : VoidValue() {
    val samples = mutableListOf<TelemetryRecorder.HeapTelemetryEntry>()

    override fun createCallback(name: String, metadata: List<ValueField>): ((Array<Any?>) -> Unit)? {
        var lastGcId = 0
        val timing = JfrEventTiming.fromFields(metadata)
        val gcWhen = EventValueAccessor.fromAttribute(JdkAttributes.GC_WHEN, metadata)
        val used = EventValueAccessor.fromAttribute(JdkAttributes.GC_METASPACE_USED, metadata)
        val committed = EventValueAccessor.fromAttribute(JdkAttributes.GC_METASPACE_COMMITTED, metadata)
        if (gcWhen == null || !timing.hasStartTime() || used == null || committed == null) return null
        return { data: Array<Any?> ->
            val time = recorder.adjustGcIndex(data, timing, gcWhen, lastGcId)
            if (time != -1) {
                val committedValue = recorder.toMillis(committed, data)
                samples.add(TelemetryRecorder.HeapTelemetryEntry(time, committedValue, committedValue - recorder.toMillis(used, data)))
                lastGcId = time
            }
        }
    }

    override fun onFinish() {
        if (samples.isEmpty()) return
        samples.sortWith(TelemetryRecorder.HeapUsageCollector.TimeComparator())
        val times = IntArray(samples.size) { samples[it].time }
        val totals = IntArray(samples.size) { samples[it].total }
        val free = IntArray(samples.size) { samples[it].free }
        recorder.store.writeNonHeap(times, totals, free)
    }
}
