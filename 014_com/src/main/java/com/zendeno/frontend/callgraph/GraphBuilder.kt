/*
 * Turns a call tree into a method-level call graph: each graph node gathers every tree node that
 * resolves to the same method, and each edge gathers caller-callee pairs. build first may collapse
 * wrapper nodes and clears per-node sample data, both in place on the passed tree. When frames of
 * excluded kinds exist, it rebuilds the tree without them. It then walks the resulting tree once,
 * filling a node map and an edge map, and charges recursive repeats of a method or edge no extra
 * value.
 */
package com.zendeno.frontend.callgraph

import com.zendeno.agent.util.collections.FifoQueue
import com.zendeno.core.calltree.CallTreeNode
import com.zendeno.core.model.NodeKind
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.calltree.MethodInfo2
import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.recording.FlaggedRequest
import com.zendeno.core.recording.ProfileRequest
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.registry.lookup.ClassLookup
import com.zendeno.frontend.views.tree.model.calltree2.TreeNodeModel
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.hash.TLongObjectHashMap

fun build(keepSplitting: Boolean, keepLineNumbers: Boolean, classLookup: ClassLookup<MethodInfo2>?, keepSampleCounts: Boolean, nodeIds: Set<Long>?, removeConfig: TreeNodeModel, parameters: ProfileRequest, originalTree: CallTreeNode): CallGraph {
    // Without a method lookup no tree node can be resolved, so an empty graph is returned that
    // still carries the request data and the tree.
    if (classLookup == null) {
        return CallGraph(emptyList(), emptyList(), TLongObjectHashMap(), nodeIds, removeConfig, parameters, originalTree)
    }
    // Wrappers are collapsed only when sample counts are kept, the request is a FlaggedRequest and
    // aggregation is per method.
    if (keepSampleCounts && parameters is FlaggedRequest && parameters.context == AggregationLevel.METHOD) {
        removeRedundantWrappers(originalTree, classLookup)
    }
    resetTrees(originalTree, keepSampleCounts)
    // Outside method-level aggregation, a node that directly repeats its new parent is also folded
    // into it during the rebuild.
    val root = mergeRecursion(originalTree, classLookup, parameters.context != AggregationLevel.METHOD)

    data class Values(val count: Int, val value: Long)

    // Recursive invocations of the same method do not add to the node value again
    fun CallTreeNode.nodeValues(): Values {
        val value = this.value
        val count = this.sampleCount
        var searchTree = this.parent
        // Any ancestor below root with the same nodeId gives value 0, and count 0 too when the
        // keepSplitting parameter is set. Example: on the path root→A(100)→B→A(40), node A gets
        // 100, not 140.
        while (searchTree != root) {
            if (searchTree?.nodeId == this.nodeId) {
                return Values(if (keepSplitting) 0 else count, 0)
            }
            searchTree = searchTree?.parent
        }
        return Values(count, value)
    }

    // A call between the same pair of methods further up the path does not add to the edge value again
    fun CallTreeNode.edgeValues(): Values {
        val value = this.value
        val count = this.sampleCount
        var ancestor = this.parent
        // The walk stops at the child of root because that ancestor never gets an edge. A match
        // needs both the ancestor and its parent to equal this node and its parent. Example: on
        // root→A→B→A→B, the inner A→B edge adds value 0.
        while (ancestor != null && ancestor.parent != root) {
            if (ancestor.nodeId == this.nodeId) {
                if (ancestor.parent?.nodeId == this.parent!!.nodeId) {
                    return Values(if (keepSplitting) 0 else count, 0)
                }
            }
            ancestor = ancestor.parent
        }
        return Values(count, value)
    }

    // Keyed by methodId, so different tree nodeIds that resolve to one method share a graph node.
    val nodeMap = TLongObjectHashMap<MethodNode<MethodInfo2>>()
    // Maps each edge to its first equal instance, so edges that are equal under MethodEdge's
    // equality add into one.
    val edgeMap = mutableMapOf<MethodEdge<MethodInfo2>, MethodEdge<MethodInfo2>>()

    root.accept(object: TreeVisitor<CallTreeNode>() {

        override fun preVisit(tree: CallTreeNode): Boolean {
            if (tree == root) {
                return true
            }
            val parent = tree.parent
            // When line numbers are dropped, calls from different lines all pass 0 to MethodEdge.
            val lineNumber = if (keepLineNumbers) tree.lineNumber else 0.toShort()

            var node:MethodNode<MethodInfo2>? = null
            val methodInfo = classLookup.getMethod(tree.nodeId)
            if (methodInfo != null) {
                node = nodeMap.getOrPut(methodInfo.methodId) { MethodNode<MethodInfo2>(methodInfo) }
                val nodeValues = tree.nodeValues()
                node.value += nodeValues.value
                node.count += nodeValues.count
                // Self value is added on every occurrence, recursive ones included, as value minus
                // totalValue.
                node.selfValue += tree.value - tree.totalValue
            }

            // Children of root get a node but no edge, since root itself is never added to the
            // graph.
            if (parent == null || parent == root) {
                return true
            }

            val parentInfo = classLookup.getMethod(parent.nodeId)
            // An edge needs both ends resolved, and an unknown caller or callee drops only the
            // edge.
            if (parentInfo == null || node == null) {
                return true
            }

            val parentNode = nodeMap.getOrPut(parentInfo.methodId) { MethodNode<MethodInfo2>(parentInfo) }
            val edge = MethodEdge(parentNode, node, lineNumber)
            val existingEdge = edgeMap.getOrPut(edge) { edge }

            val edgeValues = tree.edgeValues()
            existingEdge.count += edgeValues.count
            existingEdge.value += edgeValues.value

            return true
        }

    })


    val nodes = nodeMap.valueCollection().toList()
    val edges = edgeMap.values.toList()

    // The graph keeps the tree that was walked, which is the rebuilt tree when excluded frames
    // were removed.
    return CallGraph(nodes, edges, nodeMap, nodeIds, removeConfig, parameters, root).apply { postProcessCreation() }
}

