package com.zendeno.core.jfr2

import com.zendeno.agent.util.collections.NodeStack
import com.zendeno.core.paging.MatchState
import com.zendeno.core.mapping.CallTreeMapper
import com.zendeno.core.model.CallTree
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.IdLineNumberPair
import com.zendeno.core.model.NodeStats
import com.zendeno.core.snapshot.buffer.SnapshotBuffer
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collections.maps.IdToDescriptionMap
import com.zendeno.core.util.collections.maps.ThreadDataMap
import com.zendeno.core.view.params.NameFilter
import com.zendeno.core.view.params.alloc.AllocationTreeClassesParameters

class CallTreeBuilder {

    /**
     * Builds a NodeWithDepth tree from the record stream. A non-recursive record opens a new child
     * under the cursor; a recursive record only overwrites the stats of the node at the cursor.
     */
    class TreeCursorBuilder(private val root: NodeWithDepth) : RecordListener {

        var current: NodeWithDepth = root

        override fun onRecord(recursive: Boolean, methodId: Long, lineNumber: Short, time: Long,
                              sampleCount: Int, depth: Int, flags: Int) {
            if (!recursive) {
                val newChild = NodeWithDepth(methodId, lineNumber)
                current.addChild(newChild)
                // The cursor must move into the new child so that later records nest under it and
                // the next onEnd climbs back out of it.
                current = newChild
            }
            current.update(time, sampleCount, depth, flags)
        }

        override fun onEnd() {
            // When the current node has no parent, the cursor falls back to root, so an extra
            // onEnd never leaves the tree.
            current = current.parent as NodeWithDepth? ?: root
        }

    }

    /**
     * Both implementations treat a non-recursive onRecord as entering one level and onEnd as
     * leaving one.
     */
    interface RecordListener {
        fun onRecord(recursive: Boolean, methodId: Long, lineNumber: Short, time: Long,
                     sampleCount: Int, depth: Int, flags: Int)
        fun onEnd()
    }

    /**
     * Replays the recorded stack path and adds the allocations read from snapshotBuffer to
     * rootTree and to every node along that path.
     */
    private class ThreadSampleBuilder(private val snapshotBuffer: SnapshotBuffer, private val nameFilter: NameFilter,
                                      private val classDescriptions: IdToDescriptionMap<ClassInfo>,
                                      private val rootTree: CallTree) : RecordListener {

        val results = NodeStack<IdLineNumberPair>()

        override fun onRecord(recursive: Boolean, methodId: Long, lineNumber: Short, time: Long,
                              sampleCount: Int, depth: Int, flags: Int) {
            if (!recursive) {
                results.push(IdLineNumberPair(methodId, lineNumber))
            }
            // Depth 0 carries no allocation data. Otherwise the offset is in 4-byte steps, so
            // depth 3 seeks to byte 8.
            if (depth > 0) {
                snapshotBuffer.seek(4L * (depth - 1))
                val nrChildren = snapshotBuffer.readInt()
                // Each entry is 20 bytes: class id (8), byte count (8) and instance count (4).
                for (i in 0 until nrChildren) {
                    val allocatedClass = snapshotBuffer.readLong()
                    val byteCount = snapshotBuffer.readLong()
                    val instanceCount = snapshotBuffer.readInt()
                    if (nameFilter.accepts(allocatedClass, classDescriptions)) {
                        // Add the allocation to the root and to every node on the current stack path
                        var currentDest = rootTree
                        currentDest.addAllocations(byteCount, instanceCount)
                        // Each node on the path receives the same amounts, so every ancestor's
                        // totals include its descendants' allocations.
                        for (virtualId in results) {
                            currentDest = currentDest.addOrGetChild(virtualId, CallTree.CHILD_CREATOR)
                            currentDest.addAllocations(byteCount, instanceCount)
                        }
                    }
                }
            }
        }

        override fun onEnd() {
            // An empty stack is left as is, so an onEnd with nothing pushed is ignored.
            if (!results.isEmpty()) {
                results.pop()
            }
        }
    }

    /**
     * depth counts how many nodes on the current visit path have parameters.methodId. A value
     * above zero means the visit is inside a matching method.
     */
    private class DepthTrackingFilter(
            private val parameters: AllocationTreeClassesParameters,
            private val builder: CallTreeBuilder,
            private val callTreeMapper: CallTreeMapper,
            private val matches: MutableSet<NodeWithDepth>) : TreeVisitor<CallTree>() {

        var depth = 0

        override fun preVisit(tree: CallTree): Boolean {
            if (tree.methodId == parameters.methodId) {
                depth++
                collectLeavesOf(builder, tree, callTreeMapper, matches)
            } else if (parameters.isIncludeDescendants && depth > 0) {
                collectLeavesOf(builder, tree, callTreeMapper, matches)
            }
            return true
        }

        override fun postVisit(tree: CallTree) {
            // Uses the same test as preVisit, so depth returns to its earlier value once a
            // matching subtree is left.
            if (tree.methodId == parameters.methodId) {
                depth--
            }
        }
    }

    /**
     * Adds every node that lies below an already matched node to matches. matchCount is the number
     * of matched nodes on the current path.
     */
    private class MatchCountingVisitor(private val matches: MutableSet<CallTree>) : TreeVisitor<CallTree>() {

        val matchFlags = MatchState()
        var matchCount = 0

        override fun preVisit(tree: CallTree): Boolean {
            if (matches.contains(tree)) {
                matchFlags.isMatched = true
                matchCount++
            } else {
                matchFlags.isMatched = false
                if (matchCount > 0) {
                    // The added node is not counted in matchCount. Only nodes that were in matches
                    // before their visit raise it.
                    matches.add(tree)
                }
            }
            return true
        }

        override fun postVisit(tree: CallTree) {
            if (matchFlags.isMatched) {
                matchCount--
            }
        }
    }

    private class ClassMatchVisitor(
            private val matches: Set<NodeWithDepth>,
            private val builder: CallTreeBuilder,
            private val threadDataMap: ThreadDataMap<NodeStats>,
            private val parameters: AllocationTreeClassesParameters,
            private val classDescriptions: IdToDescriptionMap<ClassInfo>,
            private val classesBuffer: SnapshotBuffer) : TreeVisitor<CallTree>() {

        override fun preVisit(tree: CallTree): Boolean {
            // Only NodeWithDepth nodes can be in matches, so other CallTree nodes are passed over.
            if (tree is NodeWithDepth && matches.contains(tree)) {
                readNodesOf(builder, tree, threadDataMap, parameters.classFilter, classDescriptions, classesBuffer)
            }
            return true
        }
    }

}
