/*
 * Loads recorded call trees from two files and answers object-tree, allocation, single-node,
 * quick-info and instance queries over them. The data file holds fixed-size records in depth-first
 * order, each with its child count; readRecords streams them into a RecordListener that builds a
 * tree. The source file is opened as an AbstractBuffer whenever per-class counts are needed.
 * buildObjectTree and buildAllocationData keep their unfiltered trees in firstRoots and
 * secondRoots, and the later lookups walk those trees by probe path. Those lookups return empty
 * results until the matching build call has stored a tree.
 */
package com.zendeno.core.recording

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import com.zendeno.agent.collections.stacks.MarkStack
import com.zendeno.core.tree.MergeOptions
import com.zendeno.core.tree.ProbeContext
import com.zendeno.core.tree.newIdentitySet
import com.zendeno.core.analysis.tree.CallTreeBuilder as AsyncCallTree
import com.zendeno.core.calltree.async.MethodNodeFilter
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.heap2.ClassStats
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.ViewFilter
import com.zendeno.core.comm.Context as DefaultContext
import com.zendeno.core.analysis.BaseConnection
import com.zendeno.core.data.AllocationData2
import com.zendeno.core.data.ClassCountData
import com.zendeno.core.data.ClassRegistry
import com.zendeno.core.data.HeapUsageData
import com.zendeno.core.data.InstanceData
import com.zendeno.core.data.MethodQuickInfo
import com.zendeno.core.data.ObjectTreeData
import com.zendeno.core.data.ProfileSource
import com.zendeno.core.data.ClassLookup as QuerySource
import com.zendeno.core.data.SingleNodeData
import com.zendeno.core.model.messages.ClassFilter
import com.zendeno.core.model.messages.PathRequest
import com.zendeno.core.messages.ProbeSequence
import com.zendeno.core.recording.HotSpotMode
import com.zendeno.core.messages.TreeRequest
import com.zendeno.core.model.messages.requests.AllocationRequest
import com.zendeno.core.model.messages.requests.ObjectTreeRequest
import com.zendeno.core.model.messages.requests.SearchRequest
import com.zendeno.core.model.messages.requests.TreeRequestBase
import com.zendeno.core.storage.buffer.AbstractBuffer
import com.zendeno.core.backref.path.IntStack
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.recording.CallNode2 as RootNode
import java.io.Closeable
import java.io.DataInputStream
import java.io.File

/**
 * Holds per-loader state: the two file handles, the two cached trees and a one-shot list of
 * class-count entries.
 */
class CallTreeLoader : Closeable {
    /**
     * Random-access file read through AbstractBuffer for class counts; when null, buildTree falls
     * back to the record tree and buildInstances returns no instances.
     */
    var sourceFile: File? = null
    /**
     * Record stream read by readRecords; a null or empty file leaves every tree with only its
     * root.
     */
    var dataFile: File? = null
    /**
     * Passed as-is to each HeapUsageData, so entries added here later show up in earlier results
     * too.
     */
    val loadedNodes = HashSet<ClassStats>()
    /**
     * Unfiltered tree from the last non-flat buildObjectTree call; read by getFirstNode and
     * findMethodQuickInfo.
     */
    private var firstRoots: CallTreeNode2? = null
    /**
     * Consumed by buildClassCount, which moves these entries into its result and resets this to
     * empty, so a second call gets none.
     */
    var filters: List<ClassCountData.Entry> = emptyList()
    /**
     * Collapsed tree from the last non-direct buildAllocationData call; read by getSecondNode.
     */
    private var secondRoots: CallTreeNode2? = null

    fun createHeapUsageData(): HeapUsageData =
        HeapUsageData(loadedNodes, mutableSetOf(), DefaultContext())

    fun buildClassCount(registry: ClassRegistry): ClassCountData =
        ClassCountData(registry).also { it.entries.addAll(filters); filters = emptyList() }

