package com.zendeno.core.a.calltree

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ExecutionSiteTree
import com.zendeno.core.model.SyntheticNodeType as ExecutionSiteType
import com.zendeno.core.util.TreeVisitor

/**
 * Unused here; the functions below use their parameters of the same names.
 */
private const val suspendedMethodId: Short = 30000
private const val asyncMethodId: Short = 30100

/**
 * Copies the tree below [root]. For every async execution node of [asyncMethodId], its value outside the async time,
 * and its count outside the async count if [sumCount] is set, is added to all ancestors of its copy.
 */
internal fun propagateAsyncTime(root: AsyncTree, asyncMethodId: Long, sumCount: Boolean): AsyncTree {
    val resultRoot = AsyncTree(0L, 0)

    root.visit(object : TreeVisitor<AsyncTree>() {
        var copy: AsyncTree = resultRoot

        override fun preVisit(tree: AsyncTree): Boolean {
            if (tree != root) {
                // Children are merged into the copy, so its async fields are cleared and
                // recomputed.
                copy = copy.addOrMergeChild(tree, false, CallTree.FACTORY) as AsyncTree
                copy.resetAsync()
            }

            if (tree.time == asyncMethodId && ExecutionSiteType.fromCode(tree.lineNumber) == ExecutionSiteType.ASYNC_EXECUTION) {
                // Only the part outside async time and count is pushed up; e.g. value 100 with
                // async time 30 adds 70 to each ancestor.
                val count = tree.count - tree.selfWeight
                val time = tree.value - tree.percentageValue

                var currentParent = copy.getParent()
                while (currentParent != null) {
                    if (sumCount) {
                        currentParent.addCount(count)
                    }
                    currentParent.addValue(time)

                    currentParent = currentParent.getParent()
                }
            }
            return true
        }

        override fun postVisit(tree: AsyncTree) {
            val parent = copy.getParent()
            if (parent != null) {
                copy = parent
            }
        }
    })
    return resultRoot
}

/**
 * Copies the tree below [root] without the suspended time nodes of [suspendedMethodId]. Their value, and their count
 * if [subtractCount] is set, is subtracted from the copied parent, and from all further ancestors if [propagate] is set.
 * Async execution nodes that end up without value and children are removed.
 */
internal fun aggregateSuspended(root: AsyncTree, propagate: Boolean, suspendedMethodId: Long, subtractCount: Boolean): AsyncTree {
    val resultRoot = AsyncTree(0L, 0)

    var hasRemovedNodes = false

    root.accept(object : TreeVisitor<CallTree>() {
        var currentTree: CallTree = resultRoot

        override fun preVisit(tree: CallTree): Boolean {
            // Suspended nodes get no copy, and their subtree is traversed against the current
            // copy.
            if (tree.time == suspendedMethodId && ExecutionSiteType.fromCode(tree.lineNumber) == ExecutionSiteType.SUSPENDED_TIME) {
                return true
            }
            if (tree != root) {
                currentTree = currentTree.addOrMergeChild(tree, false, CallTree.FACTORY)
            }
            return true
        }

        override fun postVisit(tree: CallTree) {
            if (tree.time == suspendedMethodId) {
                if (ExecutionSiteType.fromCode(tree.lineNumber) == ExecutionSiteType.SUSPENDED_TIME) {
                    // Subtracts the suspended value from the copied parent, and from all ancestors
                    // if propagate is set.
                    copy(currentTree, tree)
                    if (propagate) {
                        var parent: CallTree? = currentTree.parent
                        while (parent != null) {
                            copy(parent, tree)

                            parent = parent.parent
                        }
                    }
                    // suspended nodes are not copied, so the current node stays
                    return
                }
                // if a copy now has no time and no subnodes, remove it so it doesn't pollute the tree
                if (ExecutionSiteType.fromCode(tree.lineNumber) == ExecutionSiteType.ASYNC_EXECUTION && currentTree.value == 0L
                        && currentTree.childCount == 0) {
                    val parent = currentTree.parent
                    if (parent != null) {
                        parent.removeChild(currentTree)
                        hasRemovedNodes = true
                    }
                }
            }
            // Every non-suspended node made a copy in preVisit, so moving up here mirrors that
            // descent.
            val parent = currentTree.parent
            if (parent != null) {
                currentTree = parent
            }
        }

        private fun copy(to: CallTree, from: CallTree) {
            if (subtractCount) {
                to.subtractCount(from.count)
            }
            to.subtractValue(from.value)
        }
    })

    if (hasRemovedNodes) {
        // Removal can leave ancestors empty, so a cleanup pass follows.
        removeEmptyNodes(resultRoot, true, suspendedMethodId)
    }
    // Subtractions can push the root below zero; it is clamped to 0.
    if (resultRoot.value < 0L) {
        resultRoot.value = 0L
    }
    return resultRoot
}

/**
 * Removes nodes without children, payloads and value (count if [useTime] is false), except nodes of [asyncMethodId].
 */
internal fun removeEmptyNodes(node: ExecutionSiteTree, useTime: Boolean, asyncMethodId: Long) {

    if (useTime) {
        node.accept(object : TreeVisitor<CallTree>() {
            // Children are removed before their parents are checked, so chains of empty nodes
            // disappear bottom-up.
            override fun postVisitShouldRemove(tree: CallTree): Boolean {
                return tree.childCount == 0 && tree.value == 0L && tree.payloadCount == 0
                        && tree.time != asyncMethodId
            }
        })
    } else {
        node.accept(object : TreeVisitor<CallTree>() {
            override fun postVisitShouldRemove(tree: CallTree): Boolean {
                return tree.childCount == 0 && tree.count == 0 && tree.payloadCount == 0
                        && tree.time != asyncMethodId
            }
        })
    }
}
