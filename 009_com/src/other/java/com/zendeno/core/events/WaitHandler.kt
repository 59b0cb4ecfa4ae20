/*
 * Adds wait or block events for one thread state to the per-thread call trees and time records.
 * For each row, the duration is clipped to the recording and the stack is added under the thread's
 * node for that state. When the row has a start time, the interval is also recorded and passed to
 * the callback built by function.
 */
package com.zendeno.core.events

import com.zendeno.core.gc.reader.EventValueSetAccessor
import com.zendeno.core.heap.CallTreeNode
import com.zendeno.core.model.ThreadStatus2
import org.openjdk.jmc.flightrecorder.parser.ValueField

class WaitHandler(
    private val function: (String, List<ValueField>) -> (Array<Any?>, CallTreeNode?, ThreadState, Long, Long) -> Unit,
    private val loader: SnapshotLoader,
    private val state: ThreadStatus2
) : Collector<Boolean>() {

    var matched: Boolean = false

    override fun filter(tracer: String, list: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val valueSetAccessor = EventValueSetAccessor.create(list)
        // Built once per event type, even when the type is then rejected.
        val extended = function(tracer, list)
        return if (valueSetAccessor.hasThread() && valueSetAccessor.hasDuration()) {
            { values ->
                var duration = valueSetAccessor.duration(values)
                var time = Long.MIN_VALUE
                if (valueSetAccessor.hasStartTime()) {
                    time = loader.relativeTime(valueSetAccessor, values)
                    // Only the part after the recording start counts
                    if (time < 0) {
                        // Here the start time is negative, so the part before the recording is cut
                        // off: a time of -300 with a duration of 1000 leaves 700, and a result of
                        // 0 or less drops the row.
                        duration += time
                    }
                }
                if (duration > 0) {
                    val thread = valueSetAccessor.thread(values)
                    if (thread != null) {
                        val threadState = loader.threadState(thread)
                        var node: CallTreeNode? = null
                        if (valueSetAccessor.hasStackTrace()) {
                            // Only the WAITING state reuses the thread's stack cache.
                            val stackCache = if (state == ThreadStatus2.WAITING) threadState.stackCache() else null
                            node = loader.buildStackNode(
                                valueSetAccessor.stackTrace(values),
                                threadState.node(state),
                                duration / 1000,
                                1,
                                false,
                                stackCache
                            )
                            matched = true
                        }
                        // Long.MIN_VALUE marks a row without a start time: its stack still counts,
                        // but no interval is recorded for it.
                        if (time != Long.MIN_VALUE) {
                            threadState.record(state, time, duration)
                            extended(values, node, threadState, time, duration)
                        }
                    }
                }
            }
        } else null
    }

    override fun getValue(): Boolean {
        return matched
    }

}
