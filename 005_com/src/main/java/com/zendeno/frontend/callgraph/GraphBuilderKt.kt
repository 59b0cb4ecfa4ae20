/*
 * Turns a call tree into a method-level call graph. build may first fold hidden-class bridge
 * nodes, then clears per-node counts and entries and drops synthetic nodes into a copy of the
 * tree. It then walks the tree in preorder, merging tree nodes into one MethodNode per method key
 * and parent-child pairs into MethodEdges. Two cost helpers discount recursion so that a repeated
 * method's value is not counted twice. Two system properties, read once, turn off bridge folding
 * and narrow what counts as synthetic.
 */
package com.zendeno.frontend.callgraph

import com.zendeno.agent.util.collection.SampleList
import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.calltree.request.ProbeRequest
import com.zendeno.core.calltree.request.TrackingRequest
import com.zendeno.core.snapshot.SnapshotLookup
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.NodeKind
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.model.ThreadRecord
import com.zendeno.core.util.TreeVisitor
import com.zendeno.frontend.noderemoval.RemovalPlan
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.hash.TLongObjectHashMap

/**
 * Each flag is false unless the system property of that name is "true".
 */
private val keepInterfaceBridges = java.lang.Boolean.getBoolean("zendeno.graphKeepInterfaceBridges")
private val keepSplitting = java.lang.Boolean.getBoolean("zendeno.graphKeepSplitting")

fun build(zeroRecursion: Boolean, useLineNumbers: Boolean, snapshot: SnapshotLookup?, keepCounts: Boolean,
          threads: Set<ThreadRecord?>?,
          plan: RemovalPlan, request: TrackingRequest<*>, root: CallTreeNode2): CallGraph {
    // Without a snapshot no method can be resolved, so an empty graph is returned over the
    // untouched root.
    if (snapshot == null) {
        return CallGraph(listOf(), listOf(), TLongObjectHashMap(), threads, plan, request, root)
    }
    if (keepCounts && request is ProbeRequest && request.context == AggregationLevel.METHOD)
        mergeRecursion(root, snapshot)

    clearTree(root, keepCounts)
    // The graph keeps whichever tree comes back, the root itself or a copy. Non-METHOD aggregation
    // lets it collapse a same-key parent and child.
    val tree = rebuildTree(root, snapshot, request.context != AggregationLevel.METHOD)
    val nodes = TLongObjectHashMap<MethodNode<MethodDescriptor2>>()
    val edges = java.util.HashMap<MethodEdge<MethodDescriptor2>, MethodEdge<MethodDescriptor2>>()

    // Preorder means a parent is seen before its children, so the caller MethodNode usually exists
    // already when an edge is made.
    tree.accept(object : TreeVisitor() {
        fun visit(treeNode: CallTreeNode2): Boolean {
            if (treeNode != tree) {
                val parent = treeNode.parent
                val method = snapshot.findMethodDesc(treeNode.key())
                val line: Short = if (useLineNumbers) treeNode.lineNumber else 0
                var node: MethodNode<MethodDescriptor2>? = null
                if (method != null) {

                    node = nodes.getOrPut(method.key()) { MethodNode(method) }
                    // Value is zeroed when the method already appears higher on this stack,
                    // because the outer call's value already contains it.
                    val cost = ancestorRecursionCost(tree, zeroRecursion, treeNode)
                    node.value += cost.value
                    node.count += cost.count
                    // selfValue gets no recursion discount. Each occurrence adds its value minus
                    // sumValues().
                    node.selfValue += treeNode.value - treeNode.sumValues()
                }
                val callee = node

                if (parent != null && parent != tree) {
                    val parentMethod = snapshot.findMethodDesc(parent.key())

                    if (parentMethod != null && callee != null) {
                        val caller = nodes.getOrPut(parentMethod.key()) { MethodNode(parentMethod) }
                        val edge = MethodEdge(caller, callee, line)

                        // Equal edges collapse into the first instance stored, which accumulates
                        // count and value from every tree position of that call.
                        val existingEdge = edges.getOrPut(edge) { edge }
                        // Edges use the narrower test: only a repeat of the same caller-callee
                        // pair is zeroed.
                        val cost = selfRecursionCost(tree, zeroRecursion, treeNode)
                        existingEdge.count += cost.count
                        existingEdge.value += cost.value
                    }
                }

            }
            return true
        }

        override fun preVisit(o: Any): Boolean {
            return visit(o as CallTreeNode2)
        }
    })
    val graph = CallGraph(nodes.valueCollection().toList(), edges.values.toList(), nodes, threads, plan, request, tree)
    graph.postProcessCreation()
    return graph
}