    fun buildObjectTree(request: ObjectTreeRequest, session: ProbeSession2): ObjectTreeData {
        val root = buildTree(request, session)
        // A flat request returns the whole tree and leaves firstRoots as it was, so node lookups
        // still see the previous non-flat tree.
        val displayRoot = if (request.isFlat) root else {
            firstRoots = root
            // Depth and limit come from the request; the third argument is zero here, while
            // findNode passes a count and id in these slots.
            root.filterTree(0, request.depth(), 0, request.limit())
        }
        return ObjectTreeData(displayRoot)
    }

    fun buildAllocationData(request: AllocationRequest, session: ProbeSession2): AllocationData2 {
        val context = session.queryContext
        val asyncTree = AsyncCallTree(context, session.createViewFilterProvider(), false)
        val raw = buildTree(request, session)
        // Collapses the raw tree through the async builder, using the request's options, self
        // inclusion, sort order and limit.
        val collapsed = asyncTree.build(raw, request.options, request.includeSelf(), true, request.sortByValue(), request.limit())
        // Only non-direct requests are cached and trimmed to the requested depth; direct requests
        // return the collapsed tree unfiltered.
        val displayRoot = if (request.isDirect) collapsed else {
            secondRoots = collapsed
            collapsed.filterTree(0, request.depth(), 0, 0)
        }
        // The total comes from a second, freshly built tree, so it sums the raw child values
        // rather than the collapsed or filtered ones.
        val rawTree = buildTree(request, session)
        val total = rawTree.sumChildValues()
        return AllocationData2(displayRoot, total)
    }

    /**
     * Resolves a probe path against the tree cached by buildObjectTree.
     */
    fun getFirstNode(seq: ProbeSequence, session: ProbeSession2): SingleNodeData =
        findNode(seq, session, firstRoots)

    /**
     * Resolves a probe path against the tree cached by buildAllocationData.
     */
    fun getSecondNode(seq: ProbeSequence, session: ProbeSession2): SingleNodeData =
        findNode(seq, session, secondRoots)

    fun findMethodQuickInfo(request: PathRequest): MethodQuickInfo {
        val root = firstRoots
        // An empty path yields the root itself; a missing step, or no cached tree, yields null and
        // an empty MethodQuickInfo.
        val node = descend(root, request.path())
        return if (node != null && root != null) MethodQuickInfo(root, node, true, false) else MethodQuickInfo()
    }

    private fun findNode(seq: ProbeSequence, session: ProbeSession2, roots: CallTreeNode2?): SingleNodeData {
        // When the path does not resolve, the result carries only the connection and no subtree.
        val node = descend(roots, seq.probes) ?: return SingleNodeData(session.source as BaseConnection)
        val result = node.filterTree(0, null, seq.count, seq.id)
        return SingleNodeData(session.source as BaseConnection, result)
    }

    /**
     * Follows one child per probe, matching key and line; once a step misses, every later step
     * stays null.
     */
    private fun descend(root: CallTreeNode2?, probes: List<FrameLocation>): CallTreeNode2? {
        var node = root
        for (key in probes) {
            node = node?.findChildByKeyLine(key)
        }
        return node
    }

    private fun createRootNode(): RootNode {
        val root = RootNode(0, 0)
        // NodeCursorListener receives every record in depth-first order and builds the tree under
        // this root.
        readRecords(NodeCursorListener(root))
        return root
    }

    private fun buildTree(request: TreeRequestBase<*>, session: ProbeSession2): CallTreeNode2 {
        val classFilter = request.classFilter()
        val file = sourceFile
        // Without an enabled class filter and a source file, the plain record tree is used; in
        // both branches the request must be a TreeRequest, or the cast throws.
        if (classFilter == null || classFilter.isDisabled || file == null) {
            return session.finishTree(createRootNode(), false, request as TreeRequest<*>, session.viewFilter)
        }
        // The buffer spans the whole source file and is closed by use only after finishTree
        // returns, so the listener can read from it while records stream.
        return AbstractBuffer.open(file, 0, file.length(), false, null).use { buffer ->
            val classRegistry: Long2ObjectMap<ClassRecord> = session.source.classRegistry.classesById
            val root = CallTreeNode2(0, 0)
            readRecords(StackSampleListener(buffer, classFilter, classRegistry, root))
            session.finishTree(root, false, request as TreeRequest<*>, session.viewFilter)
        }
    }

