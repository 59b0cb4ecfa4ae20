/*
 * Turns a profiling call tree into a graph of methods and the calls between them. build may first
 * collapse interface bridge frames, then runs prepareTree, then rebuilds the tree without
 * synthetic or truncated frames when any are present. It then walks the resulting tree once. Every
 * tree node that maps to the same CallNode id is merged into one MethodNode, and repeated
 * caller-callee pairs are merged into one MethodEdge, with counts and values summed. Two counting
 * helpers keep recursive calls from being added twice. Two system properties, read once when the
 * object initializes, turn off bridge collapsing and narrow which frames are dropped.
 */
package com.zendeno.frontend.graph

import com.zendeno.agent.util.collections.NodeStack
import com.zendeno.core.calltree.CallNode
import com.zendeno.core.calltree.CallTree
import com.zendeno.core.calltree.IdLineNumberPair
import com.zendeno.core.calltree.NodeKind
import com.zendeno.core.jfr.request.AggregationLevel
import com.zendeno.core.jfr.request.CommandParameters
import com.zendeno.core.jfr.request.CpuTreeRequest
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.data.descriptions.IdToDescriptionMap
import com.zendeno.frontend.views.settings.graph.filter.FilterConfig
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.hash.TLongObjectHashMap

object CallGraphBuilder {
    /**
     * Call count and value that one tree node adds to a graph node or edge.
     */
    data class Values(val count: Int, val value: Long)

    /**
     * True only when the property is set to "true", ignoring case; collapseWrappers then does
     * nothing.
     */
    private val keepInterfaceBridges: Boolean =
        System.getProperty("zendeno.graphKeepInterfaceBridges")?.toBoolean() == true

    /**
     * When true, only SYNTHETIC_NODE and TRUNCATED_TRACES frames are dropped; otherwise
     * NodeKind.isFrameKind decides.
     */
    private val keepSplitting: Boolean =
        System.getProperty("zendeno.graphKeepSplitting")?.toBoolean() == true

    @JvmStatic
    fun build(
        eliminateRecursion: Boolean,
        showLineNumbers: Boolean,
        callNodeMap: IdToDescriptionMap<CallNode>?,
        mergeSameMethod: Boolean,
        ids: Set<Long>?,
        removeConfig: FilterConfig,
        parameters: CommandParameters<*>,
        originalTree: CallTree
    ): CallGraph {
        // Without descriptions no tree node can be resolved, so an empty graph is returned over
        // the untouched tree.
        if (callNodeMap == null) {
            return CallGraph(
                emptyList(),
                emptyList(),
                TLongObjectHashMap(),
                ids,
                removeConfig,
                parameters,
                originalTree
            )
        }

        // Bridge collapsing runs only when merging is on and the request is a CPU tree request
        // aggregated at METHOD level.
        if (mergeSameMethod) {
            if (parameters is CpuTreeRequest && parameters.aggregationLevel() == AggregationLevel.METHOD) {
                collapseWrappers(originalTree, callNodeMap)
            }
        }

        prepareTree(originalTree, mergeSameMethod)
        // Line numbers are strict for every aggregation level except METHOD. The result is either
        // the same tree object or a rebuilt copy.
        val processedTree = mergeSameMethodFrames(originalTree, callNodeMap, parameters.aggregationLevel() != AggregationLevel.METHOD)
        val nodeMap = TLongObjectHashMap<MethodNode<CallNode>>()
        // Keyed by the edge itself, so edges that are equal under MethodEdge's equals collapse
        // into the first instance, which then takes the sums.
        val edgeMap = HashMap<MethodEdge<CallNode>, MethodEdge<CallNode>>()

        processedTree.visit(object : TreeVisitor<CallTree>() {
            override fun preVisit(tree: CallTree): Boolean {
                // The root carries no method of its own and becomes neither a node nor an edge
                // end.
                if (tree != processedTree) {
                    val parent = tree.parent()
                    val call = callNodeMap.getDescription(tree.methodId())
                    val lineNumber: Short = if (showLineNumbers) tree.getLineNumber() else 0
                    var graphNode: MethodNode<CallNode>? = null

                    if (call != null) {
                        // Tree nodes of the same method share one graph node, so value and count
                        // add up over every place the method appears. Nested recursive calls add
                        // no value (see countNodeSkippingRecursion).
                        val cn = nodeMap.getOrPut(call.id()) { MethodNode(call) }
                        val counts = countNodeSkippingRecursion(processedTree, eliminateRecursion, tree)
                        cn.value += counts.value
                        cn.count += counts.count
                        // Self value is the node's value minus what its children account for; for
                        // example, 100 with children totalling 70 adds 30.
                        cn.selfValue += (tree.getValue() - tree.childValue())
                        graphNode = cn
                    }

                    // Edges are made only between two resolved, non-root nodes. A direct child of
                    // the root gets a node but no incoming edge.
                    if (parent != null && parent != processedTree) {
                        val parentCall = callNodeMap.getDescription(parent.methodId())
                        if (parentCall != null) {
                            if (graphNode != null) {
                                val cn = nodeMap.getOrPut(parentCall.id()) { MethodNode(parentCall) }
                                val edge = MethodEdge(cn, graphNode, lineNumber)
                                val existingEdge = edgeMap.getOrPut(edge) { edge }
                                // Edge counting uses countNode, which zeroes only a repeat of the
                                // same caller-to-method pair, unlike the node count above.
                                val counts = countNode(processedTree, eliminateRecursion, tree)
                                existingEdge.count += counts.count
                                existingEdge.value += counts.value
                            }
                        }
                    }
                }
                return true
            }
        })

        val nodes = nodeMap.valueCollection().toList()
        val edges = edgeMap.values.toList()

        return CallGraph(nodes, edges, nodeMap, ids, removeConfig, parameters, processedTree).apply {
            postProcessCreation()
        }
    }

