package com.zendeno.core.jfr2

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ThreadRecord as ThreadInfo
import com.zendeno.core.model.ThreadState
import com.zendeno.core.model.ThreadStatus2
import it.unimi.dsi.fastutil.bytes.ByteArrayList
import it.unimi.dsi.fastutil.ints.IntArrayList
import org.openjdk.jmc.common.IMCThread

/**
 * What the loader collects for one thread of the recording: the CPU call tree built from the
 * execution samples, one call tree per waiting state (monitor wait, blocked, socket and file I/O),
 * the thread's lifetime and the intervals it spent in those states. Times are nanoseconds
 * relative to the recording start.
 */
class ThreadData(val thread: IMCThread, val id: Long) {

    var startTime = 0L

    /**
     * Long.MAX_VALUE until a thread end event is seen, so a thread that is still running at the
     * end of the recording never ends before it starts.
     */
    var endTime = Long.MAX_VALUE

    val cpuTree = CallTree(0L, 0)

    private val stateTrees = HashMap<ThreadState, CallTree>()

    /**
     * The intervals in the order they were added, each as state, start time and duration.
     */
    val stateIntervals = ArrayList<Triple<ThreadState, Long, Long>>()

    fun threadId(): Long = id

    /**
     * The runnable state shares the CPU tree; every other state gets its own tree on first use.
     */
    fun getStateTree(state: ThreadState): CallTree =
        if (state == ThreadState.RUNNABLE) cpuTree else stateTrees.getOrPut(state) { CallTree(0L, 0) }

    fun addStateInterval(state: ThreadState, time: Long, duration: Long) {
        stateIntervals.add(Triple(state, time, duration))
    }

    /**
     * Writes the thread's call trees to out and returns its thread table entry. The thread
     * description gets the state changes in 10 ms slots of relative time; a thread without an end
     * event gets end time -1, and its states are cut at the recording end. recordingStart and
     * recordingEnd are the epoch nanoseconds of the recording.
     */
    fun write(out: CountingDataOutput, recordingStart: Long, recordingEnd: Long): ThreadData2 {
        val end = if (endTime == Long.MAX_VALUE) recordingEnd - recordingStart else endTime
        val states = ByteArrayList()
        val slots = IntArrayList()
        fun addState(time: Long, status: ThreadStatus2) {
            val slot = (minOf(time, end) / STATE_SLOT_NANOS).toInt()
            val id = status.id.toByte()
            val last = states.size - 1
            if (last >= 0 && slots.getInt(last) == slot) {
                states.set(last, id)
            } else if (last < 0 || states.getByte(last) != id) {
                states.add(id)
                slots.add(slot)
            }
        }
        addState(startTime, ThreadStatus2.RUNNABLE)
        for ((state, time, duration) in stateIntervals.sortedBy { it.second }) {
            addState(time, ThreadStatus2.valueOf(state.name))
            addState(time + duration, ThreadStatus2.RUNNABLE)
        }
        val group = thread.threadGroup
        val threadInfo = ThreadInfo(
            id, thread.threadName, group?.name ?: "", group?.parent?.name ?: "",
            startTime / 1000, if (endTime == Long.MAX_VALUE) -1L else endTime / 1000, 0L,
            states.toByteArray(), slots.toIntArray(), false
        )
        return ThreadData2(
            out, threadInfo, cpuTree,
            getStateTree(ThreadState.WAITING), getStateTree(ThreadState.BLOCKED), getStateTree(ThreadState.NET_IO)
        )
    }

    private companion object {
        // Width of one thread state slot in nanoseconds, the 10 ms unit of the timeline
        const val STATE_SLOT_NANOS = 10_000_000L
    }
}
