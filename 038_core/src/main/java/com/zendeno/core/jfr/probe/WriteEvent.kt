package com.zendeno.core.jfr.probe

import com.zendeno.core.model.CallTreeNode2 as CallTree

/**
 * The write side of the I/O events; reads are [BufferedEvent] (kind 10).
 */
internal class WriteEvent(payload: String, stack: CallTree?, startTime: Long, timestamp: Long, threadId: Long, size: Int) : SizedEvent(payload, stack, startTime, timestamp, threadId, size) {
  /**
   * Kind 11 is custom type 1, "Write", of the I/O probes.
   */
  override fun getKind(): Int {
      return 11
    }
}