/**
 * Folds a hidden-class node that forwards to a single child with the same method name and
 * signature, moving the child to the hidden node's parent. For example, with equal hit counts,
 * values 10000 and 9600 qualify (9600 > 9500) but 10000 and 9400 do not, while 3000 and 4000
 * qualify under the 5000 floor.
 */
private fun mergeRecursion(root: CallTreeNode2, snapshot: SnapshotLookup) {
    if (!keepInterfaceBridges) {
        val merges = arrayListOf<kotlin.Pair<CallTreeNode2, CallTreeNode2>>()

        root.accept(object : TreeVisitor() {

            fun visit(node: CallTreeNode2): Boolean {

                // childNode holds the hidden node's parent, which receives the child and lends it
                // its line number.
                val childNode = node.parent
                if (childNode != null) {
                    val method = snapshot.findMethodDesc(node.key())
                    if (method != null) {
                        val classInfo = method.classInfo()
                        if (classInfo != null && classInfo.isHidden && node.childCount == 1) {
                            // The single child must carry about the same time as the hidden node
                            val child = node.getChild(0)
                            if (child.hitCount == node.hitCount &&
                                    ((child.value < 5000 && node.value < 5000) || (child.value > .95 * node.value))
                            ) {
                                val childMethod = snapshot.findMethodDesc(child.key())
                                if (childMethod != null && childMethod.getMethodName() == method.getMethodName()
                                        && childMethod.getMethodSignature() == method.getMethodSignature()
                                ) {
                                    child.setLineNumber(childNode.lineNumber)
                                    merges.add(kotlin.Pair(childNode, child))
                                    return true
                                }
                            }
                        }
                    }
                }
                return false
            }

            override fun postVisitShouldRemove(o: Any): Boolean {
                return visit(o as CallTreeNode2)
            }
        })
        // Reattaching waits until the walk ends, so the tree is not reshaped mid-traversal. If a
        // child with the same key and line already exists, addChildNode with true is used instead
        // of appendChild.
        for (pair in merges) {
            val parent = pair.first
            val child = pair.second
            if (parent.findChildByKey(ObjectLocation(child.key(), CallTreeNode2.lineKey(child.lineNumber))) == null) {
                parent.appendChild(child)
            } else {
                parent.addChildNode(child, true, CallTreeNode2.FACTORY)
            }
        }
    }
}


// Copies the tree without its synthetic nodes, or returns it as is if it has none
private fun rebuildTree(root: CallTreeNode2, snapshot: SnapshotLookup, aggregated: Boolean): CallTreeNode2 {
    if (!hasSyntheticDescendant(root, snapshot)) {
        return root
    }
    // The copy stands for root, so the first callback (root itself) only pushes. Each preVisit
    // push is matched by a postVisit pop, restoring current after a subtree.
    val copy = root.createNode(root.key(), root.lineNumber)
    copy.copyCounts(root)
    root.accept(object : TreeVisitor() {
        private val stack = SampleList<CallTreeNode2>()
        private var current = copy
        private var first = true

        fun visit(node: CallTreeNode2): Boolean {
            stack.push(current)
            if (first) {
                first = false;
            } else if (!checkSynthetic(node, snapshot)) {
                // When aggregated, a same-key child goes to onChildRemoved instead of nesting, and
                // its children attach to the current copy.
                if (aggregated && current.key() == node.key()) {
                    current.onChildRemoved(node)
                } else {
                    current = current.addChildNode(node, false, CallTreeNode2.FACTORY)
                }
            }
            return true;
        }

        fun restore() {
            current = stack.pop()
        }
        override fun preVisit(o: Any): Boolean {
            return visit(o as  CallTreeNode2)
        }

        override fun postVisit(o: Any) {
           restore()
        }

    })
    return copy
}

