/*
 * Writes each of a thread's four state trees to a counting stream when it is built, and keeps only
 * the stream offset where each tree starts. replayState later reads one or more of those trees
 * from a buffer and merges them into a tree the caller supplies. Each node is stored in pre-order
 * as key, line, value, call count and child count. The reader rebuilds the shape from the child
 * counts alone.
 */
package com.zendeno.core.recording

import com.zendeno.core.comm.message.ThreadState
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.PayloadTreeNode
import com.zendeno.core.heap2.ThreadRecord
import it.unimi.dsi.fastutil.bytes.ByteArrayList
import it.unimi.dsi.fastutil.ints.IntArrayList
import com.zendeno.core.model.ThreadRecord as ThreadInfo
import com.zendeno.core.backref.path.IntStack
import com.zendeno.core.comm.message.ThreadState as RunState
import com.zendeno.core.storage.buffer.AbstractBuffer
import com.zendeno.core.util.TreeVisitor

class ThreadSnapshot(
  out: CountingDataOutputStream,
  val threadInfo: ThreadInfo,
  runningTime: PayloadTreeNode,
  sleepingTime: PayloadTreeNode,
  blockingTime: PayloadTreeNode,
  netIoTime: PayloadTreeNode
) {
  private val runningTime: Long
  private val sleepingTime: Long
  private val blockingTime: Long
  private val netIoTime: Long

  init {
    // The trees are written one after another, so each tree's nodes form one contiguous block.
    this.runningTime = recordOffset(out, runningTime)
    this.sleepingTime = recordOffset(out, sleepingTime)
    this.blockingTime = recordOffset(out, blockingTime)
    this.netIoTime = recordOffset(out, netIoTime)
  }

  private fun recordOffset(out: CountingDataOutputStream, node: PayloadTreeNode): Long {
    // An empty tree is stored as -1, which replayPhase treats as nothing to read.
    if (node.isEmptyNode) {
      return -1L
    }
    // The offset is taken before writing, so it points at the root record.
    val offset = out.count
    node.visit(object : TreeVisitor() {
      override fun preVisit(o: Any): Boolean {
        val n = o as CallTreeNode2
        out.writeLong(n.key)
        out.writeShort(n.lineNumber.toInt())
        out.writeLong(n.value)
        out.writeInt(n.callCount)
        out.writeInt(n.childCount)
        return true
      }
    })
    return offset
  }

  /**
   * The thread as the session's thread list describes it: made once from the thread info, so
   * every call returns the same record.
   */
  private val heapRecord: ThreadRecord by lazy {
    // Missing states or times become empty lists.
    ThreadRecord(
      threadInfo.threadId, threadInfo.threadName, threadInfo.groupName, threadInfo.parentName,
      threadInfo.threadStartTime, threadInfo.threadEndTime, threadInfo.threadCPUTime,
      ByteArrayList.wrap(threadInfo.states ?: ByteArray(0)), IntArrayList.wrap(threadInfo.stateTimes ?: IntArray(0)),
      threadInfo.isVirtual, false
    )
  }

  fun record(): ThreadRecord = heapRecord

  fun replayState(`in`: AbstractBuffer, root: PayloadTreeNode, runstate: ThreadState) {
    if (runstate === RunState.RUNNING) {
      replayPhase(`in`, root, runningTime)
    } else if (runstate === RunState.SLEEPING) {
      replayPhase(`in`, root, sleepingTime)
    } else if (runstate === RunState.BLOCKING) {
      replayPhase(`in`, root, blockingTime)
    } else if (runstate === RunState.NET_IO) {
      replayPhase(`in`, root, netIoTime)
    } else {
      replayPhase(`in`, root, sleepingTime)
      replayPhase(`in`, root, blockingTime)
      replayPhase(`in`, root, netIoTime)
    }
  }

  private fun replayPhase(`in`: AbstractBuffer, root: PayloadTreeNode, offset: Long) {
    if (offset >= 0) {
      `in`.setPosition(offset)
      replayTree(`in`, object : Listener {
        // One location object is reset before each child lookup.
        val location: FrameLocation = FrameLocation(0, 0)
        var current: PayloadTreeNode = root

        override fun onNode(isRoot: Boolean, key: Long, lineNumber: Short, value: Long, countValue: Int) {
          // The root record's value and count go into the target root itself.
          if (!isRoot) {
            location.setLocation(key, lineNumber)
            current = current.getOrCreatePayloadChild(location, CallTreeNode2.FACTORY)
          }
          current.addValueAndCount(value, countValue)
        }

        override fun onEnd() {
          // Moves the cursor up after a node's children are done, falling back to the target root
          // when there is no parent.
          current = current.payloadTreeParent ?: root
        }
      })
    }
  }

  /**
   * The stack holds each open node's remaining child count. For a root with two leaf children, 2
   * is pushed, then each leaf is read and its 0 popped, and the root's popped count ends the loop.
   */
  private fun replayTree(`in`: AbstractBuffer, listener: Listener) {
    val stack = IntStack()
    readNode(`in`, listener, stack, true)
    while (!stack.isEmpty()) {
      val remaining = stack.peek()
      if (remaining == 0) {
        stack.pop()
        listener.onEnd()
      } else {
        stack.replaceTop(remaining - 1)
        readNode(`in`, listener, stack, false)
      }
    }
  }

  private fun readNode(`in`: AbstractBuffer, listener: Listener, stack: IntStack, isRoot: Boolean) {
    // Fields are read in the order recordOffset writes them.
    val key = `in`.readLong()
    val line = `in`.readShort()
    val value = `in`.readLong()
    val count = `in`.readInt()
    val children = `in`.readInt()
    listener.onNode(isRoot, key, line, value, count)
    stack.push(children)
  }

  interface Listener {
    fun onNode(isRoot: Boolean, key: Long, lineNumber: Short, value: Long, countValue: Int)
    fun onEnd()
  }
}
