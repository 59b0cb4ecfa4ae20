package com.zendeno.core.jfr.probe

import com.zendeno.core.model.CallTreeNode2 as CallTree

/**
 * Base class for events that carry a size.
 */
internal abstract class SizedEvent(payload: String, stack: CallTree?, startTime: Long, timestamp: Long, threadId: Long, private val size: Int) : JfrEvent(payload, stack, startTime, timestamp, threadId) {
  /**
   * Returns the size given at construction, unchanged.
   */
  override fun getSize(): Int {
    return size
  }
}
