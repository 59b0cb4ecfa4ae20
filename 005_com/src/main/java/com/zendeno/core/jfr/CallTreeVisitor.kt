/*
 * Walks a source tree with a cursor into the target: each pre-visit adds and enters a matching
 * child, each post-visit climbs back.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.util.TreeVisitor

/** Copies a call tree below [root] into the tree at the given node. */
class CallTreeVisitor(node: CallTreeNode2?, private val root: CallTreeNode2) : TreeVisitor() {
    /**
     * Throws NullPointerException at construction if node is null.
     */
    var current: CallTreeNode2 = node!!

    override fun preVisit(node: Any) = visitNode(node as CallTreeNode2)
    override fun postVisit(node: Any) = returnToParent(node as CallTreeNode2)

    fun visitNode(node: CallTreeNode2): Boolean {
        // The root adds no child; its values merge into the starting node.
        if (node !== root) {
            val newChild = node.createNode(node.methodId, node.lineNumber)
            current.appendChild(newChild)
            current = newChild
        }
        current.merge(node)
        return true
    }

    fun returnToParent(node: CallTreeNode2) {
        current.parent?.let { current = it }
    }
}
