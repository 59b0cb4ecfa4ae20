/*
 * Copies a call tree during a depth-first visit. Each pre-visit of a node other than sourceRoot
 * appends a new child under the current destination and moves into it. Each post-visit moves back
 * to the parent. Every visited node is accumulated into its copy, and sourceRoot goes into
 * copyRoot.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.util.TreeVisitor

class TreeCopyVisitor(private val sourceRoot: CallTree, copyRoot: CallTree) : TreeVisitor() {
    var destination: CallTree = copyRoot

    fun visitNode(tree: CallTree): Boolean {
        if (tree !== sourceRoot) {
            val child = tree.createNode(tree.time, tree.lineNumber)
            destination.appendChild(child)
            destination = child
        }
        destination.accumulate(tree)
        return true
    }

    override fun preVisit(obj: Any): Boolean = visitNode(obj as CallTree)

    fun popNode(tree: CallTree) {
        // If the destination has no parent, it stays where it is.
        destination.parent?.let { destination = it }
    }

    override fun postVisit(obj: Any) = popNode(obj as CallTree)
}
