/*
 * Merges a call tree into a flat set of result nodes, one per node key, or into payload groups by
 * entry description, under a fresh root. mergeInternal walks the tree depth first and credits each
 * accepted method node with its time and hits. With paths, it subtracts what deeper recursive
 * frames of the same key already credited; without paths, it subtracts the children's sums to get
 * self time. Each result is stored either flat or with a backward path of its callers built by
 * addToPath. buildPayloadTree uses the same addToPath, so both results share the same path layout
 * below each grouped node.
 */
package com.zendeno.core.execution

import com.zendeno.agent.probe.ProbeConfig
import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.calltree.request.UnprofiledHandling
import com.zendeno.core.snapshot.SnapshotView
import com.zendeno.core.model.CallTreeNode
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.FilterAction
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.model.SyntheticNodeType
import com.zendeno.core.model.ViewFilter
import com.zendeno.core.tree.EntryList
import com.zendeno.core.tree.NodeMetrics
import com.zendeno.core.tree.TreeUtils
import com.zendeno.core.tree.getIntOr
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collections.primitive.CountMap
import com.zendeno.core.util.collections.primitive.NodeMap
import com.zendeno.core.util.stack.EntryStack
import java.util.IdentityHashMap

/**
 * recursive decides whether sumValues and sumCounts descend into root-type children or read their
 * stored root metrics.
 */
class CallTreeMerger(view: SnapshotView, entries: EntryList, private val recursive: Boolean) : CallTreeBase<CallTreeMerger>(view, entries) {
    /**
     * One frame per visited node when paths are used. time and count collect amounts already
     * credited by deeper calls of the same key, and the frame subtracts them when it finishes.
     */
    private data class StackEntry(val callTree: CallTreeNode2) {
        var time: Long = 0
        var count: Int = 0
    }

    /**
     * Only entries whose type equals the probe type and that have a description contribute. Their
     * time at scope depth and their count go to a per-description child of root, or to a synthetic
     * operation child under it, and then along the node's ancestors up to tree.
     */
    fun buildPayloadTree(tree: CallTreeNode, scope: CallTreeScope, probe: ProbeConfig): CallTreeNode {
        val root = tree.createNode(0L, 0)!! as CallTreeNode
        val treeLevel: Int = scope.getDepth()
        val descriptions = HashMap<String, DescriptionNode>()

        tree.accept(object : TreeVisitor<CallTreeNode2>() {
            override fun postVisit(node: CallTreeNode2) {
                val entries = node.getEntries()
                if (entries != null) {
                    for (entry in entries) {
                        val description = entry.getDescription()
                        if (entry.getType() == probe.getType() && description != null) {
                            // getOrPut appends the description node to root only the first time a
                            // description appears, so repeated descriptions share one child.
                            val descriptionNode = descriptions.getOrPut(description) {
                                DescriptionNode(description).also { root.appendChild(it) }
                            }

                            val time = entry.getTime(treeLevel)
                            val count = entry.getCount()

                            // Without deferred operations, addToPath credits the description node
                            // itself. Otherwise addOperation credits it and the path hangs under
                            // an async, deferred or direct child. Async applies only to deferred
                            // entries when the probe is async.
                            val finalNode = if (!probe.isDeferredOperations()) descriptionNode
                            else if (entry.isDeferred() && probe.isAsync()) addOperation(
                                descriptionNode,
                                SyntheticNodeType.ASYNC_OPERATIONS,
                                time,
                                count
                            )
                            else if (entry.isDeferred()) addOperation(
                                descriptionNode,
                                SyntheticNodeType.DEFERRED_OPERATIONS,
                                time,
                                count
                            )
                            else addOperation(descriptionNode, SyntheticNodeType.DIRECT_OPERATIONS, time, count)

                            addToPath(node, finalNode, tree, time, count)

                            // Secondary payloads always go to the description node, whichever
                            // operation child was chosen.
                            val secondaryPayloads = entry.getSecondaryPayloads()
                            if (secondaryPayloads != null)
                                for (secondaryPayload in secondaryPayloads)
                                    descriptionNode.addSecondaryPayload(secondaryPayload)
                        }
                    }
                }
            }

            private fun addOperation(descriptionNode: DescriptionNode, nodeType: SyntheticNodeType, time: Long, count: Int): CallTreeNode {
                descriptionNode.addValues(time, count)
                // The synthetic child is keyed by the root method id and the type's code, so each
                // description gets at most one child per operation type.
                return descriptionNode.findChildNode(ObjectLocation(getRootMethod().getId(), nodeType.code), CallTreeNode2.FACTORY)
            }
        })

        return root
    }

