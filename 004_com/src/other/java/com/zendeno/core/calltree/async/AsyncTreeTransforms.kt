/*
 * Builds reshaped copies of an AsyncTree and prunes empty leaves. The async copy zeroes the async
 * totals on each copied node. For each ASYNC_EXECUTION node it then passes the non-async part of
 * that node to all ancestors of its copy. The suspended copy leaves out SUSPENDED_TIME nodes and
 * adds their value, and optionally their count, to the copy of their parent or to all its
 * ancestors. It merges empty async-execution copies into their parents and then prunes. Both
 * copies use a cursor that preVisit moves down and postVisit moves back up, so the two must stay
 * paired.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.events.CallTreeRoot
import com.zendeno.core.events.LineKind
import com.zendeno.core.util.NoOpVisitor

private const val SUSPENDED_METHOD_ID: Short = 30000
private const val ASYNC_METHOD_ID: Short = 30100

fun buildAsyncTree(root: AsyncTree, methodId: Long, updateCount: Boolean): AsyncTree {
    return collectAsyncTree(root, methodId, updateCount)
}

fun buildSuspendedTree(root: AsyncTree, propagate: Boolean, methodId: Long, countSize: Boolean): AsyncTree {
    return collectSuspendedTree(root, propagate, methodId, countSize)
}

fun pruneEmptyNodes(root: CallTreeRoot, byValue: Boolean, methodId: Long) {
    removeEmptyNodes(root, byValue, methodId)
}

private fun collectAsyncTree(root: AsyncTree, methodId: Long, updateCount: Boolean): AsyncTree {
    val result = AsyncTree(0, 0)
    root.accept(object : NoOpVisitor<AsyncTree>() {

        var current = result

        override fun preVisit(tree: AsyncTree): Boolean {
            // The walked root maps onto result itself rather than becoming a child of it.
            if (tree != root) {
                current = current.mergeChild(tree, false, CallTreeNode2.CHILD_CREATOR) as AsyncTree
                current.reset()
            }
            // apply the non-async part of an async execution node to all ancestors
            if (tree.methodId == methodId && LineKind.of(tree.lineNumber) == LineKind.ASYNC_EXECUTION) {
                // E.g. count 10 with asyncCount 4 gives 6, and value 500 with asyncTime 200 gives
                // 300. These are applied to every ancestor of the copy up to result, the count
                // only when updateCount is set.
                val count = tree.count - tree.asyncCount
                val value = tree.value - tree.asyncTime
                var ancestor: CallTreeNode2? = current.parent
                while (ancestor != null) {
                    if (updateCount) {
                        ancestor.adjustCount(count)
                    }
                    ancestor.adjustValue(value)
                    ancestor = ancestor.parent
                }
            }
            return true
        }

        override fun postVisit(tree: AsyncTree) {
            // The result root has no parent, so after the root's own postVisit the cursor stays on
            // result.
            if (current.parent is AsyncTree) {
                current = current.parent as AsyncTree
            }
        }
    })
    return result
}

private fun collectSuspendedTree(root: AsyncTree, propagate: Boolean, methodId: Long, countSize: Boolean): AsyncTree {
    val result = AsyncTree(0, 0)
    var removedEmpty = false
    root.walk(object : NoOpVisitor<CallTreeNode2>() {

        var current: CallTreeNode2 = result

        override fun preVisit(tree: CallTreeNode2): Boolean {
            // The node is not copied, but returning true still visits its children, which are then
            // merged under the copy of its parent.
            if (tree.methodId == methodId && LineKind.of(tree.lineNumber) === LineKind.SUSPENDED_TIME) {
                return true
            }
            if (tree != root) {
                current = current.addOrMergeChild(tree, false, CallTreeNode2.CHILD_CREATOR)
            }
            return true
        }

        override fun postVisit(tree: CallTreeNode2) {
            if (tree.methodId == methodId) {
                if (LineKind.of(tree.lineNumber) === LineKind.SUSPENDED_TIME) {
                    // The cursor still points at the parent's copy because preVisit did not
                    // descend. The early return keeps it there; climbing here would move the
                    // cursor one level too high.
                    addTo(current, tree)
                    if (propagate) {
                        var ancestor: CallTreeNode2? = current.parent
                        while (ancestor != null) {
                            addTo(ancestor, tree)
                            ancestor = ancestor.parent
                        }
                    }
                    return
                } else if (LineKind.of(tree.lineNumber) === LineKind.ASYNC_EXECUTION) {
                    // an empty async execution node is merged into its parent
                    if (current.value == 0L && current.childCount == 0) {
                        val parent = current.parent
                        if (parent != null) {
                            parent.absorb(current)
                            removedEmpty = true
                        }
                    }
                }
            }

            val parent = current.parent
            if (parent != null) {
                current = parent
            }
        }

        private fun addTo(target: CallTreeNode2, source: CallTreeNode2) {
            if (countSize) {
                target.addCount(source.count)
            }
            target.addValue(source.value)
        }
    })
    if (removedEmpty) {
        // Prunes by value, keeping nodes of the synthetic methodId.
        removeEmptyNodes(result, true, methodId)
    }
    // Propagated subtractions can leave the root negative, so it is clamped to zero.
    if (result.value < 0) {
        result.value = 0L
    }
    return result
}

/**
 * Removes leaves that have no payload and no value (byValue) or no count (otherwise). Nodes of the
 * given methodId are always kept.
 */
private fun removeEmptyNodes(root: CallTreeRoot, byValue: Boolean, methodId: Long) {
    if (byValue) {
        root.walk(object : NoOpVisitor<CallTreeNode2>() {
            override fun postVisitShouldRemove(tree: CallTreeNode2): Boolean {
                return tree.childCount == 0 && tree.value == 0L && tree.payloadCount == 0 && tree.methodId != methodId
            }
        })
    } else {
        root.walk(object : NoOpVisitor<CallTreeNode2>() {
            override fun postVisitShouldRemove(tree: CallTreeNode2): Boolean {
                return tree.childCount == 0 && tree.count == 0 && tree.payloadCount == 0 && tree.methodId != methodId
            }
        })
    }
}
