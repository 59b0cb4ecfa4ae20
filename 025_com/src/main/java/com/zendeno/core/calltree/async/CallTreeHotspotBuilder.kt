/*
 * Turns a call tree into a flat set of hotspot nodes, each optionally carrying a backtrace of the
 * callers that led to it. Both tree builders call buildTree. buildTree walks the source tree once,
 * works out a value and count per visited node and adds them into one node per id, created under
 * the source tree's child keyed (0, 0). It then passes those nodes to that child, sorted and
 * capped when a limit is given, and normalizes it. buildFromPayloads instead walks the tree in
 * post-order and groups payloads by description, with optional direct, deferred or async operation
 * children. Both paths use addHotspotValue to copy the caller chain into the target.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.heap.ProbeMetaData
import com.zendeno.core.calltree.CachedCallTree
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.normalize
import com.zendeno.core.calltree.set
import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.calltree.request.CallTreeScope as CallTreeMode
import com.zendeno.core.calltree.request.UnprofiledHandling as UnprofiledClassesHandling
import com.zendeno.core.model.MethodDescriptor2 as CallNode
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.heap2.ClassFilterType as CompactMode
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.SyntheticNodeType as LineKind
import com.zendeno.core.heap2.ViewFilter as MethodFilter
import com.zendeno.core.model.CallTreeNode2 as PayloadCallTree
import com.zendeno.core.util.TreeVisitor
import java.util.ArrayDeque as FlagStack
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap as PathCounts
import com.zendeno.core.calltree.async.ThreadDataMap
import java.util.IdentityHashMap

/**
 * dropUnprofiled decides how sumValue and sumCount treat unprofiled children: they recurse through
 * them when it is true and take their cached totals when it is false.
 */
