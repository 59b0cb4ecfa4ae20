/*
 * Defines a sized event whose kind code is always 10; every constructor argument is passed
 * unchanged to SizedEvent.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.model.CallTreeNode2 as CallTree

/**
 * Sized event with a fixed limit of 10.
 */
internal class BufferedEvent(payload: String, stack: CallTree?, startTime: Long, timestamp: Long, threadId: Long, size: Int) : SizedEvent(payload, stack, startTime, timestamp, threadId, size) {
  override fun getKind(): Int {
      return 10
    }
}
