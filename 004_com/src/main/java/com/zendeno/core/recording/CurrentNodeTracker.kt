/*
 * Rebuilds a tree of MethodNode2 from records. An unknown frame becomes a new child of the current
 * node and the new current node. Every record then updates whichever node is current. onEnd climbs
 * to the parent, or returns to root when the current node has none.
 */
package com.zendeno.core.recording

class CurrentNodeTracker(private val root: MethodNode2) : SnapshotAnalyzer.RecordListener {
  private var current = root

  public fun getCurrent(): MethodNode2 {
    return current
  }

  public fun setCurrent(node: MethodNode2): Unit {
    current = node
  }

  public override fun onRecord(isKnown: kotlin.Boolean, methodId: Long, lineNumber: Short, time: Long,
                               sampleCount: Int, classCount: Int, stackTraceId: Int): Unit {
    if (!isKnown) {
      val node = MethodNode2(methodId, lineNumber)
      current.addChild(node)
      current = node
    }
    current.update(time, sampleCount, classCount, stackTraceId)
  }

  public override fun onEnd(): Unit {
    val parent = current.getParent()
    if (parent == null) {
      current = root
    }
    else {
      current = parent as MethodNode2
    }
  }
}
