package com.zendeno.core.recording

import com.zendeno.core.events.CallTree
import com.zendeno.core.util.NoOpVisitor

/**
 * Copies a tree under copyRoot; root itself is copied into copyRoot rather than getting a new
 * child.
 */
class CallTreeCopier internal constructor(private val root: CallTree, private val copyRoot: CallTree) : NoOpVisitor<CallTree>() {
    var current = copyRoot

    override fun preVisit(thisNode: CallTree): Boolean {
        if (thisNode !== root) {
            val child = thisNode.createCallTree(thisNode.getMethodId(), thisNode.lineNumber)
            current.add(child)
            current = child
        }

        // Every visited node, root included, copies its data into the node now current.
        current.copyFrom(thisNode)

        return true
    }

    /**
     * Steps back up after each subtree; the parent check keeps current at copyRoot once root
     * finishes.
     */
    override fun postVisit(tree: CallTree) {
        val parent = current.getParent()
        if (parent != null) current = parent
    }
}