/**
 * Checks root too. After the first hit preVisit returns false, so no further children are entered.
 */
private fun hasSyntheticDescendant(root: CallTreeNode2, snapshot: SnapshotLookup): Boolean {
    var found = false
    root.accept(object : TreeVisitor() {
        fun visit(node: CallTreeNode2): Boolean {
           if (checkSynthetic(node, snapshot)) found = true
            return !found
        }

        override fun preVisit(o: Any): Boolean {
            return visit(o as CallTreeNode2)
        }
    })
    return found
}


/**
 * A node without a method descriptor is never synthetic. With keepSplitting only SYNTHETIC_NODE
 * and TRUNCATED_TRACES count. Otherwise NodeKind.isSynthetic decides, even for a null kind.
 */
private fun checkSynthetic(node: CallTreeNode2, snapshot: SnapshotLookup): Boolean {
    val method = snapshot.findMethodDesc(node.key()) ?: return false
    val classInfo = method.classInfo()
    val kind = classInfo?.traceMode

    if (keepSplitting) {
        return (kind == NodeKind.SYNTHETIC_NODE) || (kind == NodeKind.TRUNCATED_TRACES)
    } else {
        return NodeKind.isSynthetic(kind)
    }

}


/**
 * Runs after each node's children. count is zeroed unless keepCounts is set, and the aggregate and
 * entries are always cleared.
 */
fun clearTree(root: CallTreeNode2, keepCounts: Boolean) {
    root.accept(object : TreeVisitor() { fun visit(node: CallTreeNode2)  {
         if (!keepCounts) node.count = 0;
        node.getAggregate()?.clear()
            val list = node.entries
            if (list != null && list.isNotEmpty()) {
                list.clear()
            }
    }

        override fun postVisit(o: Any) {
            visit(o as CallTreeNode2)
        }
    })
}

// A call that repeats an ancestor with the same caller adds no value of its own
private fun selfRecursionCost(root: CallTreeNode2, zeroRecursion: Boolean, node: CallTreeNode2): CountValue {
    val value = node.value
    val hits = node.hitCount
    val parent = node.parent
    var ancestor = node.parent
    // The ancestor directly below root is never compared. For f -> g -> f -> g, the last g finds
    // ancestor g whose parent is f like its own, so it adds 0 value.
    while (ancestor != null && ancestor.parent != root) {
        if (ancestor.key() == node.key() && parent?.key() == ancestor.parent?.key()
        ) {
            // zeroRecursion also drops the hit count. Otherwise only the value is zeroed.
            return CountValue(if (zeroRecursion) 0 else hits, 0)
        }
        ancestor = ancestor.parent
    }
    return CountValue(hits, value)
}


// A call that repeats any ancestor adds no value of its own
private fun ancestorRecursionCost(root: CallTreeNode2, zeroRecursion: Boolean, node: CallTreeNode2): CountValue {
    val value = node.value
    val hits = node.hitCount
    var ancestor = node.parent
    // Compares by key alone, up to but excluding root. For f -> g -> f, the inner f adds 0 value.
    while (ancestor != root) {
        if (ancestor != null && ancestor.key() == node.key()) {
            return CountValue(if (zeroRecursion) 0 else hits, 0)
        }
        ancestor = ancestor?.parent
    }
    return CountValue(hits, value)
}
