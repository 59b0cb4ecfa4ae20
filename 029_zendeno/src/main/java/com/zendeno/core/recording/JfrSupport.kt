/*
 * JFR helpers that aggregate item collections, decide which threads to profile, and roll call-tree
 * totals up to the root. propagateToParents expects a tree whose nodes hold only their own values.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.util.TreeVisitor
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.item.IAggregator
import org.openjdk.jmc.common.item.IItemCollection

object JfrSupport {
  const val VOID_DESCRIPTOR = "()V"
  /**
   * Map size comes from the system property zendeno.jfrDescriptorMapSize, default 100000; a
   * non-numeric value throws NumberFormatException when this object first loads.
   */
  val descriptorMapSize: Int = System.getProperty("zendeno.jfrDescriptorMapSize", "100000").toInt()

  fun <V> aggregate(collection: IItemCollection, aggregator: IAggregator<V, *>): V {
    return AggregateKt.aggregate(collection, aggregator)
  }

  fun isProfilableThread(thread: IMCThread?): Boolean {
    return isUserThread(thread)
  }

  private fun isUserThread(thread: IMCThread?): Boolean {
    if (thread == null || thread.threadName == null) {
      return false
    }
    // Threads outside the top-level group named "system" are always profilable. Inside that group,
    // a thread is profilable only if its name lacks "CompilerThread".
    if (!isSystemThreadGroup(thread)) {
      return true
    }
    return !thread.threadName.contains("CompilerThread")
  }

  private fun isSystemThreadGroup(thread: IMCThread): Boolean {
    return thread.threadGroup != null && thread.threadGroup.parent == null && "system" == thread.threadGroup
      .name
  }

  /**
   * postVisit runs after a node's children, so each child already holds its subtree total when
   * that total is added to its parent. Example: root 1, child 3, grandchild 2 gives child 5 and
   * root 6. A second call adds the totals again.
   */
  fun propagateToParents(root: CallTreeNode2) {
    root.visit(object : TreeVisitor() {
          override fun postVisit(o: Any?) {
            addToParent(o as CallTreeNode2)
          }

          fun addToParent(node: CallTreeNode2) {
            val parent: CallTreeNode2? = node.getParent()
            if (parent != null) {
              parent.addValueAndCount(node.getValue(), node.getCallCount())
            }
          }
        })
  }
}