    // Interface bridge nodes whose single child is the same method with the same call count are dropped;
    // their child is then handled at the bridge's parent.
    private fun collapseWrappers(tree: CallTree, callNodeMap: IdToDescriptionMap<CallNode>) {
        if (keepInterfaceBridges) return

        val mergePairs = mutableListOf<Pair<CallTree, CallTree>>()
        tree.visit(object : TreeVisitor<CallTree>() {
            override fun postVisitShouldRemove(tree: CallTree): Boolean {
                val parent = tree.parent()
                if (parent == null) {
                    return false
                }

                // parentCall describes the visited node itself, the candidate bridge. Nodes
                // without a description are left alone.
                val parentCall = callNodeMap.getDescription(tree.methodId()) ?: return false
                val parentClass = parentCall.classInfo()
                if (parentClass != null && parentClass.isInterface() == true) {
                    if (tree.getChildCount() == 1) {
                        val child = tree.child(0)
                        if (child.callCount() == tree.callCount()) {
                            // The bridge is merged only when both values are below 5000, or when
                            // the child holds over 95% of the bridge's value. For example, a
                            // bridge of 10000 with a child of 9600 qualifies, but one with a child
                            // of 9000 does not.
                            if (!((child.getValue() < 5000 && tree.getValue() < 5000) || child.getValue() > 0.95 * tree.getValue())) {
                                return false
                            }
                            val childCall = callNodeMap.getDescription(child.methodId())
                            if (childCall == null) {
                                return false
                            }
                            if (childCall.methodName != parentCall.methodName || childCall.methodSignature != parentCall.methodSignature) {
                                return false
                            }
                            // The child takes over the line number of the bridge's caller before
                            // the pair is recorded. Returning true marks the bridge for removal by
                            // the visitor.
                            child.setLineNumber(parent.getLineNumber())
                            mergePairs.add(Pair(parent, child))
                            return true
                        }
                    }
                }
                return false
            }
        })

        // Changes to the parents are applied after the walk, once all pairs are known. Which call
        // is used depends on whether the parent already has a child with the child's method id and
        // line key.
        for ((parent, child) in mergePairs) {
            val existing = parent.findChild(IdLineNumberPair(child.methodId(), CallTree.lineKey(child.getLineNumber())))
            if (existing == null) {
                parent.removeChild(child)
            } else {
                parent.replaceChild(child, true, CallTree.DEFAULT_ARG)
            }
        }
    }

