package com.zendeno.core.jfr2

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.util.TreeVisitor

/**
 * TreeVisitor that is used to copy an existing call tree.
 */
class CallTreeCopier(copyRoot: CallTree, private val sourceRoot: CallTree) : TreeVisitor() {
    /** The node on the copy tree that is being populated in the current step. */
    var current: CallTree

    init {
        current = copyRoot
    }

    public override fun preVisit(t: Any): Boolean {
        return visitNode(t as CallTree)
    }

    fun visitNode(tree: CallTree): Boolean {
        // The source root maps onto copyRoot itself, so only descendants get new nodes.
        if (tree !== sourceRoot) {
            val copy = tree.createNode(tree.time, tree.lineNumber)
            current.appendChild(copy)
            // Descending: later children are added under this copy until leaveNode moves back up.
            current = copy
        }

        // Copy data from existing node to the one in the copy tree.
        current.copyCounts(tree)
        return true
    }

    public override fun postVisit(t: Any) {
        leaveNode(t as CallTree)
    }

    fun leaveNode(tree: CallTree) {
        // Pops back to the parent copy; at copyRoot with no parent, current stays put.
        val parent = current.parent
        if (parent != null) {
            current = parent
        }
    }
}
