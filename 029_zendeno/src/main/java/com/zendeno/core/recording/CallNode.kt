/*
 * Tree node for recorded calls that keeps a call-stack node in the inherited extra slot, and
 * creates children of its own class.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.PayloadTreeNode

class CallNode(methodId: Long, lineNumber: Short) : PayloadTreeNode(methodId, lineNumber) {
  override fun create(methodId: Long, lineNumber: Short): CallNode {
    return CallNode(methodId, lineNumber)
  }

  var stack: CallTreeNode2?
    get() = extra as CallTreeNode2?
    set(value) {
      extra = value
    }
}
