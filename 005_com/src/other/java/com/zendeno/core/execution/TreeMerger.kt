/*
 * Copies a call tree into a new tree, merging each source node into the child of the current
 * target node keyed by mergedNodeFor. The target root takes the source's method id, line and
 * counts up front. A visitor then walks the source with a stack of cursors, pushing on entry and
 * popping on exit.
 */
package com.zendeno.core.execution

import com.zendeno.agent.util.collection.SampleList
import com.zendeno.core.snapshot.SnapshotView
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.tree.EntryList
import com.zendeno.core.util.TreeVisitor

class TreeMerger(
    view: SnapshotView,
    tree: EntryList,
) : CallTreeBase<CallTreeOwner>(view, tree) {

    fun merge(source: CallTreeNode2): CallTreeNode2 {
        val target = source.createNode(source.methodId, source.lineNumber)
        target.copyCounts(source)
        source.accept(MergeVisitor(target))
        return target
    }

    private inner class MergeVisitor(
        private var cursor: CallTreeNode2,
    ) : TreeVisitor() {
        private val cursors = SampleList<CallTreeNode2>()
        private var atRoot = true

        fun visitNode(node: CallTreeNode2): Boolean {
            // The first visited node is treated as the source root, whose counts merge already
            // copied, so it only saves the cursor; that push still pairs with the pop in
            // finishNode.
            if (atRoot) {
                cursors.push(cursor)
                atRoot = false
            } else {
                cursors.push(cursor)
                val child = mergedNodeFor(node)
                cursor = cursor.getOrAddChild(child, CallTreeNode2.FACTORY)
                cursor.merge(node)
            }
            return true
        }

        fun finishNode(node: CallTreeNode2) {
            cursor = cursors.pop()
        }

        override fun preVisit(element: Any): Boolean = visitNode(element as CallTreeNode2)

        override fun postVisit(element: Any) = finishNode(element as CallTreeNode2)
    }
}
