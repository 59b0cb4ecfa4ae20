/*
 * Gathers one thread's status intervals and four per-status call-tree counters, then packages them
 * into a SampleWriter. recordStatus appends each interval to three parallel arrays that must stay
 * index-aligned, and counterFor hands callers the counter to update for a status. createRecord is
 * called once recording is over. It builds a ThreadInfo2 whose status timeline comes from
 * buildStatusRuns, which reorders those arrays in place and compresses them into change points
 * over 10 ms slots.
 */
package com.zendeno.core.recording

import com.zendeno.agent.util.collections.primitives.GrowableByteArray
import com.zendeno.core.events.CallTreeRoot
import com.zendeno.core.events.ThreadInfo2
import com.zendeno.core.events.ThreadStatus2
import com.zendeno.core.buffers.SampleSink
import com.zendeno.core.util.collections.primitives.GrowableLongArray
import org.openjdk.jmc.common.IMCThread

// Length of one status slot: 10 ms in nanoseconds.
private const val SAMPLE_INTERVAL_NANOS = 10_000_000

class ThreadSampler(val imcThread: IMCThread, val threadId: Long) {
    val runnableCounter = CallTreeRoot(0L, 0)
    val waitingCounter = CallTreeRoot(0L, 0)
    val blockedCounter = CallTreeRoot(0L, 0)
    val netIoCounter = CallTreeRoot(0L, 0)

    /**
     * Entry i of pauseStarts, pauseDurations and statusSeries together describe one interval: its
     * start, its length and its status code.
     */
    var pauseStarts = GrowableLongArray()
    var pauseDurations = GrowableLongArray()
    var statusSeries = GrowableByteArray()
    var startTime: Long = 0L
    /**
     * -1 means no end was recorded; createRecord passes it on as -1, and buildStatusRuns uses the
     * recording length in its place.
     */
    var endTime: Long = -1L

    fun recordStatus(type: ThreadStatus2, startNanos: Long, durationNanos: Long) {
        // A start of -1 or below drops the whole interval, so the three arrays always grow
        // together.
        if (startNanos > -1L) {
            pauseStarts.add(startNanos)
            statusSeries.add(type.statusCode().toByte())
            pauseDurations.add(durationNanos)
        }
    }

    /**
     * Only these four statuses have counters; any other status throws IllegalArgumentException.
     */
    fun counterFor(statusType: ThreadStatus2): CallTreeRoot = when (statusType) {
        ThreadStatus2.RUNNABLE -> runnableCounter
        ThreadStatus2.WAITING -> waitingCounter
        ThreadStatus2.BLOCKED -> blockedCounter
        ThreadStatus2.NET_IO -> netIoCounter
        else -> throw IllegalArgumentException()
    }

    fun createRecord(output: CountingDataOutputStream, recordingStart: Long, recordingEnd: Long): SampleWriter {
        val threadGroup = imcThread.threadGroup
        val statusRuns = buildStatusRuns(recordingStart, recordingEnd)
        // The check comes before dividing so that the -1 marker survives, because -1 / 1000 would
        // give 0.
        val endTimeMillis = if (endTime == -1L) -1L else endTime / 1000

        // The status runs are split into two parallel arrays: the status bytes, and the slot index
        // where each run begins.
        val threadInfo = ThreadInfo2(
            threadId,
            imcThread.threadName,
            if (threadGroup == null) "<unknown>" else threadGroup.name,
            "",
            startTime / 1000,
            endTimeMillis,
            0L,
            ByteArray(statusRuns.size) { statusRuns[it].second },
            IntArray(statusRuns.size) { statusRuns[it].first },
            0L,
        )
        // The Java thread id is set only when the JMC thread reports one.
        imcThread.threadId?.let { id -> threadInfo.setJavaThreadId(id) }
        return SampleWriter(output, threadInfo, runnableCounter, waitingCounter, blockedCounter, netIoCounter)
    }

