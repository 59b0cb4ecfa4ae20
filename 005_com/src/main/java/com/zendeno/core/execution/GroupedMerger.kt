package com.zendeno.core.execution

import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.snapshot.SnapshotView
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.NodeKind
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.tree.EntryList
import com.zendeno.core.tree.NodeMapper
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collection.EntryStack

/**
 * Merges a call tree by grouping nodes according to the configured [grouping].
 *
 * When descending the tree, nodes whose class is not tracked are mapped to an
 * [ObjectLocation] derived from their class. Child counts and
 * [ExecutionSiteNode]-specific fields (suspend points, suspend timing, payloads)
 * are accumulated during the merge.
 */
class GroupedMerger(
    view: SnapshotView,
    tree: EntryList,
    private val start: Long,
    private val grouping: AggregationLevel,
    private val replacer: NodeMapper = NodeMapper.IDENTITY,
) : CallTreeBase<GroupedMerger>(view, tree) {

    /** Merges [source] into a single grouped tree, applying filtering flags. */
    fun merge(
        source: CallTreeNode2,
        excludeSelf: Boolean,
        excludeChildren: Boolean,
    ): CallTreeNode2 {
        val root = source.createNode(0, 0)
        source.accept(
            GroupVisitor(
                cursor = root,
                sourceRoot = source,
                excludeChildren = excludeChildren,
                excludeSelf = excludeSelf,
            ),
        )
        return root
    }

    /**
     * Every non-root node pushes exactly one flag in visitNode and pops it in finishNode, so the
     * cursor is back on the same target node once a subtree is done.
     */
    private inner class GroupVisitor(
        var cursor: CallTreeNode2,
        private val sourceRoot: CallTreeNode2,
        private val excludeChildren: Boolean,
        private val excludeSelf: Boolean,
    ) : TreeVisitor() {
        // Whether a child was entered for each visited node; popped again in finishNode
        val reroot = EntryStack<Boolean>()

        fun visitNode(node: CallTreeNode2): Boolean {
            if (node != sourceRoot) {
                var filtered = true
                var newSelfTracked = true
                var mapMethodId = node.methodId
                var mapLine = node.lineNumber
                // A node whose method id equals start keeps its own key and counts as
                // self-tracked, without any class lookup.
                if (mapMethodId != start) {
                    val md = descriptorFor(node)
                    if (md != null) {
                        val c = md.classInfo
                        if (c != null && !NodeKind.isTracked(c.traceMode)) {
                            newSelfTracked = false
                            mapLine = 0
                            // Example: with CLASS grouping, two nested calls in one untracked
                            // class both map to (instanceSize, 0), so the inner one folds into the
                            // node the outer one created. Under other groupings, trace mode NONE
                            // leaves filtered false.
                            when (grouping) {
                                AggregationLevel.CLASS -> mapMethodId = c.instanceSize
                                AggregationLevel.PACKAGE -> mapMethodId = c.outerClass.staticSize
                                else ->
                                    if (c.traceMode == NodeKind.NONE) {
                                        filtered = false
                                    } else {
                                        mapMethodId = c.instanceSize
                                    }
                            }
                        }
                    }
                }
                // A level is entered for every self-tracked node, but for an untracked node only
                // when its key differs from the cursor's. An unfiltered node never enters one, so
                // its children attach to the current cursor.
                val isReroot =
                    filtered &&
                        (newSelfTracked ||
                            cursor.methodId != mapMethodId ||
                            cursor.lineNumber != mapLine)
                reroot.push(isReroot)
                if (isReroot) {
                    cursor = cursor.getOrAddChild(
                        ObjectLocation(mapMethodId, mapLine),
                        CallTreeNode2.FACTORY,
                    )
                }
                // Runs for every non-root node, unfiltered ones included, so replacer gets a
                // target for each source node.
                cursor.onChildRemoved(node)
                replacer.replaceChild(node, cursor)
                // Counts and suspend data are added when the cursor moved, or when the node folded
                // into it while neither exclusion flag is set.
                val canInline = !excludeChildren && !excludeSelf && filtered
                if (canInline || isReroot) {
                    if (node is ExecutionSiteNode) {
                        val dstN = cursor
                        if (dstN is ExecutionSiteNode) {
                            if (node.isSuspendPoint) {
                                dstN.isSuspendPoint = true
                            }
                            if (node.suspendCount > 0) {
                                if (!dstN.hasSuspendStart()) {
                                    dstN.setSuspendStart(true)
                                    dstN.suspendCount = dstN.hitCount
                                }
                                dstN.suspendCount = node.suspendCount
                            } else if (dstN.hasSuspendStart()) {
                                dstN.suspendCount = node.hitCount
                            }
                            dstN.addPayloads(node.payloads)
                        }
                    }
                    // Sets count to the target's hit count plus this node's, e.g. 3 and 4 give 7.
                    cursor.count = cursor.hitCount + node.hitCount
                }
                // Value and suspend time are taken only when the cursor moved, so a folded node
                // adds no value.
                if (isReroot) {
                    if (node is ExecutionSiteNode) {
                        val dstN = cursor
                        if (dstN is ExecutionSiteNode) {
                            dstN.suspendTime = node.rawValue
                        }
                    }
                    cursor.value += node.value
                }
            }
            return true
        }

        fun finishNode(node: CallTreeNode2) {
            // The root pushed no flag and must not pop one; a null parent leaves the cursor where
            // it is.
            if (node != sourceRoot && reroot.pop()) {
                val c = cursor.parent
                if (c != null) {
                    cursor = c
                }
            }
        }

        override fun preVisit(o: Any): Boolean = visitNode(o as CallTreeNode2)

        override fun postVisit(o: Any) = finishNode(o as CallTreeNode2)
    }
}
