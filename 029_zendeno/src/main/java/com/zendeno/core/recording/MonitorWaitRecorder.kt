/*
 * Records timed thread states such as waiting into per-thread stack trees and sample timelines,
 * and forwards each event to a handler built by factory. An event counts only if it has a thread
 * and a positive duration after clipping when its relative start is negative. onFinish only runs
 * finisher, and resolveValue tells resultFetcher whether any event with a stack trace was
 * recorded.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.ThreadStatus2
import com.zendeno.core.event.JfrEventTiming
import org.openjdk.jmc.flightrecorder.parser.ValueField

class MonitorWaitRecorder<T>(
        private val factory: (String, List<ValueField>) -> (Array<Any?>, Int, CallNode?, ThreadRecord, Long, Long) -> Unit,
        private val outer: JfrSnapshotReader,
        private val state: ThreadStatus2,
        private val finisher: () -> Unit,
        private val resultFetcher: ((Boolean) -> T)
) : SinkHandler<T>() {
    var waiting = false

    override fun createCallback(eventType: String, fields: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val timing = JfrEventTiming.fromFields(fields)
        // factory runs for every event type, including ones this method then rejects.
        val handler = factory(eventType, fields)
        if (!timing.hasThread() || !timing.hasEndTime()) return null
        return { values ->
            var duration = timing.getDurationNanos(values)
            var startTime = Long.MIN_VALUE
            if (timing.hasStartTime()) {
                startTime = outer.relativeStartTime(timing, values)
                // Drops the part before the snapshot start: start -300 with duration 1000 leaves
                // 700.
                if (startTime < 0) duration += startTime
            }
            if (duration > 0) {
                val thread = timing.getThread(values)
                if (thread != null) {
                    val record = outer.threadRecordFor(thread)
                    var node: CallNode? = null
                    if (timing.hasStackTrace()) {
                        // Only the WAITING state passes the thread's stackTimes to stackNode.
                        val stackTimes = if (state == ThreadStatus2.WAITING) record.stackTimes else null
                        node = outer.stackNode(timing.getStackTrace(values), record.timeFor(state), duration / 1000, 1, false, stackTimes)
                        waiting = true
                    }
                    if (startTime != Long.MIN_VALUE) {
                        record.recordSample(state, startTime, duration)
                        // Events without a stack trace get frame reference 0 and a null node.
                        handler.invoke(values, node?.let { outer.frameRefOf(it) } ?: 0, node, record, startTime, duration)
                    }
                }
            }
        }
    }

    override fun onFinish() {
        finisher()
    }

    override fun resolveValue(): T = resultFetcher(waiting)
}
