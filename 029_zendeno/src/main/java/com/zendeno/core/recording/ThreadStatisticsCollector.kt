package com.zendeno.core.recording

import com.zendeno.core.event.EventValueAccessor
import com.zendeno.core.event.JfrEventTiming
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * Collects the live thread count of jdk.JavaThreadStatistics and writes it as the thread count
 * series, in time order.
 */
internal class ThreadStatisticsCollector(private val recorder: TelemetryRecorder) : VoidValue() {
    val samples = ArrayList<Pair<Long, Int>>()

    override fun createCallback(name: String, metadata: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val timing = JfrEventTiming.fromFields(metadata)
        val active = EventValueAccessor.fromAttribute(JdkAttributes.THREADS_ACTIVE_COUNT, metadata)
        // Newer JVMs record the count as a plain number rather than a quantity.
        val activeNumber = if (active == null) EventValueAccessor.fromIdentifier(JdkAttributes.THREADS_ACTIVE_COUNT.identifier, UnitLookup.RAW_NUMBER, metadata) else null
        if (!timing.hasStartTime() || (active == null && activeNumber == null)) return null
        return { data: Array<Any?> ->
            val time = recorder.clampedRelativeNanos(timing.getStartTime(data))
            if (time != -1L) {
                samples.add(Pair(time, active?.intValue(data) ?: activeNumber?.getValue(data)?.toInt() ?: 0))
            }
        }
    }

    override fun onFinish() {
        if (samples.isNotEmpty()) {
            val pair = recorder.splitPairs(samples)
            recorder.store.writeThreadCounts(pair.first, pair.second)
        }
    }
}
