/*
 * Mirrors a visited call tree under copyRoot: preVisit creates and enters a matching child for
 * each node, and postVisit returns to its parent.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.util.NoOpVisitor

class CallTreeCopier internal constructor(private val root: CallTreeNode2, private val copyRoot: CallTreeNode2) : NoOpVisitor<CallTreeNode2>() {
    var current = copyRoot

    override fun preVisit(thisNode: CallTreeNode2): Boolean {
        // The root is not duplicated; its data is copied straight into copyRoot.
        if (thisNode !== root) {
            val child = thisNode.createCallTree(thisNode.getMethodId(), thisNode.lineNumber)
            current.add(child)
            current = child
        }

        current.copyFrom(thisNode)

        return true
    }

    override fun postVisit(tree: CallTreeNode2) {
        val parent = current.getParent()
        if (parent != null) current = parent
    }
}
