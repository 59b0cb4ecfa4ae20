/*
 * Turns allocation events into per-class and per-call-stack totals and, optionally, bytes per time
 * bucket. Each callback reads one event's byte size and adds it to the shared root frame,
 * typeStats and bucketBytes. onFinish passes the buckets to the telemetry recorder and writes the
 * tree with the class statistics through the reader, so it must run after the last event.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.ClassStats
import com.zendeno.core.event.EventValueAccessor
import com.zendeno.core.event.JfrEventTiming
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField
import java.util.IdentityHashMap
import java.util.concurrent.TimeUnit

class AllocationRecorder(private val outer: JfrSnapshotReader, private val withBytes: Boolean, private val withCounts: Boolean) : VoidValue() {
    val typeStats = HashMap<IMCType, ClassStats>()
    /**
     * One slot per whole second of the snapshot plus one: a span of 2.5e9 ns gives toSeconds 2, so
     * 3 buckets.
     */
    val bucketCount = TimeUnit.NANOSECONDS.toSeconds(outer.snapshotEnd - outer.snapshotStart).toInt() + 1
    val bucketBytes = LongArray(bucketCount)
    var touched = false
    val node = MethodFrame(0, 0)

    override fun createCallback(eventType: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val timing = JfrEventTiming.fromFields(fields)
        val classAccessor = EventValueAccessor.fromAttribute(JdkAttributes.ALLOCATION_CLASS, fields)
        // Falls back to the sample weight when the event has no allocation size; with neither, or
        // with no stack trace, createCallback returns null.
        val sizeAccessor = EventValueAccessor.fromAttribute(JdkAttributes.ALLOCATION_SIZE, fields) ?: EventValueAccessor.fromAttribute(JdkAttributes.SAMPLE_WEIGHT, fields)
        val tlabAccessor = EventValueAccessor.fromAttribute(JdkAttributes.TLAB_SIZE, fields)
        val wantBytes = withBytes && timing.hasStartTime()
        // Stack-trace identity cache, created once per event type and shared by all events of that
        // type.
        val markers = IdentityHashMap<IMCStackTrace, MethodFrame>()
        if (timing.hasStackTrace() && sizeAccessor != null) {
            return { values ->
                val bytes = tlabAccessor?.longValue(values) ?: sizeAccessor.longValue(values)
                if (withCounts) {
                    val stackNode = outer.stackNode(timing.getStackTrace(values), node, bytes, 1, true, markers)
                    val type = classAccessor?.getValue(values) as IMCType?
                    if (type != null) {
                        val stats = typeStats.getOrPut(type) { ClassStats(outer.typeRef(type)) }
                        stats.addInstance(bytes)
                        stackNode.addCount(type, bytes)
                    }
                }
                if (wantBytes) {
                    // Tells onFinish that the buckets hold data worth recording.
                    touched = true
                    val second = outer.telemetryRecorder.relativeTime(timing.getStartTime(values))
                    bucketBytes[second / 100] += bytes
                }
            }
        } else return null
    }

    override fun onFinish() {
        if (touched) {
            outer.telemetryRecorder.recordSamples(bucketBytes)
        }
        if (withCounts) {
            JfrSupport.propagateToParents(node)
            outer.writeSnapshot(node, typeStats)
        }
    }
}
