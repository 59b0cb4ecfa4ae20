/*
 * A thread sampler for the fixed "All virtual threads" identity that ignores every sample it is
 * given; its snapshot carries a thread record built from that identity plus the inherited time
 * totals.
 */
package com.zendeno.core.recording

import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.heap2.ThreadStatus2

class AllThreadsCollector : ThreadSampler(AllVirtualThreads) {
    override fun recordSample(status: ThreadStatus2, fullStack: Long, top: Long) {}
    override fun toSnapshot(output: CountingDataOutputStream, wallTime: Long, cpuTime: Long): ThreadSnapshot {
        // Start and end times are divided by 1000, so 5_000_000 becomes 5000, while an end time of
        // -1 stays -1 instead of being divided.
        val thread = ThreadRecord(threadId, this.thread.threadName, this.thread.threadName, "",
            startTime / 1000, if (endTime == -1L) -1L else endTime / 1000, 0L,
            ByteArray(0), IntArray(0), true)
        return ThreadSnapshot(output, thread, runnableTime, waitingTime, blockedTime, netIoTime)
    }
}
