/*
 * Reads a snapshot's stream file into call trees, and uses its heap file to sum allocated classes
 * per call-tree selection. Each load method builds a tree through buildTree, which parses the
 * stream via readRecords and a listener and then hands the result to the CommandDispatcher. Views
 * that are not full or unlimited keep their tree in rootTree or filteredRoot, so loadCallTree must
 * come before loadSubtree and findNodeByPath, and loadCallTreeStats before loadSecondarySubtree;
 * until then those return empty results. summarizeHeap picks view nodes, maps them back to
 * RootNode leaves of the unmapped tree, drops excluded ones, then sums heap entries. close
 * disposes both files.
 */
package com.zendeno.core.snapshot

import com.zendeno.core.calltree.CallTreeMapper
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.a.calltree.CallTreeFilter
import com.zendeno.core.a.calltree.HotspotCallTreeFilter
import com.zendeno.core.calltree.newIdentitySet
import com.zendeno.core.data.file.HeapDataReader
import com.zendeno.core.data.structure.IntStack
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ClassInstanceInfo
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.MethodInfo
import com.zendeno.core.model.ProfileFilter
import com.zendeno.core.protocol.RecordingSettings
import com.zendeno.core.protocol.request.ClassFilter
import com.zendeno.core.request.FilterListMessage
import com.zendeno.core.protocol.request.SubtreeParameter
import com.zendeno.core.protocol.request.UnprofiledClassesHandling
import com.zendeno.core.protocol.request.view.CallTreeParameter
import com.zendeno.core.protocol.request.view.HeapSummaryParameter
import com.zendeno.core.protocol.request.view.TreeStatsParameter
import com.zendeno.core.protocol.request.view.ViewParameter
import com.zendeno.core.protocol.result.CallTreeResult
import com.zendeno.core.protocol.result.CallTreeStatsResult
import com.zendeno.core.protocol.result.ClassLookup
import com.zendeno.core.protocol.result.HeapSummaryResult
import com.zendeno.core.protocol.result.ObjectCache
import com.zendeno.core.protocol.result.PathSelectionResult
import com.zendeno.core.protocol.result.RecordedObjectsEvent
import com.zendeno.core.protocol.result.SubtreeResult
import com.zendeno.core.probe.buffer.PathMatchState
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collection.primitive.HotspotMap
import com.zendeno.core.util.collection.primitive.LongHashMap

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet

/** Reads stream records and heap data of a snapshot. */
class SnapshotReader : Closeable {
    var cache: ObjectCache = ObjectCache(LinkedHashSet(), 0)

    /**
     * createStore hands this same set to every event it builds, so later changes to it are visible
     * there.
     */
    val items = HashSet<ClassInstanceInfo>()

    /**
     * With no stream file, or an empty one, readRecords delivers nothing and trees stay empty;
     * with no heap file, class filters are not applied and heap summaries come back empty.
     */
    var streamFile: File? = null
    var heapFile: File? = null
    /**
     * Set only by loadCallTree for non-full views; subtree and path lookups descend from it.
     */
    private var rootTree: CallTree? = null
    /**
     * Set only by loadCallTreeStats for limited views; read by loadSecondarySubtree.
     */
    private var filteredRoot: CallTree? = null

    fun createStore(): RecordedObjectsEvent =
            RecordedObjectsEvent(items, LinkedHashSet(), RecordingSettings())

    fun loadCallTree(parameter: CallTreeParameter, snapshot: CommandDispatcher): CallTreeResult {
        val tree = buildTree(parameter, snapshot)
        // A full-tree request leaves rootTree unchanged, so later subtree requests still use the
        // previous view's tree.
        val result = if (parameter.isFullTree) {
            tree
        } else {
            rootTree = tree
            tree.createView(0, parameter.selection, 0, parameter.depth)
        }

        return CallTreeResult(result)
    }

