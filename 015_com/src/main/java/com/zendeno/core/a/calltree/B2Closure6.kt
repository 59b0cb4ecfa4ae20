package com.zendeno.core.a.calltree

import com.zendeno.core.calltree.newIdentitySet
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.util.TreeVisitor

import java.util.IdentityHashMap

/**
 * For every node of [set], records its ancestors in [map] and subtracts its value (and its count if [subtractCount]
 * is set) from the ancestors up to and including the nearest ancestor that is in [set].
 */
class B2Closure6 internal constructor(
        private val set: MutableSet<in CallTree>,
        private val map: IdentityHashMap<CallTree, MutableSet<CallTree>>,
        private val subtractCount: Boolean) : TreeVisitor<CallTree>() {

    override fun preVisit(tree: CallTree): Boolean {
        if (set.contains(tree)) {
            // Each node of the set maps to an identity set of all its ancestors up to the root.
            val parents = newIdentitySet<CallTree>().apply {
                map.put(tree, this)
            }

            var isTopMost = true
            var parent = tree.parent

            while (parent != null) {
                parents.add(parent)
                // Subtraction stops after the first ancestor in the set, whose value already
                // includes this node's, so an amount is never removed twice from higher ancestors.
                if (isTopMost) {
                    parent.subtractValue(tree.value)
                    if (subtractCount) {
                        parent.subtractCount(tree.count)
                    }
                }

                if (set.contains(parent)) isTopMost = false

                parent = parent.parent
            }
        }

        return true
    }
}
