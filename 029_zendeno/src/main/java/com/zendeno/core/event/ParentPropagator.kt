/*
 * On postVisit, adds each call-tree node's totals into its parent; a node without a parent adds
 * nothing.
 */
package com.zendeno.core.event

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.util.TreeVisitor

class ParentPropagator : TreeVisitor() {
    fun propagateToParent(node: CallTreeNode2) {
        node.parent?.addTotals(node)
    }

    override fun postVisit(o: Any?) {
        propagateToParent(o as CallTreeNode2)
    }
}