    fun loadCallTreeStats(parameter: TreeStatsParameter, snapshot: CommandDispatcher): CallTreeStatsResult {
        // The hotspot tree is computed from a freshly built full tree on every call.
        var filter = HotspotCallTreeFilter(snapshot.classLookup, snapshot.createMapper(), false)
        val fullTree = buildTree(parameter, snapshot)
        var hotspotTree = filter.calculateHotspots(fullTree, parameter.unprofiledClassesHandling,
                parameter.hotspotType, true, parameter.threshold, parameter.maximumCount)
        val result = if (parameter.isUnlimited) {
            hotspotTree
        } else {
            filteredRoot = hotspotTree
            hotspotTree.createView(0, parameter.selection, 0, 0)
        }

        // Totals come from a second buildTree call, so the stream file is read again for them.
        return CallTreeStatsResult(result, buildTree(parameter, snapshot).totals)
    }

    fun loadSubtree(parameter: SubtreeParameter, snapshot: CommandDispatcher): SubtreeResult =
            buildSubtreeView(parameter, snapshot, rootTree)

    fun loadSecondarySubtree(parameter: SubtreeParameter, snapshot: CommandDispatcher): SubtreeResult =
            buildSubtreeView(parameter, snapshot, filteredRoot)

    private fun buildSubtreeView(parameter: SubtreeParameter, snapshot: CommandDispatcher,
                                 root: CallTree?): SubtreeResult {
        // If no tree is stored or the path leaves the tree, the result carries only the agent
        // communication and no node.
        val start = descendPath(root, parameter.idLineNumberPairs)
                ?: return SubtreeResult(snapshot.agentCommunication)

        val viewNode = start.createView(0, null, parameter.offset, parameter.depth)
        return SubtreeResult(snapshot.agentCommunication, viewNode)
    }

    fun findNodeByPath(parameter: FilterListMessage): PathSelectionResult {
        val root = rootTree
        val selection = descendPath(root, parameter.path)
        // An empty result is returned both when no call tree was loaded yet and when the path does
        // not resolve.
        return if (selection == null || root == null) {
            PathSelectionResult()
        } else {
            PathSelectionResult(root, selection, true, false)
        }
    }

    /**
     * Follows getChild once per path element from the given node; once a step yields null it stays
     * null. An empty path returns the node itself, and paths here are root-first, e.g. [a, b]
     * gives node.getChild(a).getChild(b).
     */
    private fun descendPath(node: CallTree?, path: List<IdLineNumberPair>): CallTree? {
        var next = node
        path.forEach {
            next = next?.getChild(it)
        }

        return next
    }

    /**
     * Reads all stream records from the stream file and passes them to a
     * [RecordListener] instance.
     */
    private fun readRecords(listener: RecordListener) {
        // A missing or zero-length file yields no callbacks at all, not even onLevelEnd.
        if (streamFile != null && streamFile!!.length() > 0) {
            // use closes the stream chain even if reading throws.
            DataInputStream(BufferedInputStream(FileInputStream(streamFile), 8192)).use { input ->
                val queue = IntStack()
                val reader = RecordReader(input, queue, listener)
                // Reads the top level; the loop below then keeps reading until every count on the
                // stack is used up.
                reader.readLevel(true)
                // Each stack entry counts the blocks still to read on one nesting level.
                while (!queue.isEmpty()) {
                    val flags = queue.peek()
                    // E.g. a top count of 2 leads to two more readLevel calls (setting it to 1,
                    // then 0), and on the next pass it is popped with onLevelEnd. Since this is a
                    // stack, an entry pushed during readLevel is drained before the entry below it
                    // resumes.
                    if (flags == 0) {
                        queue.pop()
                        listener.onLevelEnd()
                    } else {
                        queue.setTop(flags - 1)
                        reader.readLevel(false)
                    }
                }
            }
        }
    }