    // Rebuilds the tree without synthetic or truncated frames, attaching their children to the nearest kept ancestor.
    private fun mergeSameMethodFrames(
        sourceTree: CallTree,
        callNodeMap: IdToDescriptionMap<CallNode>,
        strictLineNumber: Boolean
    ): CallTree {
        if (!containsSyntheticFrame(sourceTree, callNodeMap)) {
            return sourceTree
        }

        // The copy starts from the root's method id and line number; the walk below fills it in.
        val mergedTree = sourceTree.copyNode(sourceTree.methodId(), sourceTree.getLineNumber())
        mergedTree.addChildFrom(sourceTree)

        sourceTree.visit(object : TreeVisitor<CallTree>() {
            // For each open node, stack holds the attach point that was current when the node was
            // entered, so postVisit restores it on the way back up.
            private val stack = NodeStack<CallTree>()
            private var current = mergedTree
            private var firstNode = true

            override fun preVisit(tree: CallTree): Boolean {
                stack.push(current)
                // The root is already represented by mergedTree.
                if (firstNode) {
                    firstNode = false
                } else if (!isSyntheticOrTruncated(tree, callNodeMap)) {
                    // With strict line numbers, a node with current's own method id is passed to
                    // addChild and current does not move. Otherwise replaceChild returns the node
                    // that becomes the attach point for this subtree.
                    if (strictLineNumber && current.methodId() == tree.methodId()) {
                        current.addChild(tree)
                    } else {
                        current = current.replaceChild(tree, false, CallTree.DEFAULT_ARG)
                    }
                }
                return true
            }

            override fun postVisit(tree: CallTree) {
                current = stack.pop()
            }
        })

        return mergedTree
    }

    private fun containsSyntheticFrame(tree: CallTree, callNodeMap: IdToDescriptionMap<CallNode>): Boolean {
        var hasSpecial = false
        tree.visit(object : TreeVisitor<CallTree>() {
            override fun preVisit(tree: CallTree): Boolean {
                if (isSyntheticOrTruncated(tree, callNodeMap)) {
                    hasSpecial = true
                }
                // Once a frame is found, preVisit returns false for every later node.
                return !hasSpecial
            }
        })
        return hasSpecial
    }

    private fun isSyntheticOrTruncated(tree: CallTree, callNodeMap: IdToDescriptionMap<CallNode>): Boolean {
        // Methods without a description never count as synthetic.
        val node = callNodeMap.getDescription(tree.methodId()) ?: return false
        val kind = node.classInfo()?.kind()
        return if (keepSplitting) {
            kind == NodeKind.SYNTHETIC_NODE || kind == NodeKind.TRUNCATED_TRACES
        } else {
            NodeKind.isFrameKind(kind)
        }
    }

    @JvmStatic
    fun prepareTree(sourceTree: CallTree, mergeSameMethod: Boolean) {
        sourceTree.visit(object : TreeVisitor<CallTree>() {
            override fun postVisit(tree: CallTree) {
                // Without merging, every node's line key is set to 0.
                if (!mergeSameMethod) {
                    tree.setLineKey(0)
                }
                // After each node's subtree has been visited, its call site data is reset and its
                // children collection is cleared.
                tree.callSiteData()?.reset()
                val children = tree.children()
                if (children != null && children.isNotEmpty()) {
                    children.clear()
                }
            }
        })
    }

    // A recursive call reached again through the same caller contributes no value.
    private fun countNode(sourceTree: CallTree, eliminateRecursion: Boolean, tree: CallTree): Values {
        val currentValue = tree.getValue()
        val currrentCallCount = tree.callCount()

        val firstParent = tree.parent()
        var parent = tree.parent()
        // The walk stops before checking a node that sits directly under the root.
        while (parent != null && parent.parent() != sourceTree) {
            // Take root→X→A→X→A. For the inner A, the immediate parent is X. Walking up reaches
            // the outer A, whose parent is also X, so this X→A call is a repeat and returns value
            // 0 (and count 0 with eliminateRecursion).
            if (parent.methodId() == tree.methodId()) {
                val ffirstParent = firstParent?.methodId()
                val pparent = parent.parent()

                if (ffirstParent == pparent?.methodId()) {
                    return Values(if (eliminateRecursion) 0 else currrentCallCount, 0)
                }
            }
            parent = parent.parent()
        }

        return Values(currrentCallCount, currentValue)
    }

    // A call nested inside another invocation of the same method contributes no value.
    private fun countNodeSkippingRecursion(sourceTree: CallTree, eliminateRecursion: Boolean, tree: CallTree): Values {
        val currentValue = tree.getValue()
        val currrentCallCount = tree.callCount()

        var parent = tree.parent()
        // Every ancestor up to the root is checked. In root→A→B→A, the inner A finds the outer A
        // and adds value 0, since the outer A's value already covers it.
        while (parent != sourceTree) {
            if (parent != null && parent.methodId() == tree.methodId()) {
                return Values(if (eliminateRecursion) 0 else currrentCallCount, 0)
            }
            parent = parent?.parent()
        }

        return Values(currrentCallCount, currentValue)
    }
}
