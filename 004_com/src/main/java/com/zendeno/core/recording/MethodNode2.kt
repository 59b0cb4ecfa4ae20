package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2

/**
 * Call tree node that also carries a weight, taken from a record's class count.
 */
class MethodNode2 : CallTreeNode2 {
  private var weight = 0

  public constructor(methodId: Long, lineNumber: Short) : super(methodId, lineNumber)

  public fun getWeight(): Int {
    return weight
  }

  public fun setWeight(w: Int): Unit {
    weight = w
  }

  public fun createNode(methodId: Long, lineNumber: Short): MethodNode2 {
    return MethodNode2(methodId, lineNumber)
  }

  /**
   * Overridden so that children created through CallTreeNode2 are also MethodNode2, which the parent
   * cast in CurrentNodeTracker relies on.
   */
  public override fun createChild(methodId: Long, lineNumber: Short): CallTreeNode2 {
    return createNode(methodId, lineNumber)
  }

  public fun update(time: Long, sampleCount: Int, classCount: Int, stackTraceId: Int): Unit {
    setTime(time)
    setSampleCount(sampleCount)
    weight = classCount
    setStackTraceId(stackTraceId)
  }
}
