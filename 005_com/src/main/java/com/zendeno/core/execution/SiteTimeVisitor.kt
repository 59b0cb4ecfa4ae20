package com.zendeno.core.execution

import com.zendeno.core.model.CallTreeNode
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.tree.newIdentitySet
import com.zendeno.core.util.TreeVisitor
import java.util.IdentityHashMap

/**
 * Records the ancestors of each target node and subtracts the target's value (and optionally its hit count)
 * from its ancestors up to and including the next enclosing target.
 */
class SiteTimeVisitor internal constructor(
    private val targets: Set<CallTreeNode>,
    private val parentSets: IdentityHashMap<CallTreeNode2, Set<CallTreeNode2>>,
    private val adjustHits: Boolean
) : TreeVisitor() {

    override fun preVisit(o: Any?): Boolean {
        val node = o as CallTreeNode2
        if (node in targets) {
            // This is an identity set, so equal but distinct nodes stay apart. It records every
            // ancestor up to the root.
            val parentSet = newIdentitySet<CallTreeNode2>()
            parentSets[node] = parentSet
            var parent = node.parent
            var needSubtract = true
            while (parent != null) {
                parentSet.add(parent)
                if (needSubtract) {
                    parent.subtractValue(node.value)
                    if (adjustHits) parent.subtractCount(node.hitCount)
                }
                // Subtraction stops after the first enclosing target. For root, A (target), B, C
                // (target, value 10), B and A each lose 10, but the root does not.
                if (parent in targets) needSubtract = false
                parent = parent.parent
            }
        }
        return true
    }
}