/**
 * Both flags are read from JVM system properties and are false when unset.
 */
private val keepInterfaceBridges = java.lang.Boolean.getBoolean("zendeno.graphKeepInterfaceBridges")
/**
 * Inside build this is shadowed by the keepSplitting parameter, so only mergeRecursion reads this
 * value.
 */
private val keepSplitting = java.lang.Boolean.getBoolean("zendeno.graphKeepSplitting")

// Collapses nodes that only forward to a single child method with the same name and signature
private fun removeRedundantWrappers(rootTree: CallTreeNode, classLookup: ClassLookup<MethodInfo2>) {
    if (keepInterfaceBridges) {
        return
    }

    val pairs = ArrayList<Pair<CallTreeNode,CallTreeNode>>()

    rootTree.accept(object : TreeVisitor<CallTreeNode>() {
        override fun postVisitShouldRemove(tree: CallTreeNode): Boolean {
            val parentNode = tree.parent ?: return false
            val methodInfo = classLookup.getMethod(tree.nodeId) ?: return false

            val classDesc = methodInfo.classDesc

            // Only methods of extended classes with exactly one child and the same sample count as
            // that child qualify.
            if (!classDesc.isExtended || tree.childCount != 1) {
                return false
            }

            val child = tree.getChild(0)
            if (child.sampleCount != tree.sampleCount) {
                return false
            }

            // The child must carry over 95% of the value unless both values are under 5000.
            // Example: with tree 10000, a child of 9600 passes (above 9500) and a child of 9000
            // fails.
            if ((child.value < 5000 && tree.value < 5000) || child.value > 0.95 * tree.value) {
                val childInfo = classLookup.getMethod(child.nodeId) ?: return false
                if (childInfo.methodName == methodInfo.methodName &&
                        childInfo.methodSignature == methodInfo.methodSignature) {
                    // The child takes the wrapper's line number, so it is reattached under the
                    // caller's call site.
                    child.lineNumber = parentNode.lineNumber
                    pairs.add(parentNode to child)
                    return true
                }
            }
            return false
        }

    })

    // Reattaching after the walk leaves the tree unchanged while it is visited. A child already
    // present at the same method and normalized line is merged rather than duplicated.
    for (pair in pairs) {
        val child = pair.first.findChildByKey(ObjectLocation(pair.second.nodeId, CallTreeNode.normalizeLineNumber(pair.second.lineNumber)))
        if (child == null) {
            pair.first.addChild(pair.second)
        } else {
            pair.first.mergeChild(pair.second, true)
        }
    }
}

private fun mergeRecursion(rootTree: CallTreeNode, classLookup: ClassLookup<MethodInfo2>, mergeSameNode: Boolean): CallTreeNode {
    // Returns the input tree itself when splitting is kept or nothing is excluded.
    if (keepSplitting || !containsExcluded(rootTree, classLookup)) {
        return rootTree
    }
    // The new root copies rootTree's id, line and totals, so the first visited node, rootTree, is
    // skipped.
    val merged = rootTree.createChild(rootTree.nodeId, rootTree.lineNumber)
    merged.copyTotals(rootTree)

    rootTree.accept(object : TreeVisitor<CallTreeNode>() {
        private val destinations = FifoQueue<CallTreeNode>()
        private var currentDestination = merged
        private var first = true

        override fun preVisit(tree: CallTreeNode): Boolean {
            // Saves the node that this node's children merge into, and postVisit restores it on
            // leaving.
            destinations.push(currentDestination)
            if (first) {
                first = false
            } else if (!isExcluded(tree, classLookup)) {
                if (mergeSameNode) {
                    // A node repeating the destination's id, such as A→excluded→A, is folded into
                    // that A instead of nesting a second A.
                    if (currentDestination.nodeId == tree.nodeId) {
                        currentDestination.onChildAdded(tree)
                        return true
                    }
                }
                currentDestination = currentDestination.mergeChild(tree, false)
            }
            return true
        }

        override fun postVisit(tree: CallTreeNode) {
            currentDestination = destinations.pop()
        }

    })
    return merged
}

private fun containsExcluded(rootTree: CallTreeNode, classLookup: ClassLookup<MethodInfo2>): Boolean {
    var found = false
    rootTree.accept(object : TreeVisitor<CallTreeNode>() {
        override fun preVisit(tree: CallTreeNode): Boolean {
            // Returning false at the first excluded node skips its subtree, and found stays true.
            if (isExcluded(tree, classLookup)) {
                found = true
                return false
            }
            return true
        }

    })
    return found
}

private fun isExcluded(tree: CallTreeNode, classLookup: ClassLookup<MethodInfo2>): Boolean {
    val classDesc = classLookup.getMethod(tree.nodeId)?.classDesc
    // Methods that cannot be resolved count as not excluded.
    return if (classDesc != null) NodeKind.isExcludedKind(classDesc.provenance) else false
}



/**
 * Visits every node in post-order, resetting detail, clearing entries and zeroing sample counts
 * unless they are kept.
 */
fun resetTrees(sourceTree: CallTreeNode, keepSampleCounts: Boolean) {
    sourceTree.accept(object : TreeVisitor<CallTreeNode>() {
        override fun postVisit(tree: CallTreeNode) {
            if (!keepSampleCounts) {
                tree.sampleCount = 0
            }
            tree.detail?.reset()
            tree.entries?.run { if (isNotEmpty()) { clear() } }
        }
    })
}