open class CallTreeHotspotBuilder(
    methodMappingProvider: MethodMappingProvider,
    filterProvider: FilterProvider,
    val dropUnprofiled: Boolean
) : CallTreeTransformer<CallTreeHotspotBuilder>(methodMappingProvider, filterProvider) {

    /**
     * Builds hotspots with backtraces, keeping only nodes the filter accepts; without methodFilter
     * every node passes. A descriptor passes if its class is excluded or if the view filter rates
     * its mapped method as PROFILED.
     */
    fun buildWithHotspots(
        sourceTree: CallTree,
        unprofiledClassesHandling: UnprofiledClassesHandling,
        trackPaths: Boolean,
        withCount: Boolean,
        methodFilter: MethodFilter?,
        limit: Int = 0
    ): CallTree {
        val filter: (CallNode) -> Boolean
        if (methodFilter == null) {
            filter = { true }
        } else {
            // IdentityHashMap keys by reference, so each descriptor instance is evaluated at most
            // once.
            val cache = IdentityHashMap<CallNode, Boolean>()
            val computeFunction: (CallNode) -> Boolean = { methodDesc ->
                methodDesc.classInfo?.isExcluded == true
                    || methodFilter.compactMode(mapMethod(methodDesc)) == CompactMode.PROFILED
            }
            // filter results are cached per method descriptor
            filter = { cache.computeIfAbsent(it, computeFunction) }
        }
        return buildTree(
            sourceTree, unprofiledClassesHandling, trackPaths, withCount, limit,
            useHotspots = true, filter = filter
        )
    }

    /**
     * Runs the same walk without a limit; the filter keeps only nodes whose id equals threadId,
     * and useHotspots chooses between backtraces and flat totals.
     */
    fun buildWithThreshold(
        sourceTree: CallTree,
        unprofiledClassesHandling: UnprofiledClassesHandling,
        trackPaths: Boolean,
        withCount: Boolean,
        useHotspots: Boolean,
        threadId: Long
    ): CallTree =
        buildTree(
            sourceTree, unprofiledClassesHandling, trackPaths, withCount, 0,
            useHotspots = useHotspots, filter = { it.id == threadId }
        )

    /**
     * Groups payloads of metaData.operationType by description into HotspotTree nodes under the
     * source tree's child keyed (0, 0); payloads without a description are ignored.
     */
    fun buildFromPayloads(
        sourceTree: PayloadCallTree,
        threadStatusSelection: CallTreeMode,
        metaData: ProbeMetaData
    ): PayloadCallTree {
        val resultTree = sourceTree.addOrGetChild(0L, 0) as PayloadCallTree
        // The id of the selected scope picks which time metric is read from each payload.
        val metricIndex = threadStatusSelection.id
        val descriptionToTree = HashMap<String, HotspotTree>()

        sourceTree.accept(object : TreeVisitor() {
            override fun postVisit(o: Any) = collect(o as CallTree)

            fun collect(callTree: CallTree) {
                callTree.payloads?.forEach { payload ->
                    val description = payload.description ?: return@forEach
                    if (payload.type != metaData.operationType) {
                        return@forEach
                    }
                    val hotspot = descriptionToTree.computeIfAbsent(description) {
                        HotspotTree(it).also { node -> resultTree.add(node) }
                    }
                    val time = payload.getTime(metricIndex)
                    val count = payload.count
                    // When the metadata distinguishes deferred operations, the value lands in an
                    // operation child of the hotspot. That child is async if the payload is
                    // deferred and the metadata is async, deferred if only the payload is
                    // deferred, and direct otherwise. addOperation also adds the value to the
                    // hotspot itself.
                    val targetNode = when {
                        !metaData.isDeferredOperations -> hotspot
                        payload.isDeferred && metaData.isAsync ->
                            addOperation(hotspot, LineKind.ASYNC_OPERATIONS, time, count)
                        payload.isDeferred ->
                            addOperation(hotspot, LineKind.DEFERRED_OPERATIONS, time, count)
                        else -> addOperation(hotspot, LineKind.DIRECT_OPERATIONS, time, count)
                    }
                    // Copies the payload's node and its ancestors, up to the source root, as a
                    // backtrace under the chosen node.
                    addHotspotValue(callTree, targetNode, sourceTree, time, count)
                    // Secondary payloads are attached to the hotspot, not to the operation child.
                    payload.secondaryPayloads?.forEach(hotspot::addPayload)
                }
            }

            private fun addOperation(
                hotspot: HotspotTree, kind: LineKind,
                time: Long, count: Int
            ): PayloadCallTree {
                hotspot.add(time, count)
                // The child is keyed by the root node id and the kind's line, so repeated calls
                // reuse one child per kind.
                return hotspot.addOrGetPayloadChild(
                    IdLineNumberPair(rootNode.id, kind.line),
                    CallTree.FACTORY
                )
            }
        })
        return resultTree
    }

    /**
     * Adds value and count to target, then walks up from node. For each ancestor it creates or
     * reuses a child of the previous copy, keyed by that ancestor's key, and adds the same
     * amounts, so target gains an inverted call chain. The walk stops at null, at stopAt or at an
     * id of 0, and stopAt itself is not copied.
     */
    private fun addHotspotValue(
        node: CallTree?, target: CallTree,
        stopAt: CallTree?, value: Long, count: Int
    ) {
        var source = node
        var current = target
        current.add(value, count)
        while (source != null && source != stopAt && source.id != 0L) {
            current = current.addOrGetChild(source.key, CallTree.FACTORY)
            current.add(value, count)
            source = source.parent
        }
        // If the walk copied nothing, because node was null, was stopAt or had id 0, target
        // instead gets a child keyed (0, 0) carrying the value.
        if (source == node) {
            current.addOrGetChild(IdLineNumberPair(0L, 0), CallTree.FACTORY).add(value, count)
        }
    }

    /**
     * Sums the children's values that buildTree subtracts to get self time. Unprofiled children
     * contribute their cached value, or are looked through recursively when dropUnprofiled is set;
     * with branch false, transparent children are looked through too. Example: with
     * dropUnprofiled, a child of 5 plus an unprofiled child holding children of 2 and 3 sums to
     * 10.
     */
    protected fun sumValue(callTree: CallTree, branch: Boolean): Long =
        callTree.subtreeIterator.asSequence().sumOf { child ->
            when {
                !dropUnprofiled && child.isUnprofiled -> (child as? CachedCallTree)?.cachedValue ?: 0L
                dropUnprofiled && child.isUnprofiled -> sumValue(child, branch)
                !branch -> if (child.isTransparent) sumValue(child, branch) else child.value
                else -> child.value
            }
        }

    /**
     * Count counterpart of sumValue, following the same rules for unprofiled and transparent
     * children.
     */
    private fun sumCount(callTree: CallTree, branch: Boolean): Int =
        callTree.subtreeIterator.asSequence().sumOf { child ->
            when {
                !dropUnprofiled && child.isUnprofiled -> (child as? CachedCallTree)?.cachedCount ?: 0
                dropUnprofiled && child.isUnprofiled -> sumCount(child, branch)
                !branch -> if (child.isTransparent) sumCount(child, branch) else child.count
                else -> child.count
            }
        }

    /**
     * With trackPaths, a node's value is its full value minus what nested frames of the same id
     * already recorded, so recursion is counted once. Without trackPaths, the value is self time:
     * the node's value minus its children's, as computed by sumValue.
     */
    private fun buildTree(
        sourceTree: CallTree,
        unprofiledHandling: UnprofiledClassesHandling,
        trackPaths: Boolean,
        withCount: Boolean,
        limit: Int,
        useHotspots: Boolean,
        filter: (CallNode) -> Boolean
    ): CallTree {
        // SEPARATE keeps skipped nodes, and through the branch flag it stops sumValue from looking
        // through transparent children.
        val separate = unprofiledHandling == UnprofiledClassesHandling.SEPARATE
        val targetTree = sourceTree.addOrGetChild(0L, 0)
        // One hotspot per node id, created the first time a positive value or count arrives.
        val hotspots: ThreadDataMap<CallTree> = ThreadDataMap()

        sourceTree.accept(object : TreeVisitor() {
            // Shared zeroed entry that serves as last when paths are not tracked, so nothing is
            // subtracted.
            val entry = StackEntry(sourceTree)
            val stack = FlagStack<StackEntry>()
            // Number of currently open frames per id; an id that is absent reads as 0.
            val pathCounts = PathCounts()

            // Always returns true, so every subtree is visited.
            override fun preVisit(any: Any): Boolean = enter(any as CallTree)

            override fun postVisit(any: Any) = exit(any as CallTree)

            fun enter(callTree: CallTree): Boolean {
                if (callTree != sourceTree && trackPaths) {
                    stack.push(StackEntry(callTree))
                    pathCounts[callTree.id] = pathCounts[callTree.id] + 1
                }
                return true
            }

            fun exit(callTree: CallTree) {
                if (callTree == sourceTree) {
                    return
                }
                val last: StackEntry
                var found = false
                if (trackPaths) {
                    val oldValue = pathCounts[callTree.id]
                    pathCounts[callTree.id] = oldValue - 1
                    // A count above 1 means an outer frame with the same id is still open. The pop
                    // happens before any early return below, which keeps the stack in step with
                    // enter.
                    found = oldValue > 1
                    last = stack.pop()
                } else {
                    last = entry
                }

                val node = callTree.node
                // Without SEPARATE, nodes that have a grandparent and have no descriptor or are
                // skipped add nothing.
                if (!separate && callTree.parent?.parent != null && (node == null || isSkipped(node))) {
                    return
                }
                // The root descriptor never becomes a hotspot.
                if (node == null || node.id == rootNode.id) {
                    return
                }
                if (!node.classInfo?.name.isIgnoredClass && filter(node)) {
                    // Example: A worth 10 calls B, which calls A worth 4. The inner A records 4
                    // and pushes it into the outer A's entry, so the outer A records 10 - 4 = 6,
                    // giving 10 in total.
                    var value = callTree.value - last.value
                    if (!trackPaths) {
                        value -= sumValue(callTree, separate)
                    }
                    var count = callTree.count - last.count
                    // Children's counts are subtracted only when withCount is set; otherwise the
                    // count stays the node's full count.
                    if (!trackPaths && withCount) {
                        count -= sumCount(callTree, separate)
                    }
                    if (value > 0 || count > 0) {
                        val id = callTree.id
                        val hotspot = hotspots.getOrElse(id) {
                            val newHotspot = targetTree.addOrGetChild(id, 0)
                            hotspots.put(id, newHotspot)
                            newHotspot
                        }
                        if (useHotspots) {
                            // Starts from the parent, so the backtrace lists only callers and
                            // stops below the source root.
                            addHotspotValue(callTree.parent, hotspot, sourceTree, value, count)
                        } else {
                            hotspot.add(value, count)
                        }
                        // Adds this frame's amounts to every open outer frame of the same id,
                        // whose later subtraction of last.value then avoids double counting.
                        if (trackPaths && found) {
                            stack.forEach {
                                if (it.callTree.id == callTree.id) {
                                    it.value += value
                                    if (withCount) {
                                        it.count += count
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })

        // With a limit, only the first limit hotspots by descending value are passed to
        // targetTree.add. Example: a limit of 3 with five hotspots passes indices 0 to 2.
        if (limit != 0) {
            val sortedValues = hotspots.values.toMutableList()
            if (sortedValues.size > 1) {
                sortedValues.sortWith(ValueComparator())
            }
            for ((index, node) in sortedValues.withIndex()) {
                targetTree.add(node)
                if (index + 1 >= limit) {
                    break
                }
            }
        } else {
            for (node in hotspots.values) {
                targetTree.add(node)
            }
        }
        normalize(targetTree)
        return targetTree
    }

    /**
     * Equality in this data class uses only callTree; value and count are mutable accumulators
     * declared outside the constructor.
     */
    private data class StackEntry(val callTree: CallTree) {
        var value = 0L
        var count = 0
    }

    /**
     * Sort hotspots with descending values.
     */
    private class ValueComparator : Comparator<CallTree> {
        /**
         * The operands are swapped so the largest value sorts first.
         */
        override fun compare(o1: CallTree, o2: CallTree): Int =
            o2.value.compareTo(o1.value)
    }
}
