/*
 * Captures the sampler bound to AllVirtualThreads: states reported to it are dropped, so its
 * record has empty state and slot arrays and is flagged true, while its four call trees still go
 * to ThreadResult.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.model.ThreadStatus2

/** Sampler for the combined thread that stands for all virtual threads. */
class AllThreadsSampler() : ThreadSampleRecorder(AllVirtualThreads) {

    override fun recordState(threadStatus: ThreadStatus2, sampleTime: Long, duration: Long) {
        // Ignore the state.
    }

    override fun capture(out: CountingDataOutput, lastEventNanos: Long, lastRecordingNanos: Long): ThreadResult {
        // The thread name fills both name and group; times become microseconds, keeping -1 for no
        // end.
        val sampleRecord = ThreadRecord(
            threadId(),
            thread().threadName,
            thread().threadName,
            "",
            startNanos / 1000,
            if (endNanos == -1L) -1 else endNanos / 1000,
            0,
            ByteArray(0),
            IntArray(0),
            true
        )

        return ThreadResult(out, sampleRecord, runningTree(), sleepingTree(), blockingTree(), netIoTree())
    }

}