    fun mergeById(
        tree: CallTreeNode2,
        handling: UnprofiledHandling,
        usePaths: Boolean,
        withCounts: Boolean,
        keepPaths: Boolean,
        id: Long
    ): CallTreeNode2 {
        // With limit 0 every matching result is attached, in map order.
        return mergeInternal(tree, handling, usePaths, withCounts, 0, keepPaths) { descriptor -> descriptor.getId() == id }
    }

    @JvmOverloads
    fun mergeFiltered(
        tree: CallTreeNode2,
        handling: UnprofiledHandling,
        usePaths: Boolean,
        withCounts: Boolean,
        filter: ViewFilter?,
        limit: Int = 0,
        keepPaths: Boolean = true
    ): CallTreeNode2 {

        // A null filter accepts every descriptor.
        return mergeInternal(
            tree, handling, usePaths, withCounts, limit, keepPaths, if (filter == null) {
                { true }
            } else {
                // Results are cached by descriptor identity, so the filter runs at most once per
                // distinct descriptor object in a merge.
                val memo = IdentityHashMap<MethodDescriptor2, Boolean>()
                fun predicate(descriptor: MethodDescriptor2): Boolean {
                    val classInfo = descriptor.getClassInfo()
                    // Native-library classes always pass; other classes pass only when the filter
                    // classifies the name as PROFILED.
                    return classInfo?.isNativeLibrary == true || filter.match(nameOf(descriptor)) == FilterAction.PROFILED
                }

                { descriptor: MethodDescriptor2 -> memo.getOrPut(descriptor) { predicate(descriptor) } }
            }
        )
    }

