package com.zendeno.core.jfr2

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ThreadState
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
}
