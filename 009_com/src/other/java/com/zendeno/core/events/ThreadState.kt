/*
 * Holds per-thread counters for four thread states and a map from stack traces to call tree nodes.
 * These are taken from a snapshot when one is given, and otherwise start empty. stateFor picks the
 * counter for a status. recordState does nothing here and is open for subclasses.
 */
package com.zendeno.core.events

import com.zendeno.core.heap.CallTreeNode
import com.zendeno.core.heap.StateCounter
import com.zendeno.core.model.ThreadStatus2
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread

open class ThreadState(val thread: IMCThread, snapshot: ThreadStateSnapshot?) {
    companion object {
        // Threads without an id get negative ids, counting down from -2
        private val fallbackIdCounter = AtomicLong(-2)
    }

    /**
     * The fallback id is taken at construction, so two objects built for the same id-less thread
     * get different ids.
     */
    val threadId = thread.threadId ?: fallbackIdCounter.getAndDecrement()
    val runnableState: StateCounter
    val waitingState: StateCounter
    val blockedState: StateCounter
    val netIoState: StateCounter
    /**
     * Keys are compared by identity, so equal but distinct stack trace objects get separate
     * entries.
     */
    val stackTraces: IdentityHashMap<IMCStackTrace, CallTreeNode>

    init {
        if (snapshot != null) {
            runnableState = snapshot.runnable()
            waitingState = snapshot.waiting()
            blockedState = snapshot.blocked()
            netIoState = snapshot.netIo()
            stackTraces = snapshot.stackTraces()
        } else {
            runnableState = StateCounter(0, 0)
            waitingState = StateCounter(0, 0)
            blockedState = StateCounter(0, 0)
            netIoState = StateCounter(0, 0)
            stackTraces = IdentityHashMap<IMCStackTrace, CallTreeNode>()
        }
    }

    fun stateFor(state: ThreadStatus2): StateCounter {
        return when (state) {
            ThreadStatus2.RUNNABLE -> runnableState
            ThreadStatus2.WAITING -> waitingState
            ThreadStatus2.BLOCKED -> blockedState
            ThreadStatus2.NET_IO -> netIoState
            else -> throw IllegalArgumentException()
        }
    }

    open fun recordState(state: ThreadStatus2, startTime: Long, endTime: Long) {
    }
}