    // Records are stored depth-first; each record is followed by the given number of child records.
    private fun readRecords(listener: RecordListener) {
        val file = dataFile ?: return
        if (file.length() <= 0) return
        DataInputStream(file.inputStream().buffered()).use { stream ->
            val remaining = IntStack()
            readRecord(stream, listener, remaining, first = true)
            // Each stack entry counts the children still to read for one open record. Example:
            // root with 2 children A(0) and B(1), and B's child C(0): push 2, read A and push 0,
            // pop A, read B and push 1, read C and push 0, then pop C, B and root. This gives one
            // flush per record, after its whole subtree.
            while (!remaining.isEmpty()) {
                val counter = remaining.peek()
                if (counter == 0) {
                    remaining.pop()
                    listener.flush()
                } else {
                    // The count is lowered before the child is read, so the child's own count sits
                    // on top while its subtree is consumed.
                    remaining.replaceTop(counter - 1)
                    readRecord(stream, listener, remaining, first = false)
                }
            }
        }
    }

    /**
     * Adds per-class byte and instance totals stored in the buffer for one node into classStats;
     * repeated calls for the same class keep adding.
     */
    internal fun readClassStats(root: RootNode, classStats: Long2ObjectMap<ClassStats>, filter: ClassFilter?, classRegistry: Long2ObjectMap<ClassRecord>, buffer: AbstractBuffer) {
        if (root.depth() <= 0) return
        // The node depth picks the position: depth 3 reads the entry count at byte (3-1)*4 = 8.
        buffer.position = (root.depth() - 1).toLong() * 4
        val count = buffer.readInt()
        repeat(count) {
            val classId = buffer.readLong()
            val bytes = buffer.readLong()
            val instances = buffer.readInt()
            // Skipping happens only after the 20 bytes of the entry are read, so rejected or
            // unknown classes still advance the cursor to the next entry.
            if (filter != null && !filter.accepts(classId, classRegistry)) return@repeat
            val record = classRegistry[classId] ?: return@repeat
            classStats.computeIfAbsent(classId) { ClassStats(record) }.addCounts(bytes, instances.toLong())
        }
    }

    /**
     * Collects the RootNode leaves reachable from node under the merge options; nodes of other
     * types are walked but never added.
     */
    internal fun collectMatches(node: CallTreeNode2, merge: MergeOptions, out: MutableSet<CallTreeNode2>) {
        // A leaf merge mode treats the start node as the only candidate.
        if (merge.isLeaf) {
            if (node is RootNode) out.add(node)
            return
        }
        val children = merge.childrenOf(node)
        if (children.isEmpty()) {
            if (node is RootNode) out.add(node)
            return
        }
        for (child in children) {
            collectMatches(child, merge, out)
        }
    }

