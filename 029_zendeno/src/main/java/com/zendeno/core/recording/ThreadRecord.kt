package com.zendeno.core.recording

import com.zendeno.core.heap2.ThreadStatus2
import org.openjdk.jmc.common.IMCStackTrace
import org.openjdk.jmc.common.IMCThread
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong

open class ThreadRecord(val thread: IMCThread, collector: AllThreadsCollector?) {
  /**
   * Threads without an id get synthetic ids from -2 downward, so they never clash with real
   * non-negative ids.
   */
  val threadId: Long = thread.threadId ?: nextId.getAndDecrement()

  val runnableTime: CallNode
  val waitingTime: CallNode
  val blockedTime: CallNode
  val netIoTime: CallNode
  val stackTimes: IdentityHashMap<IMCStackTrace, CallNode>

  init {
    // With a collector, all four state trees and the stack map are shared with it instead of being
    // owned by this record.
    if (collector != null) {
      runnableTime = collector.runnableTime
      waitingTime = collector.waitingTime
      blockedTime = collector.blockedTime
      netIoTime = collector.netIoTime
      stackTimes = collector.stackTimes
    } else {
      runnableTime = CallNode(0L, 0)
      waitingTime = CallNode(0L, 0)
      blockedTime = CallNode(0L, 0)
      netIoTime = CallNode(0L, 0)
      stackTimes = IdentityHashMap<IMCStackTrace, CallNode>()
    }
  }

  fun timeFor(status: ThreadStatus2): CallNode {
    return when (status) {
      ThreadStatus2.RUNNABLE -> runnableTime
      ThreadStatus2.WAITING -> waitingTime
      ThreadStatus2.BLOCKED -> blockedTime
      ThreadStatus2.NET_IO -> netIoTime
      else -> throw IllegalArgumentException()
    }
  }

  open fun recordSample(status: ThreadStatus2, sampleTime: Long, duration: Long) {}

  /**
   * The sampled stacks of this thread: its state trees and the stack cache.
   */
  fun callStack(): ThreadRecord = this

  /**
   * Forgets the cached stack nodes, so the next sample resolves its stack again.
   */
  fun closeOpenFrames() {
    stackTimes.clear()
  }

  /**
   * Drops the stacks sampled so far, so a new sampling phase starts from empty state trees.
   */
  fun flush() {
    for (tree in arrayOf(runnableTime, waitingTime, blockedTime, netIoTime)) {
      tree.clearChildren()
      tree.resetValues()
    }
  }

  companion object {
    private val nextId = AtomicLong(-2L)
  }
}
