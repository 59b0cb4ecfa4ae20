/*
 * Visitor that copies a call subtree under a start node. It descends with the visit and climbs
 * back up as each node is left.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.util.TreeVisitor

/**
 * Copies the visited tree below [current], adding the totals of every visited node.
 */
class PathVisitor internal constructor(start: CallTreeNode2?, private val root: CallTreeNode2) : TreeVisitor() {
  var current: CallTreeNode2 = start!!

  override fun preVisit(o: Any?): Boolean {
    return visitNode(o as CallTreeNode2)
  }

  override fun postVisit(o: Any?) {
    leaveNode(o as CallTreeNode2)
  }

  fun visitNode(node: CallTreeNode2): Boolean {
    // The root gets no copy; its totals go onto the start node itself.
    if (node !== root) {
      val g: CallTreeNode2 = node.create(node.getMethodId(), node.getLineNumber())
      current.addChild(g)
      current = g
    }
    current.addTotals(node)
    return true
  }

  fun leaveNode(node: CallTreeNode2) {
    // Moving back to the parent makes the next sibling attach under the correct copy.
    current.getParent()?.let {
      current = it
    }
  }
}