    /**
     * Collects per-class instance totals for the nodes that a search request selects.
     */
    fun buildInstances(request: SearchRequest, session: ProbeSession2): InstanceData {
        val instanceMap = Long2ObjectOpenHashMap<ClassStats>()
        val merge = MergeOptions.create()
        val classRegistry: Long2ObjectMap<ClassRecord> = session.source.classRegistry.classesById
        val viewFilter = request.viewFilter ?: session.viewFilter
        val baseRoot = createRootNode()
        // Matching runs on the view-transformed tree, while the later buffer walk visits the
        // untransformed baseRoot.
        val root = session.applyViewTransforms(baseRoot, false, request.groupingMode(), request.viewMode(), request.framePath(), viewFilter, merge) as RootNode
        // Each early return hands back whatever instanceMap holds, which before the final walk is
        // empty.
        val file = sourceFile ?: return InstanceData(session.queryContext as QuerySource).also { data -> instanceMap.values.forEach { data.instances.add(it) } }
        val matches = newIdentitySet<CallTreeNode2>()
        // METHOD_DESC matches by depth while visiting; TREE resolves explicit paths; every other
        // kind matches call-stack patterns. The last two reduce each match to its leaves.
        when (request.kind()) {
            SearchRequest.Kind.METHOD_DESC -> root.visit(DepthCountingVisitor(request, this, merge, matches))
            SearchRequest.Kind.TREE -> {
                for (node in collectPathMatches(request, root)) {
                    collectMatches(node, merge, matches)
                }
            }
            else -> {
                for (node in collectPatternMatches(request, root, viewFilter, session)) {
                    collectMatches(node, merge, matches)
                }
            }
        }
        if (matches.isEmpty()) {
            return InstanceData(session.queryContext as QuerySource).also { data -> instanceMap.values.forEach { data.instances.add(it) } }
        }
        val viewTree = request.viewMode()
        // Leaves under each excluded path of the view mode are removed from the matches; paths
        // that do not resolve are ignored.
        if (viewTree != null) {
            val excluded = newIdentitySet<CallTreeNode2>()
            for (path in viewTree.excludedPaths()) {
                var node: CallTreeNode2? = root
                for (probe in path) {
                    node = node?.findChildByKeyLine(probe)
                }
                val found = node
                if (found != null) collectMatches(found, merge, excluded)
            }
            matches.removeAll(excluded)
        }
        if (matches.isEmpty()) return InstanceData(session.queryContext as QuerySource).also { data -> instanceMap.values.forEach { data.instances.add(it) } }
        // NodeMarkingVisitor walks the record tree and fills instanceMap for matched nodes, using
        // the open buffer.
        AbstractBuffer.open(file, 0, file.length(), false, null).use { buffer ->
            baseRoot.visit(NodeMarkingVisitor(matches, this, instanceMap, request, classRegistry, buffer))
        }
        return InstanceData(session.queryContext as QuerySource).also { data -> instanceMap.values.forEach { data.instances.add(it) } }
    }

    /**
     * Marks nodes whose stack, read upward from the node, fits a request path.
     */
    private fun collectPatternMatches(request: SearchRequest, root: RootNode, viewTree: ViewFilter?, session: ProbeSession2): MutableSet<CallTreeNode2> {
        val matches = newIdentitySet<CallTreeNode2>()
        // Climbing to a parent applies only with a view filter that has definitions and the
        // add-to-calling-class mode.
        val skipParents = viewTree != null && !viewTree.hasNoDefinitions() && request.mode() == HotSpotMode.ADD_TO_CALLING_CLASS
        val skipper = ParentSkipper(skipParents, root, session.queryContext, session.createViewFilterProvider(viewTree))
        root.visit(object : TreeVisitor() {
            val matchState = MarkStack()

            override fun preVisit(node: Any?): Boolean {
                val current = node as CallTreeNode2
                val effective = skipper.climbToParent(current)
                var matched = false
                var markSeen = false
                // The root never matches by itself, though it may still match through
                // includeMarked below.
                if (effective !== root) {
                    for (path in request.pathLists()) {
                        var cursor: CallTreeNode2? = effective
                        matched = true
                        for (key in path) {
                            if (cursor != null && cursor !== root) {
                                // The first key is compared by method only; later keys must also
                                // match the line of each ancestor, so a path lists frames from the
                                // innermost outward.
                                if (cursor.key == key.methodId && (cursor === effective || cursor.lineNumber == key.lineNumber)) {
                                    markSeen = true
                                    cursor = if (cursor !== root) cursor.parent else null
                                } else {
                                    matched = false
                                }
                            } else {
                                matched = false
                            }
                        }
                    }
                }
                // With includeMarked, a node none of whose frames matched is accepted when the
                // ancestor stack is nonempty and reports all entries marked, so matches carry down
                // to descendants.
                if (request.includeMarked() && !matched && !markSeen && !matchState.isEmpty() && matchState.isAllMarked()) {
                    matched = true
                }
                if (matched) matches.add(current)
                matchState.push(matched)
                return true
            }

            override fun postVisit(node: Any?) {
                matchState.pop()
            }
        })
        return matches
    }