    // Collapses the recorded status intervals into (slot index, status) change points.
    private fun buildStatusRuns(recordingStart: Long, recordingEnd: Long): List<Pair<Int, Byte>> {
        // When no end time was recorded, the recording length is used, so times here are offsets
        // from recordingStart.
        val end = if (endTime == -1L) recordingEnd - recordingStart else endTime
        val startSecond = (startTime / SAMPLE_INTERVAL_NANOS).toInt()
        // The start slot rounds down and the end slot rounds up: an end of 25,000,000 ns gives
        // slot 3, while exactly 20,000,000 ns gives slot 2.
        val endSecond = (end / SAMPLE_INTERVAL_NANOS + if (end % SAMPLE_INTERVAL_NANOS > 0L) 1 else 0).toInt()

        val result = mutableListOf<Pair<Int, Byte>>()
        val runnableByte = ThreadStatus2.RUNNABLE.statusCode().toByte()

        // With no intervals, the whole lifetime becomes a single runnable run.
        if (pauseStarts.isEmpty()) {
            result.add(startSecond to runnableByte)
            return result
        }

        // The scan below only ever moves pauseIndex forward, so it depends on this call leaving
        // the arrays ordered by start.
        SampleSink.sort(pauseStarts.rawArray(), statusSeries.rawArray(), pauseDurations.rawArray(), 0, pauseStarts.size())

        var pauseIndex = 0
        var second = startSecond
        while (second <= endSecond) {
            val threshold = second.toLong() * SAMPLE_INTERVAL_NANOS

            // Skip intervals that ended before this slot begins.
            while (pauseIndex < pauseStarts.size() &&
                pauseStarts.get(pauseIndex) + pauseDurations.get(pauseIndex) < threshold
            ) pauseIndex++

            val status = if (pauseIndex < pauseStarts.size() && (
                    (pauseStarts.get(pauseIndex) < threshold &&
                        pauseStarts.get(pauseIndex) + pauseDurations.get(pauseIndex) >= threshold) ||
                        (pauseStarts.get(pauseIndex) >= threshold &&
                            pauseStarts.get(pauseIndex) < threshold + SAMPLE_INTERVAL_NANOS)
                    )
            ) {
                // A slot takes the interval's status when that interval spans the slot start or
                // begins inside the slot. For example, an interval starting at 15 ms and lasting 3
                // ms marks slot 1 (10–20 ms); by slot 2 it has ended and is skipped.
                statusSeries.get(pauseIndex)
            } else {
                // A slot touched by no interval counts as runnable.
                runnableByte
            }

            // Allows skipping ahead to the slot before the next status change.
            var nextSecond = 0
            val existing = result.lastOrNull()
            // Repeating the last status adds no point; instead the loop jumps ahead. For runnable,
            // it goes to the slot before the next interval's start slot (a start at 57 ms gives
            // slot 4); otherwise it goes to the slot before the current interval's end slot.
            if (existing != null && existing.second == status) {
                if (pauseIndex < pauseStarts.size()) {
                    nextSecond = if (status == runnableByte) {
                        (pauseStarts.get(pauseIndex) / SAMPLE_INTERVAL_NANOS).toInt() - 1
                    } else {
                        ((pauseStarts.get(pauseIndex) + pauseDurations.get(pauseIndex)) / SAMPLE_INTERVAL_NANOS).toInt() - 1
                    }
                }
            } else {
                // A non-runnable change is always recorded, because `||` binds looser than `&&`. A
                // return to runnable is skipped at endSecond and at the slot holding endTime.
                if (status != runnableByte || second != endSecond &&
                    (endTime == -1L || second != (endTime / SAMPLE_INTERVAL_NANOS).toInt())
                ) {
                    result.add(second to status)
                }
            }
            // nextSecond stays 0 unless a jump was computed, and maxOf makes the loop advance at
            // least one slot.
            second = maxOf(nextSecond, second + 1)
        }

        return result
    }
}
