/*
 * A finished, read-only call-tree record built around one CallTreeNode2. It reports a fixed total
 * time and sample count, is never ongoing, has flags 0 and no owner stack, and takes its stack
 * from the node through StackFrames. It reports itself as not serializable, and any write throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.recording

import com.zendeno.core.events.AbstractCallTree
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.events.MonitorState
import com.zendeno.core.events.RecordFilter
import com.zendeno.core.io.StackFrames
import java.io.DataOutput

class FrozenCallTree : AbstractCallTree {
  private val totalTime: Long
  private val sampleCount: Long
  private val node: CallTreeNode2

  public constructor(monitorState: MonitorState, value: Long, totalTime: Long, value1: Long,
                     sampleCount: Long, value2: Long, value3: Long, node: CallTreeNode2) : super(monitorState,
    value, value1, value2, value3) {
    this.totalTime = totalTime
    this.sampleCount = sampleCount
    this.node = node
  }

  public override fun isSerializable(): kotlin.Boolean {
    return false
  }

  public fun writeData(dataOut: DataOutput): Nothing {
    throw UnsupportedOperationException()
  }

  /**
   * Delegates to writeData and therefore always throws, so callers need to check isSerializable
   * before writing.
   */
  public override fun writeTo(output: DataOutput): Unit {
    writeData(output)
  }

  public override fun getOwnerStack(monitorCallTreeInfo: RecordFilter): List<FrameLocation> {
    return emptyList()
  }

  public override fun getStack(monitorCallTreeInfo: RecordFilter): List<FrameLocation> {
    return StackFrames.toFrames(node)
  }

  /**
   * The sample count never changes, so the timestamp has no effect on the result.
   */
  public override fun getSampleCountAt(timestamp: Long): Long {
    return sampleCount
  }

  public override fun getSampleCount(): Long {
    return sampleCount
  }

  public override fun isOngoing(): kotlin.Boolean {
    return false
  }

  public override fun getTotalTime(): Long {
    return totalTime
  }

  public override fun getFlags(): Int {
    return 0
  }
}
