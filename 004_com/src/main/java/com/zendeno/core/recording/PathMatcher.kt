/*
 * Checks nodes of a call tree against the parameter's paths during a walk. Each visited node is
 * collapsed through the filter. A path is then compared key by key against the collapsed node and
 * its successive parents, requiring equal method ids and, except at the collapsed node itself,
 * equal line numbers. Nodes that match go into the matched set, and each node's result is pushed
 * on a flag stack that postVisit pops.
 */
package com.zendeno.core.recording

import com.zendeno.core.comm.request.params.HistogramParameter
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.buffers.FlagBuffer
import com.zendeno.core.util.NoOpVisitor

class PathMatcher(private val collapseFilter: SnapshotAnalyzer.CollapseCallersFilter, private val rootNode: MethodNode2,
                  private val parameter: HistogramParameter, private val matched: MutableSet<CallTreeNode2>) : NoOpVisitor() {
  private val state = FlagBuffer()

  public fun getState(): FlagBuffer {
    return state
  }

  public fun match(tree: CallTreeNode2): kotlin.Boolean {
    val collapsed = collapseFilter.collapseTree(tree)
    var matches: Boolean
    var isMatch = false
    // A node that collapses to the root never matches, and the walk up stops at the root, so the
    // root itself is never compared with a key.
    if (collapsed === rootNode) {
      matches = false
    }
    else {
      matches = false
      for (path in parameter.getPaths()) {
        var node: CallTreeNode2? = collapsed
        matches = true
        for (key in path) {
          if (node != null && node !== rootNode) {
            if (node.getMethodId() == key.getMethodId() && (node === collapsed || node!!.getLineNumber() == key.getLineNumber())) {
              isMatch = true
              node = if (node !== rootNode) node!!.getParent() else null
            }
            else {
              matches = false
            }
          }
          else {
            matches = false
          }
        }
      }
    }
    if (parameter.isExact() && !matches && !isMatch && state.isEmpty() && state.peek()) {
      matches = true
    }
    if (matches) {
      matched.add(tree)
    }
    // One flag is pushed per visited node, keeping the stack balanced with the pop in exitNode.
    state.setFlag(matches)
    return true
  }

  override fun preVisit(o: Any?): Boolean {
    val tree = o as CallTreeNode2?
    return match(tree!!)
  }

  public fun exitNode(tree: CallTreeNode2): Unit {
    state.pop()
  }

  override fun postVisit(o: Any?) {
    exitNode(o as CallTreeNode2)
  }
}