    private fun createRootTree(): RootNode {
        // A fresh root is built on every call, so each load parses the stream from the start.
        val root = RootNode(0, 0)
        readRecords(JClosure5(root))
        return root
    }

    private fun buildTree(parameter: ViewParameter<*>, snapshot: CommandDispatcher): CallTree {
        val filter = parameter.classFilter
        // The heap file is needed to check class filters, so without one, or without a restricting
        // filter, the plain tree is built.
        if (filter == null || filter.acceptsAll() || heapFile == null) {
            return snapshot.buildTree(createRootTree(), false, parameter, snapshot.getViewFilter())
        }

        val heap = HeapDataReader.open(heapFile!!, 0, heapFile!!.length(), false, null)
        // use closes the heap reader even though the method returns from inside the block.
        heap.use { heap2 ->
            val map = snapshot.agentCommunication.classDescriptions.classIdToClassDesc
            // The root is filled by TreeRecordListener, which gets the heap reader, the class
            // descriptions and the filter to decide what each record contributes.
            val root = CallTree(0, 0)
            readRecords(TreeRecordListener(heap2, map, root, this, snapshot, filter, parameter))
            return snapshot.buildTree(root, false, parameter, snapshot.getViewFilter())
        }
    }

    /**
     * Reads all objects from the heap data with optional filtering.
     */
    internal fun readHeapItems(rootTree: RootNode, instanceMap: HotspotMap<ClassInstanceInfo>,
                               filter: ClassFilter?, methodMap: HotspotMap<MethodInfo>,
                               heap2: HeapDataReader) {
        // A heapIndex of 0 means the node has no heap entry; otherwise it is one-based, so
        // heapIndex 3 seeks to byte offset (3 - 1) * 4 = 8.
        if (rootTree.heapIndex > 0) {
            heap2.seek(((rootTree.heapIndex - 1).toLong() * 4))
            val count = heap2.readInt()
            // Each entry holds a long class id, a long size and an int instance count, 20 bytes in
            // all.
            for (i in 0 until count) {
                val classId = heap2.readLong()
                val size = heap2.readLong()
                val instanceCount = heap2.readInt()
                // A null filter accepts every class; entries for a class id already in the map are
                // added to its existing ClassInstanceInfo.
                if (filter == null || filter.accepts(classId, methodMap)) {
                    (instanceMap.get(classId) ?: ClassInstanceInfo().also {
                        instanceMap.put(classId, it)
                    }).add(size, instanceCount)
                }
            }
        }
    }

    /**
     * Collects the RootNode instances behind a view node. With an identity mapper the node is its
     * own original; otherwise it recurses through the original trees, and a node with no originals
     * counts only if it is itself a RootNode. The set drops nodes reached more than once.
     */
    internal fun collectLeaves(node: CallTree, callTreeMapper: CallTreeMapper, leaves: MutableSet<RootNode>)
    {
        if (callTreeMapper.isIdentity()) {
            if (node is RootNode) leaves.add(node)
        } else {
            val children = callTreeMapper.getOriginalTrees(node)
            if (children.isEmpty()) {
                if (node is RootNode) leaves.add(node)
            } else {
                children.forEach { originalTree ->
                    collectLeaves(originalTree, callTreeMapper, leaves)
                }
            }
        }
    }

