package com.zendeno.core.calltree.async

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.PayloadTreeNode
import com.zendeno.core.heap2.SyntheticNodeType
import com.zendeno.core.util.TreeVisitor

// Transforms over the async call tree.

private const val SUSPENDED_ID: Short = 30000

private const val ASYNC_ID: Short = 30100

/**
 * Copies [root] into a fresh [TimedNode] tree with reset async times. For every
 * async-execution synthetic node, the ancestors of its copy get their value adjusted
 * by the node's value minus its async time and, if [adjust] is set, their count
 * adjusted by the node's count minus its hits.
 */
private fun computeAsyncTimes(root: TimedNode, key: Long, adjust: Boolean): TimedNode {
    val result = TimedNode(0L, 0)
    root.traverse(object : TreeVisitor() {
        // Tracks the copy matching the node being visited, so children are added under the right
        // parent and exit can step back up.
        var current: TimedNode = result

        fun enter(node: TimedNode): Boolean {
            if (node != root) {
                // The root is not copied; result stands in for it, so the root's own totals never
                // reach the copy.
                current = current.mergePayloadChild(node, false, CallTreeNode2.FACTORY)!! as TimedNode
                current.reset()
            }
            if (node.getMethodId() == key &&
                SyntheticNodeType.fromId(node.getLineNumber()) ==
                SyntheticNodeType.ASYNC_EXECUTION
            ) {
                // Example: count 10 and hits 4 give hitDelta 6; value 500 and async time 200 give
                // delta 300.
                val hitDelta = node.getCallCount() - node.getHitCount()
                val delta = node.getValue() - node.getValueCopy()
                // Starts from the copy's parent, so the async node itself keeps its copied figures
                // and only its ancestors change.
                var ancestor: CallTreeNode2? = current.getParent()
                while (ancestor != null) {
                    if (adjust) {
                        ancestor.addCount(hitDelta)
                    }
                    ancestor.addValue(delta)
                    ancestor = ancestor.getParent()
                }
            }
            return true
        }

        fun exit(node: TimedNode) {
            val parent = current.getParent()
            // Stays on result at the top, so leaving the root never moves current off the tree.
            if (parent is TimedNode) current = parent
        }

        override fun preVisit(o: Any?): Boolean = enter(o as TimedNode)

        override fun postVisit(o: Any?) = exit(o as TimedNode)
    })
    return result
}

/**
 * Copies [node] without its suspended-time nodes. The value of each suspended-time node
 * (and its count if [subtract] is set) is taken off the enclosing copied node and, if
 * [flag] is set, off all of its ancestors. Empty async-execution nodes are removed, after
 * which empty leaves are pruned. Returns the new tree.
 */
private fun computeSuspended(
    node: TimedNode,
    flag: Boolean,
    key: Long,
    subtract: Boolean
): TimedNode {
    val result = TimedNode(0L, 0)
    val changed = booleanArrayOf(false)
    node.visit(object : TreeVisitor() {
        var current: CallTreeNode2 = result

        fun enter(child: CallTreeNode2): Boolean {
            if (child.getMethodId() == key &&
                SyntheticNodeType.fromId(child.getLineNumber()) ==
                SyntheticNodeType.SUSPENDED_TIME
            ) {
                // Suspended-time nodes are not copied and current does not move, so exit must not
                // step up for them.
                return true
            }
            if (child != node) {
                current = current.copyNode(child, false, CallTreeNode2.FACTORY)
            }
            return true
        }

        fun exit(child: CallTreeNode2) {
            if (child.getMethodId() == key) {
                if (SyntheticNodeType.fromId(child.getLineNumber()) ==
                    SyntheticNodeType.SUSPENDED_TIME
                ) {
                    // Only the suspended node's own value goes to the enclosing copy; its subtree
                    // was visited but never copied.
                    transfer(current, child)
                    if (flag) {
                        var ancestor = current.getParent()
                        while (ancestor != null) {
                            transfer(ancestor, child)
                            ancestor = ancestor.getParent()
                        }
                    }
                    // Returns early because enter did not descend, keeping current on the
                    // enclosing node.
                    return
                }
                // An async-execution copy with zero value and no children is dropped after its
                // subtractions, and removal of a leaf may expose further empty leaves, hence the
                // pruning pass.
                if (SyntheticNodeType.fromId(child.getLineNumber()) ==
                    SyntheticNodeType.ASYNC_EXECUTION &&
                    current.getValue() == 0L &&
                    current.childCount == 0
                ) {
                    val parent = current.getParent()
                    if (parent != null) {
                        parent.removeChild(current)
                        changed[0] = true
                    }
                }
            }
            val next = current.getParent()
            if (next != null) current = next
        }

        private fun transfer(target: CallTreeNode2, source: CallTreeNode2) {
            if (subtract) target.subtractCount(source.getCallCount())
            target.subtractValue(source.getValue())
        }

        override fun preVisit(o: Any?): Boolean = enter(o as CallTreeNode2)

        override fun postVisit(o: Any?) = exit(o as CallTreeNode2)
    })
    if (changed[0]) {
        removeEmpty(result, true, key)
    }
    // Suspended time taken off the top can drive the result's value negative; it is clamped to
    // zero.
    if (result.getValue() < 0L) result.setValue(0L)
    return result
}

/**
 * Prunes leaves without payloads whose method id is not [key], bottom-up. With [z] set
 * a leaf is empty when its value is zero, otherwise when its count is zero.
 */
private fun removeEmpty(root: PayloadTreeNode, z: Boolean, key: Long) {
    if (z) {
        root.visit(object : TreeVisitor() {
            fun shouldRemove(node: CallTreeNode2): Boolean =
                node.childCount == 0 && node.getValue() == 0L && node.getPayloadCount() == 0 &&
                    node.getMethodId() != key

            override fun postVisitShouldRemove(o: Any?): Boolean =
                shouldRemove(o as CallTreeNode2)
        })
    } else {
        root.visit(object : TreeVisitor() {
            fun shouldRemove(node: CallTreeNode2): Boolean =
                node.childCount == 0 && node.getCallCount() == 0 &&
                    node.getPayloadCount() == 0 && node.getMethodId() != key

            override fun postVisitShouldRemove(o: Any?): Boolean =
                shouldRemove(o as CallTreeNode2)
        })
    }
}

fun applyAsyncTimes(node: TimedNode, key: Long, adjust: Boolean): TimedNode {
    return computeAsyncTimes(node, key, adjust)
}

fun pruneEmpty(root: PayloadTreeNode, flag: Boolean, key: Long) {
    removeEmpty(root, flag, key)
}

fun collapseSuspended(node: TimedNode, flag: Boolean, key: Long, subtract: Boolean): TimedNode {
    return computeSuspended(node, flag, key, subtract)
}
