package com.zendeno.core.calltree.async

import com.zendeno.core.tree.newIdentitySet
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.util.NoOpVisitor

/**
 * Records the ancestors of every target node and adds the target's value (and optionally its count)
 * to its ancestors up to and including the nearest enclosing target.
 */
class AncestorMarker(private val targets: Set<CallTreeNode2>, private val ancestorSets: MutableMap<CallTreeNode2, MutableSet<CallTreeNode2>>, private val withCount: Boolean) : NoOpVisitor<CallTreeNode2>() {
    /**
     * Always returns true, so the whole tree is traversed.
     */
    override fun preVisit(tree: CallTreeNode2): Boolean {
        return markAncestors(tree)
    }

    private fun markAncestors(tree: CallTreeNode2): Boolean {
        if (tree in targets) {
            val ancestors = newIdentitySet<CallTreeNode2>()
            ancestorSets[tree] = ancestors
            // Every ancestor is recorded, but value and count are only added up to and including
            // the first enclosing target. Targets further up do not receive the amount a second
            // time.
            var node = tree.parent
            var isInnermost = true
            while (node != null) {
                ancestors.add(node)
                if (isInnermost) {
                    node.addValue(tree.value)
                    if (withCount) {
                        node.addCount(tree.count)
                    }
                }
                if (node in targets) {
                    isInnermost = false
                }
                node = node.parent
            }
        }
        return true
    }
}
