/*
 * Records stack samples into each thread's runnable tree only while the shared reader is not in
 * sampling mode, and marks the reader stopped.
 */
package com.zendeno.core.recording

import com.zendeno.core.event.JfrEventTiming
import org.openjdk.jmc.flightrecorder.parser.ValueField

class SamplingStopRecorder(private val outer: JfrSnapshotReader) : SinkHandler<Boolean>() {
    var started = false

    override fun resolveValue(): Boolean = started

    override fun createCallback(eventType: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val timing = JfrEventTiming.fromFields(fields)
        if (!timing.hasStackTrace() || !timing.hasThread()) return null
        return { values ->
            if (!outer.sampling) {
                outer.stopped = true
                started = true
                val thread = timing.getThread(values)
                if (thread != null) {
                    val slot = outer.threadRecordFor(thread).runnableTime
                    outer.stackNode(timing.getStackTrace(values), slot, 1, 0, false, null)
                }
            }
        }
    }
}
