package com.zendeno.core.recording

import com.zendeno.core.heap2.ClassStats
import com.zendeno.core.event.EventValueAccessor
import com.zendeno.core.event.JfrEventTiming
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField
import java.util.IdentityHashMap
import java.util.concurrent.TimeUnit

/**
 * Collects allocation events into per-type stats, a call tree under the root node and per-bucket
 * byte totals, then hands them to the reader when parsing finishes.
 */
class AllocationRecorder(private val outer: JfrSnapshotReader, private val withBytes: Boolean, private val withCounts: Boolean) : VoidValue() {
    val typeStats = HashMap<IMCType, ClassStats>()
    /**
     * One bucket per whole second of the recording, plus one for the partial last second; a 2.5 s
     * recording gives 3 buckets.
     */
    val bucketCount = TimeUnit.NANOSECONDS.toSeconds(outer.endTime - outer.startTime).toInt() + 1
    val bucketBytes = LongArray(bucketCount)
    var touched = false
    val node = CallTreeNode2(0, 0)

    override fun createCallback(eventType: String, fields: MutableList<ValueField>): ((Array<Any?>) -> Unit)? {
        val timing = JfrEventTiming.fromFields(fields)
        val classAccessor = EventValueAccessor.attr(JdkAttributes.ALLOCATION_CLASS, fields)
        // Falls back to sample weight when the event type carries no allocation size.
        val sizeAccessor = EventValueAccessor.attr(JdkAttributes.ALLOCATION_SIZE, fields) ?: EventValueAccessor.attr(JdkAttributes.SAMPLE_WEIGHT, fields)
        val tlabAccessor = EventValueAccessor.attr(JdkAttributes.TLAB_SIZE, fields)
        val wantBytes = withBytes && timing.withTime
        // Shared across all events of this type so recordStack can mark nodes by identity.
        val markers = IdentityHashMap<Any?, Any?>()
        // Without a stack or a size no callback is registered and events of this type are ignored.
        if (timing.hasStack && sizeAccessor != null) {
            return { values ->
                val bytes = tlabAccessor?.longValue(values) ?: sizeAccessor.longValue(values)
                if (withCounts) {
                    val stackNode = outer.recordStack(timing.getStackTrace(values), node, bytes, 1, true, markers)
                    val type = classAccessor?.getValue(values) as IMCType?
                    if (type != null) {
                        val stats = typeStats.getOrPut(type) { ClassStats(outer.typeInfo(type)) }
                        stats.addInstance(bytes)
                        stackNode.addCount(type, bytes)
                    }
                }
                if (wantBytes) {
                    // Marks that at least one bucket was written, so flushing is skipped for
                    // recordings without timed allocations.
                    touched = true
                    val second = outer.frameCounter.indexOf(timing.getStartTime(values))
                    bucketBytes[second / 100] += bytes
                }
            }
        } else return null
    }

    /**
     * Parents are filled in before the type stats are applied, so those stats see complete subtree
     * totals.
     */
    override fun onFinish() {
        if (touched) {
            outer.frameCounter.flush(bucketBytes)
        }
        if (withCounts) {
            propagateToParents(node)
            outer.applyTypeStats(node, typeStats)
        }
    }
}