    /**
     * Generates a heap summary.
     */
    fun summarizeHeap(parameter: HeapSummaryParameter, snapshot: CommandDispatcher): HeapSummaryResult {
        // Keyed by class id; the keys are looked up in the class descriptions when the result is
        // built.
        val resultMap = LongHashMap<ClassInstanceInfo>()
        val callTreeMapper = CallTreeMapper.create()
        val methods = snapshot.agentCommunication.classDescriptions.classIdToClassDesc
        // Without a filter in the request, the dispatcher's view filter is used.
        val filter = parameter.filter ?: snapshot.getViewFilter()
        val root = createRootTree()
        val excludedPaths = parameter.excludedPaths
        // The same callTreeMapper goes to collectLeaves later, to get from nodes of this view back
        // to nodes of root; the cast throws if the built tree is not a RootNode.
        var view = snapshot.buildTreeWith(root, false, parameter.aggregationLevel, excludedPaths,
                parameter.options, filter, callTreeMapper) as RootNode

        // No heap file means the result stays empty.
        heapFile?.let {
            val leaves = newIdentitySet<RootNode>()
            if (parameter.selectionMode == HeapSummaryParameter.SelectionMode.METHOD_DESC) {
                view.accept(object : TreeVisitor<CallTree>() {
                    // Counts how many nodes of the selected method enclose the current node; e.g.
                    // a recursive call raises it to 2 and its postVisit lowers it to 1, so nodes
                    // below the outer call still count as descendants.
                    var level = 0

                    override fun preVisit(tree: CallTree): Boolean {
                        when {
                            // Node of the selected method.
                            tree.time == parameter.methodId -> {
                                ++level
                                collectLeaves(tree, callTreeMapper, leaves)
                            }
                            // Descendant of a node of the selected method.
                            parameter.isIncludeDescendants && level > 0 -> collectLeaves(tree, callTreeMapper, leaves)
                        }

                        return true
                    }

                    override fun postVisit(tree: CallTree) {
                        if (tree.time == parameter.methodId) {
                            --level
                        }
                    }
                })
            } else if (parameter.selectionMode == HeapSummaryParameter.SelectionMode.TREE) {
                collectPathNodes(parameter, view).forEach {
                    collectLeaves(it, callTreeMapper, leaves)
                }
            } else {
                collectFilteredNodes(parameter, view, filter, snapshot).forEach {
                    collectLeaves(it, callTreeMapper, leaves)
                }
            }

            // Leaves lying under any excluded path are removed even if the chosen mode selected
            // them.
            if (leaves.isNotEmpty()) {
                if (excludedPaths != null) {
                    val leavesToIgnore = newIdentitySet<RootNode>()
                    excludedPaths.paths.forEach { path ->
                        descendPath(view, path).apply {
                            if (this != null) collectLeaves(this, callTreeMapper, leavesToIgnore)
                        }
                    }

                    leaves.removeAll(leavesToIgnore)
                }

                if (leaves.isNotEmpty()) {
                    // The heap is walked on the original root, not on the view, since the leaves
                    // are nodes of the original tree.
                    HeapDataReader.open(it, 0, it.length(), false, null).use { heap2 ->
                        root.accept(FilteredNodeVisitor(heap2, this, root, leaves, resultMap, parameter, methods))
                    }
                }
            }
        }

        val result = HeapSummaryResult()
        // Classes without a description in the class map are left out of the result.
        val entries = resultMap.entries()
        while (entries.hasNext()) {
            entries.advance()
            val description = methods.get(entries.key())
            if (description != null) {
                val heapItemClassCount = entries.value()
                heapItemClassCount.setName(description.name)
                heapItemClassCount.setClassLoader(description.classLoader)
                result.items.add(heapItemClassCount)
            }
        }

        return result
    }

