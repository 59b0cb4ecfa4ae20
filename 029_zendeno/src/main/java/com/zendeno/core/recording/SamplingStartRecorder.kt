/*
 * Counts stack samples into each thread's runnable tree and switches the shared reader into
 * sampling mode on the first event it sees.
 */
package com.zendeno.core.recording

import com.zendeno.core.event.JfrEventTiming
import org.openjdk.jmc.flightrecorder.parser.ValueField

class SamplingStartRecorder(private val outer: JfrSnapshotReader) : SinkHandler<Boolean>() {
    var started = false

    override fun resolveValue(): Boolean = started

    override fun createCallback(eventType: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val timing = JfrEventTiming.fromFields(fields)
        if (!timing.hasStackTrace() || !timing.hasThread()) return null
        return { values ->
            if (!outer.sampling) {
                // If SamplingStopRecorder has set stopped, flushStacks runs before the reader
                // switches to sampling.
                if (outer.stopped) outer.flushStacks()
                outer.sampling = true
            }
            // Set even when the event has no thread, so resolveValue reports true after any event.
            started = true
            val thread = timing.getThread(values)
            if (thread != null) {
                val slot = outer.threadRecordFor(thread).runnableTime
                outer.stackNode(timing.getStackTrace(values), slot, 1, 0, false, null)
            }
        }
    }
}
