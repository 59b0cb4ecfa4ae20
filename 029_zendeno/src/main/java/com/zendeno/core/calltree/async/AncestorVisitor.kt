/*
 * For each visited node in the given set, stores every ancestor of that node in a fresh identity
 * set under the node in parents. It also takes the node's value, and its call count when subtract
 * is set, off its ancestors.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.PayloadTreeNode
import com.zendeno.core.tree.newIdentitySet
import com.zendeno.core.util.TreeVisitor
import java.util.IdentityHashMap

class AncestorVisitor internal constructor(
    private val nodes: Set<PayloadTreeNode>,
    private val parents: IdentityHashMap<CallTreeNode2, Set<CallTreeNode2>>,
    private val subtract: Boolean
) : TreeVisitor() {

    fun markAncestors(node: CallTreeNode2): Boolean {
        if (node in nodes) {
            val ancestors = newIdentitySet<CallTreeNode2>()
            parents[node] = ancestors
            var ancestor: CallTreeNode2? = node.getParent()
            // Values are only taken off the ancestors up to the next node of the set.
            var propagate = 1
            while (ancestor != null) {
                ancestors.add(ancestor)
                // Subtraction stops after the nearest ancestor that is itself in the set, and that
                // ancestor still gets it: for root→A→B→C with B and C in the set, C's value comes
                // off B only.
                if (propagate != 0) {
                    ancestor.subtractValue(node.getValue())
                    if (subtract) {
                        ancestor.subtractCount(node.getCallCount())
                    }
                }
                if (ancestor in nodes) {
                    propagate = 0
                }
                ancestor = ancestor.getParent()
            }
        }
        // Always true, so the traversal goes on into every child.
        return true
    }

    override fun preVisit(o: Any?): Boolean {
        return markAncestors(o as CallTreeNode2)
    }
}
