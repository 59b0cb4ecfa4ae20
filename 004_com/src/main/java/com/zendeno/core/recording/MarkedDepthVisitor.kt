/*
 * During a tree walk it counts how many marked nodes enclose the current node. Every unmarked node
 * visited while that count is above zero is added to the marked set, so marking spreads to all
 * descendants of marked nodes. A flag stack records, for each open node, whether it raised the
 * count, so postVisit undoes exactly that step.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.buffers.FlagBuffer
import com.zendeno.core.util.NoOpVisitor

class MarkedDepthVisitor(private val marked: MutableSet<CallTreeNode2>) : NoOpVisitor() {
  private var depth = 0
  private val state = FlagBuffer()

  public fun getDepth(): Int {
    return depth
  }

  public fun setDepth(depth: Int): Unit {
    this.depth = depth
  }

  public fun getState(): FlagBuffer {
    return state
  }

  public fun enterNode(tree: CallTreeNode2): kotlin.Boolean {
    if (marked.contains(tree)) {
      state.setFlag(true)
      depth++
    }
    else {
      state.setFlag(false)
      if (depth > 0) {
        // Newly marked nodes push false, so they do not raise the depth again; the marked ancestor
        // already accounts for them.
        marked.add(tree)
      }
    }
    return true
  }

  override fun preVisit(o: Any?): Boolean {
    val tree = o as CallTreeNode2?
    return enterNode(tree!!)
  }

  public fun exitNode(tree: CallTreeNode2): Unit {
    if (state.pop()) {
      depth--
    }
  }

  override fun postVisit(o: Any?) {
    exitNode(o as CallTreeNode2)
  }
}