    private fun mergeInternal(
        tree: CallTreeNode2,
        handling: UnprofiledHandling,
        usePaths: Boolean,
        withCounts: Boolean,
        limit: Int,
        keepPaths: Boolean,
        predicate: (MethodDescriptor2) -> Boolean
    ): CallTreeNode2 {

        val separate: Boolean = (handling == UnprofiledHandling.SEPARATE)

        // method is the result root, results maps each node key to its merged node, and counts
        // tracks the open frames per key on the current path.
        val method = tree.createNode(0L, 0)
        val results = NodeMap<CallTreeNode2>()
        val rootEntry = StackEntry(tree)
        val entries = EntryStack<StackEntry>()
        val counts = CountMap()

        tree.accept(object : TreeVisitor<CallTreeNode2>() {
            // The visited tree root is never pushed, so push and pop stay paired only for its
            // descendants.
            override fun preVisit(node: CallTreeNode2): Boolean {
                if (node != tree && usePaths) {
                    entries.push(StackEntry(node))
                    getIntOr(counts, node.getKey(), counts.countOf(node.getKey()) + 1)
                }
                return true
            }

            override fun postVisit(node: CallTreeNode2) {
                if (node != tree) {
                    var recursiveCall = false
                    var entry = rootEntry
                    if (usePaths) {
                        val count = counts.countOf(node.getKey())
                        getIntOr(counts, node.getKey(), count - 1)
                        // A count above 1 means an enclosing frame of the same key is still open.
                        // For example, in a->b->a the inner a sees count 2.
                        recursiveCall = count > 1
                        // postVisit runs in reverse of preVisit, so the popped frame is this
                        // node's own. Without paths, entry stays rootEntry with zero time and
                        // count, so nothing is subtracted.
                        entry = entries.pop()
                    }
                    val descriptor = methodOf(node)
                    // A node passes if unprofiled methods are kept separate, if it has no
                    // grandparent, if it has no method, or if its method is not skippable.
                    if (separate || node.getParent()?.getParent() == null || descriptor == null || !isSkippable(descriptor)) {
                        if (descriptor != null && descriptor.getId() != getRootMethod().getId()) {
                            val classInfo = descriptor.getClassInfo()
                            // The root method, special trace modes and predicate rejects return
                            // before any result is touched.
                            if (isSpecial(classInfo?.traceMode) || !predicate(descriptor)) return
                            // Example without paths: a node value of 100 with children summing to
                            // 70 gives a self time of 30. Hits are reduced by child counts only
                            // when withCounts is set.
                            var time = node.getValue() - entry.time
                            if (!usePaths) time -= sumValues(node, separate)
                            var hits = node.getHitCount() - entry.count
                            if (!usePaths && withCounts) hits -= sumCounts(node, separate)
                            // Amounts that are zero or negative are dropped, so no empty result
                            // nodes are created.
                            if (time > 0 || hits > 0) {
                                val key = node.getKey()
                                var resultNode = results.get(key)
                                if (resultNode == null) {
                                    resultNode = method.createNode(key, 0)
                                    // In flat mode, each new result node gets one TerminalNode
                                    // child, and values are added to the node itself instead of
                                    // along a path.
                                    if (!keepPaths) {
                                        resultNode.appendChild(CallTreeNode2.TerminalNode())
                                    }
                                    results[key] = resultNode
                                }
                                if (!keepPaths) {
                                    resultNode.addValues(time, hits)
                                } else {
                                    // The path starts at the parent, so the result node's
                                    // descendants list its callers back toward the tree root.
                                    addToPath(node.getParent(), resultNode, tree, time, hits)
                                }
                                // enclosing frames of the same method must not count this amount again
                                if (usePaths && recursiveCall) {
                                    // Example: outer a has 100 and inner a has 40. Inner a adds 40
                                    // to the outer frame, so the outer adds only 100-40=60, for a
                                    // total of 100 instead of 140.
                                    for (stackEntry in entries) {
                                        if (stackEntry.callTree.getKey() == node.getKey()) {
                                            stackEntry.time += time
                                            if (withCounts) stackEntry.count += hits
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
        // A nonzero limit attaches the results with the largest values first. A negative limit
        // still attaches one, because the check follows the first append.
        if (limit != 0) {
            var added = 0
            val list = ArrayList<CallTreeNode2>(results.values)
            if (list.size > 1) {
                list.sortWith(Comparator { o1, o2 -> compareValues(o2.getValue(), o1.getValue()) })
            }

            for (resultNode in list) {
                method.appendChild(resultNode)
                added++
                if (added >= limit) break
            }
        } else {
            for (resultNode in results.values) {
                method.appendChild(resultNode)
            }
        }

        TreeUtils.clearFlags(method)
        return method!!
    }

    /**
     * Credits target, then walks up from start, reusing or creating one child per ancestor
     * location beneath the previous path node. It stops at null, at stop, or at a key-0 node.
     */
    private fun addToPath(start: CallTreeNode2?, target: CallTreeNode2, stop: CallTreeNode2, time: Long, count: Int) {
        var current = start
        var pathNode = target
        pathNode.addValues(time, count)

        while (current != null && current != stop && current.getKey() != 0L) {
            pathNode = pathNode.getOrCreateChild(current.getLocation(), CallTreeNode2.FACTORY)

            pathNode.addValues(time, count)
            current = current.getParent()
        }

        // no ancestor was added: end the path with a root location
        if (current == start) {
            pathNode.getOrCreateChild(
                ObjectLocation(
                    0, 0
                ), CallTreeNode2.FACTORY
            ).addValues(time, count)
        }

    }

    /**
     * Root-type children recurse when recursive is set, or else give rootValue (0 if not
     * NodeMetrics). When not separate, collapsible children are summed through to their own
     * children.
     */
    private fun sumValues(node: CallTreeNode2, separate: Boolean): Long {
        var total = 0L
        node.childIterator.forEach { child ->
            val value = if (isRootNode(child) && recursive)
                sumValues(child, separate)
            else if (isRootNode(child))
                (child as? NodeMetrics)?.rootValue ?: 0L
            else if (!separate)
                if (isCollapsible(child)) sumValues(child, separate) else child.getValue()
            else
                child.getValue()
            total += value
        }
        return total
    }

    /**
     * Mirrors sumValues, using hit counts and sampleCount in place of values and rootValue.
     */
    private fun sumCounts(node: CallTreeNode2, separate: Boolean): Int {
        var total = 0
        node.childIterator.forEach { child ->
            val value = if (isRootNode(child) && recursive)
                sumCounts(child, separate)
            else if (isRootNode(child))
                (child as? NodeMetrics)?.sampleCount ?: 0
            else if (!separate)
                if (isCollapsible(child)) sumCounts(child, separate) else child.getHitCount()
            else
                child.getHitCount()
            total += value
        }
        return total
    }
}
