/*
 * Adds a status interval to its thread's status time and to the status stack tree, then forwards
 * the row to the inner handler. The interval is clipped to the recording start, and the duration
 * divided by 1000 becomes the stack weight.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ThreadStatus2

internal class ThreadWaitHandler(
    private val times: EventTimes,
    private val factory: ThreadWaitFactory,
    private val snapshot: SnapshotReader,
    private val status: ThreadStatus2,
    private val handler: (Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long) -> Unit,
) : (Array<Any?>) -> Unit {

    override fun invoke(os: Array<Any?>) {
        var duration = times.getDurationNanos(os)
        var timestamp = Long.MIN_VALUE
        if (times.hasStartTime()) {
            timestamp = snapshot.toRelativeTime(times, os)
            // Clips the part before the start; for example, a timestamp of -300 with a duration of
            // 1000 leaves 700, while the negative timestamp is kept.
            if (timestamp < 0) duration += timestamp
        }
        // Intervals that end before the start, or that have zero length, are dropped.
        if (duration <= 0) return
        val thread = times.getThread(os) ?: return
        val threadData = snapshot.getOrCreateThreadOf(thread)
        var stack: CallTreeNode2? = null
        if (times.hasStacktrace()) {
            val cacheFor =
                if (status == ThreadStatus2.WAITING) {
                    threadData.waitingNodeCache()
                } else {
                    null
                }
            stack =
                snapshot.buildStackOf(
                    times.getStacktrace(os),
                    threadData.statusRoot(status),
                    duration / 1000,
                    1,
                    false,
                    cacheFor,
                )
            factory.sampled = true
        }
        // Without a start time, the stack tree is still updated, but no status time is added and
        // the inner handler is not called.
        if (timestamp != Long.MIN_VALUE) {
            threadData.addStatusTime(status, timestamp, duration)
            handler.invoke(os, stack, threadData, timestamp, duration)
        }
    }
}
