package com.zendeno.core.snapshot

import com.zendeno.core.model.ExecutionSiteTree
import com.zendeno.core.model.ThreadDescriptor
import com.zendeno.core.request.ThreadStateFilter
import com.zendeno.core.storage.collections.PendingCounter
import com.zendeno.core.storage.io.RecordBuffer

/**
 * Writes the call trees of a thread and reads them back by thread state.
 */
class ThreadStateWriter(
  output: SnapshotOutput,
  val threadDesc: ThreadDescriptor,
  runningTree: ExecutionSiteTree,
  waitingTree: ExecutionSiteTree,
  blockedTree: ExecutionSiteTree,
  netioTree: ExecutionSiteTree
) {
  /**
   * Trees are written in construction order; an offset of -1 marks an empty tree.
   */
  private val runningOffset: Long = writeTree(output, runningTree)
  private val waitingOffset: Long = writeTree(output, waitingTree)
  private val blockedOffset: Long = writeTree(output, blockedTree)
  private val netIoOffset: Long = writeTree(output, netioTree)

  // Returns the position of the written tree, or -1 if the tree is empty.
  private fun writeTree(writer: SnapshotOutput, tree: ExecutionSiteTree): Long {
      if (tree.isEmpty()) return -1
      val offset = writer.position()
      tree.visit(DlClosure3(writer))
      return offset
  }

  /**
   * Any filter other than the four named ones merges the waiting, blocked and net I/O trees into
   * result, leaving out the running tree.
   */
  fun writeStatus(buffer: RecordBuffer, result: ExecutionSiteTree, threadStatus: ThreadStateFilter) {
  when (threadStatus) {
    ThreadStateFilter.RUNNING -> writeStatusChunk(buffer, result, runningOffset)
    ThreadStateFilter.SLEEPING -> writeStatusChunk(buffer, result, waitingOffset)
    ThreadStateFilter.BLOCKING -> writeStatusChunk(buffer, result, blockedOffset)
    ThreadStateFilter.NET_IO -> writeStatusChunk(buffer, result, netIoOffset)
    else -> {
      writeStatusChunk(buffer, result, waitingOffset)
      writeStatusChunk(buffer, result, blockedOffset)
      writeStatusChunk(buffer, result, netIoOffset)
    }
  }
}

  private fun writeStatusChunk(buffer: RecordBuffer, result: ExecutionSiteTree, offset: Long) {
  // A negative offset means nothing was written, so that tree is skipped.
  if (offset >= 0) {
    buffer.seek(offset)
    drainRecords(buffer, DlClosure(result))
  }
}

  // Reads the stored tree depth-first; the counter holds the number of children still to read per level.
  private fun drainRecords(buffer: RecordBuffer, recorder: StateRecordListener) {
  val counter = PendingCounter()
  fun readRecord(isFirst: Boolean) {
      val start = buffer.readLong()
      val stateType = buffer.readShort()
      val child = buffer.readLong()
      val total = buffer.readInt()
      val depth = buffer.readInt()
      recorder.onRecord(isFirst, start, stateType, child, total)
      counter.push(depth)
    }

  readRecord(true)
  // A zero on top means the node's children are done, so it is closed and the parent continues;
  // for example counts 2, 0, 0 read one root with two leaves.
  while (!counter.isEmpty()) {
    val remaining = counter.peek()
    if (remaining == 0) {
      counter.pop()
      recorder.onEnd()
    } else {
      counter.replaceTop(remaining - 1)
      readRecord(false)
    }
  }
}

  // Receives the nodes of a stored tree; onEnd closes the node whose children are all read.
  interface StateRecordListener {
    fun onRecord(isFirst: Boolean, start: Long, stateType: Short, child: Long, total: Int)

    fun onEnd()
  }
}
