/*
 * Holds one thread's recorded states and four per-state execution site trees, and turns them into
 * a thread record. recordState appends to three parallel lists of start, state code and duration.
 * treeFor hands out the tree to fill for a given state. buildThreadRecord, called once recording
 * is done, compresses the state lists into slot segments and passes all four trees to a
 * ThreadStateWriter.
 */
package com.zendeno.core.snapshot

import com.zendeno.agent.util.collections.primitive.StateList
import com.zendeno.core.model.ExecutionSiteTree
import com.zendeno.core.model.StateType
import com.zendeno.core.model.ThreadDescriptor
import com.zendeno.core.snapshot.buffer.SegmentBuffer
import com.zendeno.core.util.collections.primitive.ExceptionCounter
import org.openjdk.jmc.common.IMCThread

/**
 * Collects the recorded states and call trees of one thread.
 */
class ThreadSampler(
  val imcThread: IMCThread,
  val threadId: Long
) {
  /**
   * startTimes, durations and states are parallel lists: index i of each describes the same
   * recorded interval, ordered as they were added.
   */
  var startTimes: ExceptionCounter = ExceptionCounter()
  var durations: ExceptionCounter = ExceptionCounter()
  var states: StateList = StateList()
  var startTime: Long = 0
  // -1 while the end of the thread is unknown
  var endTime: Long = -1
  val runningTree: ExecutionSiteTree = ExecutionSiteTree(0, 0)
  val waitingTree: ExecutionSiteTree = ExecutionSiteTree(0, 0)
  val blockedTree: ExecutionSiteTree = ExecutionSiteTree(0, 0)
  val netIoTree: ExecutionSiteTree = ExecutionSiteTree(0, 0)

  fun buildThreadRecord(output: SnapshotOutput, snapshotStart: Long, snapshotEnd: Long): ThreadStateWriter {
  val group = imcThread.threadGroup
  // Each segment's starting slot and state code are split into two parallel arrays for the
  // descriptor.
  val segments = computeStateSegments(snapshotStart, snapshotEnd)
  val indexes = IntArray(segments.size)
  val stateTypes = ByteArray(segments.size)
  segments.forEachIndexed { index, pair ->
    indexes[index] = pair.first
    stateTypes[index] = pair.second
  }
  // Times are divided by 1000, an unknown end stays -1, and a missing thread group is named
  // <unknown>.
  val con = ThreadDescriptor(
    threadId,
    imcThread.threadName,
    if (group == null) "<unknown>" else group.name,
    "",
    startTime / 1000,
    if (endTime == -1L) -1 else endTime / 1000,
    0L,
    stateTypes,
    indexes,
    0L
  )
  val jvmThreadId = imcThread.threadId
  // The JVM thread id is set only when the recording carries one.
  if (jvmThreadId != null) con.setThreadId(jvmThreadId)
  return ThreadStateWriter(output, con, runningTree, waitingTree, blockedTree, netIoTree)
}

  // Splits the thread's lifetime into fixed slots and lists the slots where the state changes.
  private fun computeStateSegments(snapshotStart: Long, snapshotEnd: Long): List<Pair<Int, Byte>> {
  // With no known end, the length from snapshot start to snapshot end is used as the end time.
  val threadEnd = if (endTime == -1L) snapshotEnd - snapshotStart else endTime
  // The start rounds down to a slot and the end rounds up. For example, startTime 25000000 and
  // threadEnd 61000000 give slots 2 through 7.
  val offset = (startTime / 10000000).toInt()
  val end = (threadEnd / 10000000 + (if (threadEnd % 10000000 > 0) 1 else 0)).toInt()
  val list = ArrayList<Pair<Int, Byte>>()

  val runnableState = StateType.RUNNABLE.code.toByte()

  // With no recorded states, the thread is reported as runnable from its first slot.
  if (startTimes.isEmpty()) {
    list.add(Pair(offset, runnableState))
  } else {
    SegmentBuffer.fill(startTimes.rawValues(), states.rawValues(), durations.rawValues(), 0, startTimes.size())

    var jBefore = 0
    var i = offset
    while (i <= end) {
      // An interval that spans the slot start decides the slot's state. Failing that, an interval
      // that starts inside the slot decides it, and a slot with neither is runnable.
      val state: Byte
      val start = (i * 10000000L)
      // jBefore never moves back; it skips intervals that end before the slot start.
      while (jBefore < startTimes.size() && (startTimes.valueAt(jBefore) + durations.valueAt(jBefore)) < start) jBefore++
      if (jBefore < startTimes.size() && startTimes.valueAt(jBefore) < start && (startTimes.valueAt(jBefore) + durations.valueAt(jBefore)) >= start) {
        state = states.stateAt(jBefore)
      } else {
        if (jBefore < startTimes.size() && startTimes.valueAt(jBefore) >= start && startTimes.valueAt(jBefore) < start + 10000000) {
          state = states.stateAt(jBefore)
        } else {
          state = runnableState
        }
      }
      var k = 0
      // A repeated state adds nothing, and k lets the scan jump ahead. For runnable it jumps to
      // just before the next interval's start slot, so a start of 53000000 gives k = 4. Otherwise
      // it jumps to just before the slot where the current interval ends.
      if (list.lastOrNull()?.second == state) {
        if (jBefore < startTimes.size()) {
          if (state == runnableState) k = (startTimes.valueAt(jBefore) / 10000000).toInt() - 1
          else k = ((startTimes.valueAt(jBefore) + durations.valueAt(jBefore)) / 10000000).toInt() - 1
        }
      } else if (state != runnableState || (i != end && (endTime == -1L || i != (endTime / 10000000).toInt()))) {
        // A change to runnable is not listed on the last slot, nor on the thread's known end slot.
        list.add(Pair(i, state))
      }
      // Math.max keeps i advancing by at least one when k lies behind it.
      i = Math.max(k, i + 1)
    }
  }
  return list
}

  fun recordState(type: StateType, start: Long, duration: Long) {
    // Negative starts are dropped from all three lists together, so they stay the same length.
    if (start > -1) {
      startTimes.add(start)
      states.add(type.code.toByte())
      durations.add(duration)
    }
  }

  fun treeFor(statusType: StateType): ExecutionSiteTree {
  // Any state other than these four throws IllegalArgumentException.
  return when (statusType) {
    StateType.RUNNABLE -> runningTree
    StateType.WAITING -> waitingTree
    StateType.BLOCKED -> blockedTree
    StateType.NET_IO -> netIoTree
    else -> throw IllegalArgumentException()
  }
}
}
