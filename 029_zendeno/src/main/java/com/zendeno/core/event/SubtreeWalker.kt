/*
 * Folds a call tree into a shared root tree. walk runs SubtreeVisitor over the given node, and the
 * visitor keeps a cursor in the target tree. Entering a node finds or creates a matching child
 * under the cursor and adds the node's totals to it; leaving a node moves the cursor back to its
 * parent. The source tree is then emptied.
 */
package com.zendeno.core.event

import java.util.function.Consumer

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.util.TreeVisitor

// Merges each visited subtree into the root, then clears the visited node
class SubtreeWalker(private val root: CallTreeNode2) : Consumer<CallTreeNode2> {
    fun walk(threadNode: CallTreeNode2) {
        threadNode.visit(SubtreeVisitor(root, threadNode))
        // Clearing after the merge means walking the same node again adds nothing twice.
        threadNode.resetChildren()
        threadNode.resetValues()
    }

    override fun accept(t: CallTreeNode2) {
        walk(t)
    }

    class SubtreeVisitor(var current: CallTreeNode2, private val start: CallTreeNode2) : TreeVisitor() {
        fun enterNode(node: CallTreeNode2): Boolean {
            // The start node maps onto the root itself, so its totals go straight into the root.
            if (node !== start) {
                this.current = current.findOrCreateLike(node, CallTreeNode2.FACTORY)
            }

            this.current.addTotals(node)
            return true
        }

        fun exitNode(node: CallTreeNode2) {
            // The cursor moves up only for non-start nodes, matching enterNode; a null parent
            // leaves the cursor where it is.
            if (node !== start) {
                val parent = this.current.parent
                if (parent != null) {
                    current = parent
                }
            }
        }

        override fun preVisit(o: Any?): Boolean {
            return enterNode(o as CallTreeNode2)
        }

        override fun postVisit(o: Any?) {
            exitNode(o as CallTreeNode2)
        }
    }
}
