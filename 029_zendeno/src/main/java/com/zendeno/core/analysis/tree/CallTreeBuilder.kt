package com.zendeno.core.analysis.tree

import com.zendeno.core.calltree.async.MethodNodeFilter
import com.zendeno.core.data.ProfileSource
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.recording.HotSpotMode
import com.zendeno.core.tree.MethodStatsUtil
import com.zendeno.core.tree.ProbeContext
import com.zendeno.core.util.TreeVisitor
import java.util.ArrayDeque

/**
 * Builds hot spot trees from a call tree: one node per method that spends time of its own, each
 * with the back traces (the callers, up to the root) that led to it. Methods the profiling
 * settings exclude (unprofiled classes) are, with [HotSpotMode.ADD_TO_CALLING_CLASS], added to
 * their caller instead of being hot spots of their own.
 */
class CallTreeBuilder(
    profile: ProfileSource,
    context: ProbeContext,
    private val dropUnprofiled: Boolean,
) : MethodNodeFilter<CallTreeBuilder>(profile, context) {

    /**
     * The hot spots of the tree, or with a methodId other than 0 only that method's hot spot.
     * With trackPaths a method's time includes its callees' (recursion counted once); without,
     * only its self time counts. With backTraces each hot spot holds its callers as children.
     */
    fun createHotspotTree(
        sourceTree: CallTreeNode2,
        mode: HotSpotMode?,
        trackPaths: Boolean,
        withCount: Boolean,
        backTraces: Boolean,
        methodId: Long,
    ): CallTreeNode2? =
        buildTree(sourceTree, mode, trackPaths, withCount, backTraces, 0) { methodId == 0L || it == methodId }

    /**
     * The same tree as [createHotspotTree]; the thread search follows a hot spot path in it.
     */
    fun createHotspots(
        sourceTree: CallTreeNode2,
        mode: HotSpotMode?,
        trackPaths: Boolean,
        withCount: Boolean,
        backTraces: Boolean,
        methodId: Long,
    ): CallTreeNode2? = createHotspotTree(sourceTree, mode, trackPaths, withCount, backTraces, methodId)

    /**
     * The hot spots of all methods with back traces; a positive limit keeps only that many, the
     * ones with the highest values.
     */
    fun build(
        sourceTree: CallTreeNode2,
        mode: HotSpotMode?,
        trackPaths: Boolean,
        withCount: Boolean,
        backTraces: Boolean,
        limit: Int,
    ): CallTreeNode2 = buildTree(sourceTree, mode, trackPaths, withCount, backTraces, limit) { true }

    private fun buildTree(
        sourceTree: CallTreeNode2,
        mode: HotSpotMode?,
        trackPaths: Boolean,
        withCount: Boolean,
        backTraces: Boolean,
        limit: Int,
        filter: (Long) -> Boolean,
    ): CallTreeNode2 {
        val separate = mode != HotSpotMode.ADD_TO_CALLING_CLASS
        val targetTree = sourceTree.create(0L, 0)
        // One hot spot node per method id, in the order they are found.
        val hotspots = LinkedHashMap<Long, CallTreeNode2>()

        sourceTree.visit(object : TreeVisitor() {
            val none = StackEntry(sourceTree)
            val stack = ArrayDeque<StackEntry>()
            val pathCounts = HashMap<Long, Int>()

            override fun preVisit(o: Any?): Boolean {
                val node = o as CallTreeNode2
                // The source root is never pushed, so pushes and pops match for every other node.
                if (node !== sourceTree && trackPaths) {
                    stack.push(StackEntry(node))
                    pathCounts[node.methodId] = (pathCounts[node.methodId] ?: 0) + 1
                }
                return true
            }

            override fun postVisit(o: Any?) {
                val node = o as CallTreeNode2
                if (node === sourceTree) return
                var nested = false
                val last = if (trackPaths) {
                    val open = pathCounts[node.methodId] ?: 0
                    pathCounts[node.methodId] = open - 1
                    // The same method still open further up: this frame's amount is also part of
                    // the enclosing frame, which must not count it again.
                    nested = open > 1
                    stack.pop()
                } else {
                    none
                }
                // Excluded frames below the first level are part of their caller unless they are
                // shown separately.
                val excluded = isExcludedNode(node)
                if (!separate && node.parent?.parent != null && excluded) return
                if (descOf(node) == null || node.methodId == getSyntheticDesc().getId()) return
                if (!filter(node.methodId)) return
                var value = node.value - last.value
                if (!trackPaths) value -= sumValue(node, separate)
                var count = node.count.toLong() - last.count
                if (!trackPaths && withCount) count -= sumCount(node, separate)
                // Frames without remaining value or calls make no hot spot.
                if (value <= 0 && count <= 0) return
                val hotspot = hotspots.getOrPut(node.methodId) { targetTree.create(node.methodId, 0) }
                if (backTraces) {
                    addBackTrace(node, hotspot, sourceTree, value, count.toInt())
                } else {
                    hotspot.addValueAndCount(value, count.toInt())
                }
                if (trackPaths && nested) {
                    for (entry in stack) {
                        if (entry.node.methodId == node.methodId) {
                            entry.value += value
                            if (withCount) entry.count += count
                        }
                    }
                }
            }
        })

        val found = ArrayList(hotspots.values)
        if (limit > 0) {
            // Highest values first; only the first limit hot spots are kept.
            found.sortWith { a, b -> b.value.compareTo(a.value) }
        }
        for ((index, hotspot) in found.withIndex()) {
            if (limit > 0 && index >= limit) break
            targetTree.appendChild(hotspot)
        }
        targetTree.setValue(targetTree.sumChildValues())
        targetTree.setCount(targetTree.sumChildCounts())
        MethodStatsUtil.normalize(targetTree)
        return targetTree
    }

    /**
     * Adds the amount to the hot spot and to the mirrored chain of callers below it, from the
     * direct caller up to (not including) the root. A frame without callers books the amount on
     * a child with key 0.
     */
    private fun addBackTrace(node: CallTreeNode2, hotspot: CallTreeNode2, stopAt: CallTreeNode2, value: Long, count: Int) {
        hotspot.addValueAndCount(value, count)
        var current = hotspot
        var caller = node.parent
        var moved = false
        while (caller != null && caller !== stopAt && caller.methodId != 0L) {
            current = current.getOrAppend(caller.keyAndLine, CallTreeNode2.FACTORY)
            current.addValueAndCount(value, count)
            caller = caller.parent
            moved = true
        }
        if (!moved) {
            current.getOrAppend(FrameLocation(0L, 0), CallTreeNode2.FACTORY).addValueAndCount(value, count)
        }
    }

    /**
     * The children's values; excluded children are looked through when they are part of their
     * caller (or dropped), so their own children count in their place.
     */
    private fun sumValue(node: CallTreeNode2, separate: Boolean): Long {
        var sum = 0L
        val children = node.childIterator()
        while (children.hasNext()) {
            val child = children.next()
            sum += if ((dropUnprofiled || !separate) && isExcludedNode(child)) sumValue(child, separate) else child.value
        }
        return sum
    }

    private fun sumCount(node: CallTreeNode2, separate: Boolean): Long {
        var sum = 0L
        val children = node.childIterator()
        while (children.hasNext()) {
            val child = children.next()
            sum += if ((dropUnprofiled || !separate) && isExcludedNode(child)) sumCount(child, separate) else child.count.toLong()
        }
        return sum
    }

    private class StackEntry(val node: CallTreeNode2) {
        var value = 0L
        var count = 0L
    }
}