    private fun collectFilteredNodes(parameter: HeapSummaryParameter, root: RootNode, filter: ProfileFilter?,
                                     snapshot: CommandDispatcher): Set<CallTree> {
        val result = newIdentitySet<CallTree>()
        // Skipping to the caller applies only when a non-empty filter is given and unprofiled
        // classes are added to the calling class.
        val callerFilter = CallerFilter(filter != null && !filter.isEmpty()
                && parameter.unprofiledClassesHandling == UnprofiledClassesHandling.ADD_TO_CALLING_CLASS,
                root, snapshot.classLookup, snapshot.createFilterProvider(filter))

        root.accept(object : TreeVisitor<CallTree>() {
            val state = PathMatchState()

            override fun preVisit(tree: CallTree): Boolean {
                var match = false
                var selfFound = false
                val firstNode = callerFilter.skipSelf(tree)
                // The root itself never matches a path.
                if (firstNode !== root) {
                    parameter.paths.forEach {
                        var next: CallTree? = firstNode
                        match = true
                        it.forEach { idNumber ->
                            val current = next
                            if (current != null && current !== root) {
                                // Only the own method can have a different line.
                                if (current.time == idNumber.id
                                        && (current === firstNode || current.lineNumber == idNumber.lineNumber)) {
                                    selfFound = true
                                    next = if (current !== root) current.parent else null
                                } else {
                                    match = false
                                }
                            } else {
                                match = false
                            }
                        }
                    }
                }

                // Inherit the match of the parent node for descendants.
                if (parameter.isIncludeDescendants && !match && !selfFound && state.isNotEmpty() && state.peek()) {
                    match = true
                }

                if (match) {
                    result.add(tree)
                }

                // One entry is pushed per preVisit and popped per postVisit, so the top always
                // holds the parent's match.
                state.push(match)
                return true
            }

            override fun postVisit(tree: CallTree) {
                state.pop()
            }
        })

        return result
    }

    private fun collectPathNodes(parameter: HeapSummaryParameter, root: RootNode): Set<CallTree> {
        val nodes = newIdentitySet<CallTree>()
        val treePattern = parameter.treePattern
        // Explicit paths take precedence; the tree pattern is used only when paths is null.
        parameter.paths?.apply {
            forEach { path ->
                addPathNode(path, root, nodes)
            }
        }
        ?: treePattern?.apply {
            traverse(object : TreeVisitor<CallTree>() {
                override fun preVisit(tree: CallTree): Boolean {
                    // A node with value 1 marks a selection; its path is gathered upward up to,
                    // but not including, the top node, then reversed to the root-first order
                    // descendPath expects.
                    if (tree.value == 1L) {
                        val path = ArrayList<IdLineNumberPair>()
                        var currentTree = tree
                        while (currentTree.parent != null) {
                            path.add(currentTree.idLineNumberPair)
                            currentTree = currentTree.parent!!
                        }

                        addPathNode(path.asReversed(), root, nodes)
                    }

                    return true
                }
            })
        }

        if (parameter.isIncludeDescendants) {
            root.accept(JClosure3(nodes))
        }

        return nodes
    }

    /**
     * Paths that do not resolve in the tree are ignored.
     */
    internal fun addPathNode(path: List<IdLineNumberPair>, root: CallTree,
                             nodes: MutableCollection<CallTree>) {
        descendPath(root, path)?.let {
            nodes.add(it)
        }
    }

    override fun close() {
        disposeFile(heapFile)
        disposeFile(streamFile)
    }

    /**
     * Receives each record read from the stream file through RecordReader.
     */
    internal interface RecordListener {
        fun onRecord(active: Boolean, id: Long, kind: Short, address: Long, size: Int,
                     classType: Int, classTotal: Int)

        /**
         * Called by readRecords once the block count of a nesting level reaches zero.
         */
        fun onLevelEnd()
    }

    private class CallerFilter(private val addToCallingClass: Boolean,
                               private val rootTree: CallTree, methodMappingProvider: ClassLookup,
                               filterProvider: FilterProvider)
        : CallTreeFilter<CallerFilter>(methodMappingProvider, filterProvider) {

        /**
         * Moves at most one step up: returns the parent only when caller mode is on, neither the
         * node nor its parent is the root, and isFilteredFrame accepts the node; otherwise the
         * node itself is returned.
         */
        fun skipSelf(tree: CallTree): CallTree {
            var result = tree
            // Use the caller node of the tree for filter matching.
            if (addToCallingClass && result !== rootTree && result.parent != null && result.parent !== rootTree
                    && isFilteredFrame(result)) {
                result = result.parent!!
            }

            return result
        }
    }
}