    /**
     * Resolves explicit paths, or paths taken from a supplied tree, to nodes in root.
     */
    private fun collectPathMatches(request: SearchRequest, root: RootNode): MutableSet<CallTreeNode2> {
        val matches = newIdentitySet<CallTreeNode2>()
        val paths = request.pathLists()
        if (paths != null) {
            for (path in paths) {
                addPathNode(path, root, matches)
            }
        } else {
            // Without explicit paths, every node with value exactly 1 in the supplied tree names a
            // path, built from that node up to its parentless top and then reversed.
            val source = request.rootNode()
            if (source != null) {
                source.visit(object : TreeVisitor() {
                    override fun preVisit(node: Any?): Boolean {
                        val current = node as CallTreeNode2
                        if (current.value == 1L) {
                            val path = ArrayList<FrameLocation>()
                            var cur: CallTreeNode2 = current
                            while (cur.parent != null) {
                                path.add(cur.keyAndLine)
                                cur = cur.parent!!
                            }
                            addPathNode(path.asReversed(), root, matches)
                        }
                        return true
                    }
                })
            }
        }
        if (request.includeMarked()) {
            // Adds every node below an already matched node.
            root.visit(object : TreeVisitor() {
                // Counts the originally matched nodes on the current path; it is above zero
                // exactly while the walk is below one of them.
                var markedDepth = 0
                val marks = MarkStack()

                override fun preVisit(node: Any?): Boolean {
                    val current = node as CallTreeNode2
                    // Only nodes matched before this walk raise the depth; nodes added during the
                    // walk do not, which the marks stack tracks for postVisit.
                    if (matches.contains(current)) {
                        marks.push(true)
                        markedDepth++
                    } else {
                        marks.push(false)
                        if (markedDepth > 0) {
                            matches.add(current)
                        }
                    }
                    return true
                }

                override fun postVisit(node: Any?) {
                    if (marks.pop()) {
                        markedDepth--
                    }
                }
            })
        }
        return matches
    }

    /**
     * Like descend, but adds the resolved node to out and does nothing on a miss; an empty path
     * adds root.
     */
    private fun addPathNode(path: List<FrameLocation>, root: CallTreeNode2, out: MutableCollection<CallTreeNode2>) {
        var node: CallTreeNode2? = root
        for (key in path) {
            node = node?.findChildByKeyLine(key)
        }
        val found = node
        if (found != null) out.add(found)
    }

    /**
     * Both files are passed to JfrFilters.deleteQuietly, so the loader cannot read them again
     * afterwards.
     */
    override fun close() {
        JfrFilters.deleteQuietly(sourceFile)
        JfrFilters.deleteQuietly(dataFile)
    }

    /**
     * Receives records in file order; root is true only for the first record, and remaining is
     * that record's child count.
     */
    interface RecordListener {
        fun onSample(root: Boolean, key: Long, flags: Short, time: Long, stackId: Int, sampleId: Int, remaining: Int)
        /**
         * Called once per record, after all of that record's descendants have been delivered.
         */
        fun flush()
    }

    private class ParentSkipper(
        private val skipParents: Boolean,
        private val stopNode: CallTreeNode2,
        source: ProfileSource,
        context: ProbeContext
    ) : MethodNodeFilter<ParentSkipper>(source, context) {
        /**
         * Returns the node, or its parent when the node is excluded; it moves at most one level
         * and never onto or past stopNode.
         */
        fun climbToParent(node: CallTreeNode2): CallTreeNode2 {
            var current = node
            if (skipParents && current !== stopNode && current.parent != null && current.parent !== stopNode && isExcludedNode(current)) {
                current = current.parent!!
            }
            return current
        }
    }

    companion object {
        /**
         * Reads one fixed 30-byte big-endian record (long, short, long, three ints), so a
         * truncated file ends with EOFException.
         */
        private fun readRecord(stream: DataInputStream, listener: RecordListener, remaining: IntStack, first: Boolean) {
            val key = stream.readLong()
            val flags = stream.readShort()
            val time = stream.readLong()
            val stackId = stream.readInt()
            val sampleId = stream.readInt()
            val count = stream.readInt()
            listener.onSample(first, key, flags, time, stackId, sampleId, count)
            // The count is pushed after the listener call, so readRecords reads exactly this many
            // child records next.
            remaining.push(count)
        }
    }
}
