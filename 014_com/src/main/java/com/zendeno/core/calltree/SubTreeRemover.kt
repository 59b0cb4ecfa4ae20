package com.zendeno.core.calltree

import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.calltree.request.ProfileFilters as CallTreeFilter
import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.SyntheticNodeType
import com.zendeno.core.tree.NodeMapper as CallTreeMapper
import com.zendeno.core.util.NodeVisitor
import com.zendeno.core.util.TreeVisitor
import java.util.ArrayDeque

/**
 * Removes the parts of a call tree that a call tree filter names: the nodes of excluded ids (method,
 * class or package nodes, as the tree is aggregated at the given level), the thread states it
 * leaves out, the subtrees at its start paths and the own time of the nodes at its end paths.
 * Every node holds the time of its children, so what is removed is subtracted from all nodes
 * above it as well. The result is a new tree; the source tree is not changed.
 */
class SubTreeRemover(
    methodMappingProvider: MethodMappingProvider,
    private val aggregationLevel: AggregationLevel,
    private val ignoreAsync: Boolean
) {

    /**
     * The synthetic node method: its line number holds the thread state or async kind of a node.
     */
    private val rootId: Long = findSyntheticNodeMethod(methodMappingProvider).methodId

    private var callTreeMapper: CallTreeMapper = CallTreeMapper.IDENTITY

    fun setCallTreeMapper(callTreeMapper: CallTreeMapper) {
        this.callTreeMapper = callTreeMapper
    }

    /**
     * @param adjustCounts  subtract the counts of removed nodes from the nodes above them
     * @param adjustValues  subtract the values of removed nodes from the nodes above them
     */
    fun process(tree: CallTree, filter: CallTreeFilter, adjustCounts: Boolean, adjustValues: Boolean): CallTree {
        if (filter.isEmpty) {
            return tree
        }
        // Exclusions and thread states are removed while copying, then start paths, then end
        // paths; each step subtracts from values already reduced by the one before.
        val result = copyTree(tree, filter, adjustCounts, adjustValues)
        for (path in filter.startPaths.toTypedArray()) {
            applyPath(false, result, path, adjustCounts, adjustValues)
        }
        for (path in filter.endPaths.toTypedArray()) {
            applyPath(true, result, path, adjustCounts, adjustValues)
        }
        result.removeMatching(CallTree.EMPTY_FILTER, true)
        if (result.count < 0) {
            result.setCount(0)
        }
        if (result.value < 0L) {
            result.setValue(0L)
        }
        return result
    }

    private fun copyTree(source: CallTree, filter: CallTreeFilter, adjustCounts: Boolean, adjustValues: Boolean): CallTree {
        // At JEE_SPRING level the nodes carry class ids, as at CLASS level.
        val exclusions = HashSet<Long>()
        for (entry in filter.entries) {
            exclusions.add(entry.time)
        }
        val threadStates = filter.threadStates.mapTo(HashSet()) { it.code }
        val newRoot = source.createNode(0L, 0)
        callTreeMapper.recordChild(source, newRoot)

        @Suppress("UNCHECKED_CAST")
        source.accept(object : TreeVisitor() {
            // The copy of each visited node and the totals removed below it.
            val stack = ArrayDeque<Removed>()

            override fun preVisit(o: Any): Boolean {
                val node = o as CallTree
                val copy: CallTree?
                if (stack.isEmpty()) {
                    copy = newRoot
                } else {
                    val id = node.time
                    val ignored = id in exclusions || id == rootId && node.lineNumber in threadStates
                    if (ignored) {
                        copy = null
                        val parent = stack.peek()
                        if (adjustCounts) {
                            parent.count += node.count
                        }
                        if (adjustValues) {
                            parent.value += node.value
                        }
                    } else {
                        copy = node.createNode(id, node.lineNumber)
                        stack.peek().node.appendChild(copy)
                        callTreeMapper.recordChild(node, copy)
                    }
                }
                if (copy == null) {
                    // The subtree of a removed node is not copied.
                    return false
                }
                copy.copyCounts(node)
                stack.push(Removed(copy))
                return true
            }

            override fun postVisit(o: Any) {
                val removed = stack.pop()
                removed.node.subtractCount(removed.count)
                removed.node.subtractValue(removed.value)
                // An async execution node does not pass what was removed below it to its parent,
                // unless async nodes are ignored.
                val parent = stack.peek()
                if (parent != null && (ignoreAsync || !isAsyncNode(o as CallTree))) {
                    parent.count += removed.count
                    parent.value += removed.value
                }
            }
        } as NodeVisitor<CallTree>)
        return newRoot
    }

    private fun applyPath(endPath: Boolean, tree: CallTree, path: List<IdLineNumberPair>, adjustCounts: Boolean, adjustValues: Boolean) {
        // The nodes above the result, the last one being its parent.
        val ancestors = ArrayList<CallTree>()
        var node: CallTree? = tree
        for (key in path) {
            ancestors.add(node!!)
            node = node.findChildByKey(key)
            if (node == null) {
                return
            }
        }
        if (node == null || ancestors.isEmpty()) {
            return
        }
        var value = node.value
        var count = node.count
        if (endPath) {
            // An end path keeps the node and removes only its own share.
            value -= node.sumValues()
            count -= node.sumCounts()
            node.subtractValue(if (adjustValues) value else 0L)
            node.subtractCount(if (adjustCounts) count else 0)
        } else {
            // A start path removes the whole subtree.
            ancestors.last().removeChild(node)
        }
        for (ancestor in ancestors.asReversed()) {
            if (adjustCounts) {
                ancestor.subtractCount(count)
            }
            if (adjustValues) {
                ancestor.subtractValue(value)
            }
            // Totals above an async execution node are left as they are.
            if (!ignoreAsync && isAsyncNode(ancestor)) {
                break
            }
        }
    }

    private fun isAsyncNode(node: CallTree): Boolean =
        node.time == rootId && node.lineNumber == SyntheticNodeType.ASYNC_EXECUTION.code

    private class Removed(val node: CallTree) {
        var value = 0L
        var count = 0
    }
}
