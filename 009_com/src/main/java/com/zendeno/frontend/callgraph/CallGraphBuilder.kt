@file:JvmName("CallGraphBuilder")

package com.zendeno.frontend.callgraph

import com.zendeno.agent.util.collections.SimpleStack
import com.zendeno.core.heap.CallInfo
import com.zendeno.core.heap.CallTreeNode
import com.zendeno.core.heap.EntryKind
import com.zendeno.core.heap.MethodInfo
import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.model.methods.MethodTable
import com.zendeno.core.model.views.CallTreeViewSettings
import com.zendeno.core.model.views.NameFormat
import com.zendeno.core.model.views.ViewSettings
import com.zendeno.core.util.VisitorAdapter
import com.zendeno.frontend.removal.ColumnSet
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.hash.TLongObjectHashMap

/**
 * Read once when the file is loaded. Both default to false, so interface bridges are merged and
 * every synthetic kind is removed.
 */
private val keepInterfaceBridges = java.lang.Boolean.getBoolean("zendeno.graphKeepInterfaceBridges")
private val keepSplitting = java.lang.Boolean.getBoolean("zendeno.graphKeepSplitting")

fun build(zeroRecursive: Boolean, showBci: Boolean,
          methods: MethodTable?,
          retainTreeNodes: Boolean,
          nodeKinds: Set<ThreadRecord>?,
          configuration: ColumnSet, view: ViewSettings<*>, tree: CallTreeNode): CallGraph {

    // Without a method table no call can be resolved, so the result is an empty graph around the
    // unchanged tree.
    if (methods == null) {
        return CallGraph(emptyList(), emptyList(), TLongObjectHashMap<MethodNode<CallInfo>>(), nodeKinds, configuration, view, tree)
    }

    // interface bridge methods are merged with the method they delegate to
    if (retainTreeNodes && view is CallTreeViewSettings && view.nameFormat == NameFormat.METHOD) {
        // Mutates the passed tree in place before any other step.
        mergeWrapperFrames(tree, methods)
    }

    // refactor the tree and get rid of the synthetic nodes...
    clearNodeDetails(tree, retainTreeNodes)
    // When names are coarser than methods, consecutive nodes with the same key collapse into one.
    val uniformTree: CallTreeNode = splitNodes(tree, methods, view.nameFormat != NameFormat.METHOD)

    val nodesById = TLongObjectHashMap<MethodNode<CallInfo>>()
    val edgeTable = HashMap<MethodEdge<CallInfo>, MethodEdge<CallInfo>>()

    uniformTree.visit(object : VisitorAdapter<CallTreeNode>() {

        private fun collectNode(treeNode: CallTreeNode): Boolean {
            // The root only acts as a container: it gets no graph node, and no edges start from
            // it.
            if (treeNode != uniformTree) {

                val parent = treeNode.parent

                val call = methods.getCall(treeNode.nodeKey)

                val line = if (showBci) treeNode.lineNumber else 0.toShort()

                // add a node -- one graph node per method
                var graphNode: MethodNode<CallInfo>? = null
                if (call != null) {
                    val methodId = call.methodId

                    // Nodes are keyed by method id, so every occurrence of a method in the tree
                    // adds to one graph node.
                    var methodNode = nodesById.get(methodId)
                    if (methodNode == null) {
                        methodNode = MethodNode(call)
                        nodesById.put(methodId, methodNode)
                    }

                    // A recursive re-entry adds its count (or 0 with zeroRecursive) but no value,
                    // because the outer occurrence's value already includes it.
                    val values = directValuesIfRecursive(uniformTree, zeroRecursive, treeNode)

                    methodNode.value = methodNode.value + values.value
                    methodNode.count = methodNode.count + values.count
                    // Self value is added for every occurrence, recursive or not. For example,
                    // value 100 with childrenValue 70 adds 30.
                    methodNode.selfValue = methodNode.selfValue + (treeNode.value - treeNode.childrenValue)
                    graphNode = methodNode
                }

                // add an edge from the parent's method
                if (parent != null && parent != uniformTree) {
                    val parentCall = methods.getCall(parent.nodeKey)
                    if (parentCall != null && graphNode != null) {
                        val parentMethodId = parentCall.methodId
                        var parentNode = nodesById.get(parentMethodId)
                        if (parentNode == null) {
                            parentNode = MethodNode(parentCall)
                            nodesById.put(parentMethodId, parentNode)
                        }

                        val newEdge = MethodEdge(parentNode, graphNode, line)
                        // Equal edges resolve to the first stored instance, so repeated
                        // caller/callee/line triples accumulate on one MethodEdge.
                        val edge = edgeTable.getOrPut(newEdge) { newEdge }

                        // Edge recursion is judged by the same caller→callee pair appearing higher
                        // up, not by the callee alone.
                        val edgeStats = inheritedValuesIfRecursive(uniformTree, zeroRecursive, treeNode)
                        edge.count = edge.count + edgeStats.count
                        edge.value = edge.value + edgeStats.value
                    }
                }
            }
            return true
        }

        // nodes and their incoming edges are collected on the way down
        override fun preVisit(node: CallTreeNode): Boolean {
            return collectNode(node)
        }
    })

    // Order follows the hash maps, not the tree.
    val nodes = nodesById.valueCollection().toList()
    val edges = edgeTable.values.toList()
    val graph = CallGraph(nodes, edges, nodesById, nodeKinds, configuration, view, uniformTree)

    graph.postProcessCreation()

    return graph
}

