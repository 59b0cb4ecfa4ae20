/*
 * Builds copies of execution call trees in which synthetic async-execution and suspended-time
 * marker nodes are folded away. A marker is recognised by the given method id together with the
 * type code in its line number. Each method walks the source tree with a TreeVisitor and keeps a
 * cursor into the copy: preVisit moves the cursor down to a newly added child, and postVisit moves
 * it back up. collapseAsync pushes the part of each async node's time and count not attributed to
 * the node itself up to all of its copied ancestors. collapseSuspended leaves out suspended-time
 * nodes, subtracts their time, and prunes copies that end up empty.
 */
package com.zendeno.core.execution

import com.zendeno.core.model.CallTreeNode
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.SyntheticNodeType
import com.zendeno.core.util.TreeVisitor

/**
 * Copies execution call trees while folding async execution and suspended time nodes into their ancestors.
 */
object ExecutionSiteCollapser {

    private val CPU_ASYNC_ID: Short = 30000
    private val SUSPENDED_ID: Short = 30100

    /**
     * Copies the tree and adds the remaining time and counts of async execution nodes to their ancestors.
     */
    fun collapseAsync(node: ExecutionSiteNode, methodId: Long, adjustCounts: Boolean): ExecutionSiteNode {
        // The source root itself is not copied; its children become children of this fresh zero
        // node.
        val root = ExecutionSiteNode(0, 0)
        node.acceptSiteNodes(object : TreeVisitor() {
            var dest = root

            override fun preVisit(o: Any?): Boolean {
                val current = o as ExecutionSiteNode
                if (current != node) {
                    dest = dest.addChildTreeNode(current, false, CallTreeNode2.FACTORY) as ExecutionSiteNode
                    // Zeroes the copy's cpu time and invocation count.
                    dest.reset2()
                }
                if (current.methodId == methodId) {
                    val type = SyntheticNodeType.fromCode(current.lineNumber)
                    if (type == SyntheticNodeType.ASYNC_EXECUTION) {
                        // These differences are the time and count not attributed to the node
                        // itself; e.g. value 50 with rootValue 20 adds 30 to every ancestor of the
                        // copy, including the new root.
                        val hitCount = current.hitCount - current.sampleCount
                        val value = current.value - current.rootValue
                        var parent = dest.parent
                        while (parent != null) {
                            if (adjustCounts) parent.addCount(hitCount)
                            parent.addValue(value)
                            parent = parent.parent
                        }
                    }
                }
                return true
            }

            override fun postVisit(o: Any?) {
                val parent = dest.parent
                // Climbs back one level once the node's children are done; at the copy root there
                // is no parent, so the cursor stays.
                if (parent is ExecutionSiteNode) dest = parent
            }
        })
        return root
    }

    /**
     * Copies the tree without suspended time nodes and subtracts their time and counts.
     */
    fun collapseSuspended(
        node: ExecutionSiteNode,
        hasSuspended: Boolean,
        methodId: Long,
        adjustCounts: Boolean
    ): ExecutionSiteNode {
        val root = ExecutionSiteNode(0, 0)
        // Set when an emptied async copy is dropped; it triggers the pruning pass at the end.
        var removed = false

        node.accept(object : TreeVisitor() {
            var dest: CallTreeNode2 = root

            override fun preVisit(o: Any?): Boolean {
                val current = o as CallTreeNode2
                if (current.methodId == methodId) {
                    val type = SyntheticNodeType.fromCode(current.lineNumber)
                    if (type == SyntheticNodeType.SUSPENDED_TIME) {
                        // No copy is made, so the cursor stays on the parent's copy, and any
                        // children of this node are copied directly under it.
                        return true
                    }
                }
                if (current != node) {
                    dest = dest.addChildNode(current, false, CallTreeNode2.FACTORY)
                }
                return true
            }

            override fun postVisit(o: Any?) {
                val current = o as CallTreeNode2
                if (current.methodId == methodId) {
                    val type = SyntheticNodeType.fromCode(current.lineNumber)
                    if (type == SyntheticNodeType.SUSPENDED_TIME) {
                        // subtract suspended time and count from the current node and, if requested, from its ancestors
                        if (adjustCounts) dest.subtractCount(current.hitCount)
                        // dest here is the copy of the suspended node's parent; e.g. a parent
                        // value of 100 and a suspended value of 40 leave 60.
                        dest.subtractValue(current.value)
                        // Ancestors above that parent are adjusted only when hasSuspended is true.
                        if (hasSuspended) {
                            var parent = dest.parent
                            while (parent != null) {
                                if (adjustCounts) parent.subtractCount(current.hitCount)
                                parent.subtractValue(current.value)
                                parent = parent.parent
                            }
                        }
                        // Skips the cursor climb, because the cursor never descended for this
                        // node.
                        return
                    }
                    if (type == SyntheticNodeType.ASYNC_EXECUTION) {
                        // An async copy left with zero value and no children after its subtree was
                        // processed is removed from the copy.
                        if (dest.value == 0L && dest.childCount == 0) {
                            val parent = dest.parent
                            if (parent != null) {
                                parent.removeChild(dest)
                                removed = true
                            }
                        }
                    }
                }
                val parent = dest.parent
                if (parent != null) dest = parent
            }
        })
        if (removed) {
            // Pruning by value clears leaves that only held the removed async nodes.
            removeEmptyNodes(root, true, methodId)
        }
        // Subtraction can push the root below zero, so it is clamped to 0.
        if (root.value < 0) root.setNodeValue(0)
        return root
    }

    /**
     * Removes leaf nodes that have no payload and either zero value or, when useValue is false,
     * zero hit count; each node is checked after its children are visited. Nodes carrying the
     * given method id are always kept.
     */
    fun removeEmptyNodes(root: CallTreeNode, useValue: Boolean, methodId: Long) {
        if (useValue) {
            root.accept(object : TreeVisitor() {
                override fun postVisitShouldRemove(o: Any?): Boolean {
                    val node = o as CallTreeNode2
                    return node.childCount == 0 && node.value == 0L && node.payloadCount == 0 && node.methodId != methodId
                }
            })
        } else {
            root.accept(object : TreeVisitor() {
                override fun postVisitShouldRemove(o: Any?): Boolean {
                    val node = o as CallTreeNode2
                    return node.childCount == 0 && node.hitCount == 0 && node.payloadCount == 0 && node.methodId != methodId
                }
            })
        }
    }
}