/** removes interface bridge frames and attaches their only child to the bridge's parent */
private fun mergeWrapperFrames(tree: CallTreeNode, methods: MethodTable) {
    if (!keepInterfaceBridges) {
        val toBeRemoved = ArrayList<Pair<CallTreeNode, CallTreeNode>>()

        tree.visit(object : VisitorAdapter<CallTreeNode>() {
            // Runs in post-order, so a bridge is removed only after its subtree has been visited.
            // Its child is re-attached after the traversal.
            override fun postVisitShouldRemove(node: CallTreeNode): Boolean {
                val parent = node.getParent()
                if (parent != null) {
                    val call = methods.getCall(node.nodeKey)
                    if (call != null) {
                        val declaringClass = call.declaringClass
                        if (declaringClass != null && declaringClass.isInterface() && node.getChildCount() == 1) {
                            val child = node.getChild(0)
                            // Requires equal sample counts, and either both values below 5000 or
                            // the child above 95% of the bridge. For example, bridge 10000 with
                            // child 9600 merges, but with child 9400 it does not.
                            if (child.sampleCount == node.sampleCount) {
                                // merge only if the child carries (almost) all of the wrapper's value
                                if (child.value < 5000 && node.value < 5000 || child.value > 0.95 * node.value) {
                                    // the child must have the same method name and signature
                                    val childCall = methods.getCall(child.nodeKey)
                                    if (childCall != null) {
                                        if (childCall.getMethodName() == call.getMethodName() && childCall.getMethodSignature() == call.getMethodSignature()) {
                                            // The child takes the line number of the bridge's
                                            // parent.
                                            child.lineNumber = parent.lineNumber
                                            toBeRemoved.add(Pair(parent, child))
                                            return true
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return false
            }
        })

        // perform the removal
        for (removable in toBeRemoved) {
            val parent = removable.first
            val child = removable.second
            // find a matching node with the same line number
            if (parent.findChildByKey(MethodInfo(child.nodeKey, CallTreeNode.normalizeLine(child.lineNumber))) == null) {
                parent.addChild(child)  // no merge
            } else {
                parent.copyNode(child, true, CallTreeNode.NODE_FACTORY)
            }

        }

    }
}

/**
 * Returns the same tree when no synthetic node exists. Otherwise it builds a copy without
 * synthetic nodes, whose children move up to the nearest kept ancestor.
 */
private fun splitNodes(
        tree: CallTreeNode,
        methods: MethodTable,
        mergePossible: Boolean): CallTreeNode {    // mergePossible == true allows merging of consecutive nodes with the same key
    return if (!subtreeHasSynthetic(tree, methods)) tree else {
        // we first need to copy all nodes (removing synthetic splits)
        val root = tree.createNode(tree.nodeKey, tree.lineNumber)
        root.copyTotals(tree)

        // during the visit, visitor goes DOWN and creates new nodes in the new tree EXCEPT FOR REMOVABLE
        // ONLY NONREMOVABLE FROM THE OLD TREE ARE ADDED TO THE NEW TREE, BUT WITH CORRESPONDING NODEKEYS!!

        // then when we're back, the previous current node is restored
        tree.visit(object : VisitorAdapter<CallTreeNode>() {
            private val stack = SimpleStack<CallTreeNode>()
            private var current: CallTreeNode = root
            private var first = true

            override fun preVisit(node: CallTreeNode): Boolean {

                // Pushed for every node, including synthetic ones, so the pop in postVisit always
                // restores the matching attachment point.
                stack.push(current)
                // The root was copied in advance, so the first visited node is not copied again.
                if (first) {
                    first = false
                } else
                if (!isSyntheticNode(node, methods)) {
                    // current is the nearest kept ancestor, so A→synthetic→A also collapses into
                    // one A.
                    if (mergePossible && current.nodeKey == node.nodeKey) {
                        current.onChildAttached(node)   // consecutive nodes with the same nodekey are merged
                    } else {
                        current = current.copyNode(node, false, CallTreeNode.NODE_FACTORY)
                    }
                }
                return true
            }

            override fun postVisit(node: CallTreeNode) {
                current = stack.pop()
            }
        })

        root
    }
}

private fun subtreeHasSynthetic(tree: CallTreeNode, methods: MethodTable): Boolean {
    var subtreeHasSynthetic = false
    tree.visit(object : VisitorAdapter<CallTreeNode>() {
        override fun preVisit(node: CallTreeNode): Boolean {
            if (isSyntheticNode(node, methods)) {
                subtreeHasSynthetic = true
            }
            // Once a synthetic node is found, returning false stops further descent.
            return !subtreeHasSynthetic
        }
    })
    return subtreeHasSynthetic
}

private fun isSyntheticNode(node: CallTreeNode, methods: MethodTable): Boolean {
    // A key without a call is never synthetic.
    val call = methods.getCall(node.nodeKey)
    return if (call != null) {
        val cls = call.declaringClass
        val kind = cls?.entryKind
        // With keepSplitting, only these two kinds count. Otherwise every kind
        // EntryKind.isSynthetic accepts counts.
        if (keepSplitting)
            kind == EntryKind.SYNTHETIC_NODE || kind == EntryKind.TRUNCATED_TRACES   // split only at synthetic and truncated nodes
        else
            EntryKind.isSynthetic(kind)                              // get rid of the synthetic nodes by default
    } else false
}

fun clearNodeDetails(tree: CallTreeNode, retainTreeNodes: Boolean) {
    tree.visit(object : VisitorAdapter<CallTreeNode>() {
        override fun postVisit(node: CallTreeNode) {
            // Counts are kept when tree nodes are retained. Extra data and annotations are always
            // cleared.
            if (!retainTreeNodes) {
                node.setCount(0)
            }
            val data = node.extraData
            if (data != null) {
                data.reset()
            }
            val value = node.annotations
            if (value != null && !value.isEmpty())
                value.clear()
        }
    })
}

/** count and value of the edge into [node]; the value is dropped (and the count if [zeroRecursive]) if the same edge occurs further up below [root]. */
private fun inheritedValuesIfRecursive(root: CallTreeNode, zeroRecursive: Boolean, node: CallTreeNode): Values {
    val value = node.value
    val sampleCount = node.sampleCount
    val nodeParent = node.getParent()
    var ancestor = node.getParent()

    // Stops before the root's direct children, which have no incoming graph edge to compare. In
    // main→a→b→a→b, the inner a→b matches the outer one and contributes no value.
    while (ancestor != null && ancestor.getParent() != root) {
        // check key
        if (ancestor.nodeKey == node.nodeKey &&
                (nodeParent?.nodeKey) == (ancestor.getParent()?.nodeKey)) {
            return Values(if (zeroRecursive) 0 else sampleCount, 0)
        }
        ancestor = ancestor.getParent()
    }

    // non-recursive edge
    return Values(sampleCount, value)
}

/** count and value of [node]; the value is dropped (and the count if [zeroRecursive]) if the same method occurs further up below [root]. */
private fun directValuesIfRecursive(root: CallTreeNode, zeroRecursive: Boolean, node: CallTreeNode): Values {
    val value = node.value
    val sampleCount = node.sampleCount
    var ancestor = node.getParent()

    // Every ancestor except root is compared. In a→b→a, the inner a contributes no value.
    while (ancestor != root) {
        // check key
        if (ancestor != null && ancestor.nodeKey == node.nodeKey) {
            return Values(if (zeroRecursive) 0 else sampleCount, 0)
        }
        ancestor = ancestor?.getParent()
    }

    // non-recursive node
    return Values(sampleCount, value)
}
