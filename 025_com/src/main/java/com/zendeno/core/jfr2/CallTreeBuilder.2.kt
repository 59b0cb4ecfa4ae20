package com.zendeno.core.jfr2

import com.zendeno.core.calltree.AggregationMapper
import com.zendeno.core.calltree.CallTreeMapper
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.async.CallTreeHotspotBuilder
import com.zendeno.core.calltree.async.CallTreeTransformer
import com.zendeno.core.jfr.AllocationConfig
import com.zendeno.core.jfr.comm.AgentConnection
import com.zendeno.core.jfr.parameter.ExpandNodeParameters
import com.zendeno.core.jfr.parameter.NameFilter
import com.zendeno.core.jfr.parameter.QuickInfoParameters
import com.zendeno.core.jfr.parameter.UnprofiledClassesHandling
import com.zendeno.core.jfr.parameter.ViewParameters
import com.zendeno.core.jfr.parameter.allocation.AllocationHotspotParameters
import com.zendeno.core.jfr.parameter.allocation.AllocationParameters
import com.zendeno.core.jfr.parameter.allocation.AllocationRequest
import com.zendeno.core.jfr.parameter.allocation.AllocationTreeClassesParameters
import com.zendeno.core.jfr.result.AllocationHotspotResult
import com.zendeno.core.jfr.result.AllocationResult
import com.zendeno.core.jfr.result.AllocationTreeClassesResult
import com.zendeno.core.jfr.result.ExpandNodeResult
import com.zendeno.core.jfr.result.MethodMappingProvider
import com.zendeno.core.jfr.result.NodeQuery
import com.zendeno.core.jfr.result.NodeSelection
import com.zendeno.core.jfr.result.PathTreeResult
import com.zendeno.core.jfr2.paging.PathMatchState
import com.zendeno.core.model.CallTree
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.IdLineNumberPair
import com.zendeno.core.model.MethodFilter
import com.zendeno.core.model.NodeStats
import com.zendeno.core.storage.file.SnapshotBuffer
import com.zendeno.core.storage.stack.IntStack
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collection.primitive.IdToDescriptionMap
import com.zendeno.core.util.collection.primitive.ThreadDataMap

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class CallTreeBuilder : Closeable {

    val nodes = HashSet<NodeStats>()
    var mainFile: File? = null
    var dataFile: File? = null
    var pending = NodeSelection(LinkedHashSet(), 0)

    private var primaryTree: CallTree? = null
    private var secondaryTree: CallTree? = null

    fun createNodeQuery(): NodeQuery {
        return NodeQuery(this.nodes, LinkedHashSet(), AllocationConfig())
    }

    fun buildTree(parameter: AllocationRequest, snapshot: SnapshotSession): AllocationResult {
        val tree = loadCallTree(parameter, snapshot)
        val result = if (parameter.isRawTree) {
            tree
        } else {
            // Only the view form is stored, so later expand and quick-info requests can walk this
            // tree. A raw request leaves the earlier stored tree in place.
            this.primaryTree = tree
            tree.createView(0, parameter.sortOrder, 0, parameter.childLimit)
        }

        return AllocationResult(result)
    }

    fun buildFilteredTree(
        parameter: AllocationHotspotParameters,
        snapshot: SnapshotSession
    ): AllocationHotspotResult {
        val builder =
            CallTreeHotspotBuilder(snapshot.methodMappingProvider, snapshot.copyTree(), false)
        val tree = loadCallTree(parameter, snapshot)
        val result =
            builder.buildHotspots(
                tree,
                parameter.unprofiledClassesHandling,
                parameter.hotspotType,
                true,
                parameter.isCumulative,
                parameter.hotspotLimit
            )
        val finalResult = if (parameter.isRawHotspots) {
            result
        } else {
            this.secondaryTree = result
            result.createView(0, parameter.sortOrder, 0, 0)
        }
        // The total is taken from a second, freshly loaded tree, because buildHotspots may have
        // consumed or changed the first one.
        return AllocationHotspotResult(finalResult, loadCallTree(parameter, snapshot).total)
    }

    fun buildPrimaryResult(
        parameter: ExpandNodeParameters,
        snapshot: SnapshotSession
    ): ExpandNodeResult {
        return this.buildResult(parameter, snapshot, this.primaryTree)
    }

    fun buildSecondaryResult(
        parameter: ExpandNodeParameters,
        snapshot: SnapshotSession
    ): ExpandNodeResult {
        return this.buildResult(parameter, snapshot, this.secondaryTree)
    }

    fun findPathTree(parameter: QuickInfoParameters): PathTreeResult {
        val node = this.findNode(this.primaryTree, parameter.path)

        return if (node == null || this.primaryTree == null)
            PathTreeResult()
        else
            PathTreeResult(this.primaryTree!!, node, true, false)
    }

    private fun buildResult(
        parameter: ExpandNodeParameters,
        snapshot: SnapshotSession,
        tree: CallTree?
    ): ExpandNodeResult {
        val path = parameter.idLineNumberPairs
        val node = this.findNode(tree, path)

        return if (node == null) {
            ExpandNodeResult(snapshot.agentCommunication as AgentConnection)
        } else {
            val view = node.createView(0, null, parameter.offset, parameter.count)

            ExpandNodeResult(snapshot.agentCommunication as AgentConnection, view)
        }
    }

    private fun findNode(node: CallTree?, path: List<IdLineNumberPair>): CallTree? {
        var currentNode = node

        for (p in path) {
            // Once a step finds no child, the rest of the path is skipped and null is returned. An
            // empty path returns the starting node itself.
            if (currentNode == null) break
            currentNode = currentNode.findChild(p)
        }

        return currentNode
    }

    // Records are stored in pre-order; each record is followed by the number of its children.
    private fun readRecords(listener: RecordListener) {
        val file = dataFile
        // A missing or empty data file gives no records at all, so the listener's root keeps only
        // its initial values.
        if (file != null && file.length() > 0L) {
            DataInputStream(FileInputStream(file).buffered()).use { input ->
                val state = IntStack()
                // The first record is the root. Passing true makes the listener reuse its existing
                // root node instead of creating a child for it.
                readRecord(input, listener, state, true)
                // Each stack entry holds the number of children of an open record still to be
                // read. A zero on top means that record is finished, so it is popped and the
                // listener is told to step back to the parent.
                while (!state.isEmpty()) {
                    val nextVal = state.peek()
                    if (nextVal == 0) {
                        state.pop()
                        listener.onEnd()
                    } else {
                        // The count is decremented before the child is read, because reading the
                        // child pushes that child's own count on top. For example, a root with 2
                        // children goes 2, then 1, then 0, and is popped after its second child's
                        // subtree closes.
                        state.setTop(nextVal - 1)
                        readRecord(input, listener, state, false)
                    }
                }
            }
        }
    }

    private fun createRootTree(): RootTree {
        val root = RootTree(0L, 0)
        readRecords(RootNodeRecorder(root))
        return root
    }

    private fun loadCallTree(parameter: AllocationParameters<*>, snapshot: SnapshotSession): CallTree {
        val filter = parameter.classFilter
        val file = mainFile
        // Per-class filtering needs the main file's class tables. Without a non-empty filter or a
        // main file, the tree comes straight from the data file's totals.
        return if (filter != null && !filter.isEmpty && file != null) {
            SnapshotBuffer.open(file, 0L, file.length(), false, null)
                .use { buffer ->
                    val classIdToClassDesc = snapshot.agentCommunication.profilingOptions.classIdToClassDesc
                    val node = CallTree(0L, 0)
                    readRecords(
                        NodeRecordListener(
                            buffer,
                            filter,
                            classIdToClassDesc,
                            node
                        )
                    )
                    snapshot.applyViewParameters(
                        node,
                        false,
                        parameter as ViewParameters,
                        snapshot.methodFilter
                    )
                }
        } else {
            snapshot.applyViewParameters(
                createRootTree(),
                false,
                parameter as ViewParameters,
                snapshot.methodFilter
            )
        }
    }

    // Reads the per-class table that belongs to a node and adds the accepted entries to the statistics.
    private fun readNodes(
        root: RootTree,
        nodeStats: IdToDescriptionMap<NodeStats>,
        classFilter: NameFilter?,
        classIdToClassDesc: IdToDescriptionMap<ClassInfo>,
        buffer: SnapshotBuffer
    ) {
        // A node whose dataIndex is zero or negative has no per-class table and contributes
        // nothing.
        if (root.dataIndex <= 0) return

        // dataIndex is one-based so that zero can mean "no table". The table starts at (dataIndex
        // - 1) * 4 bytes, so a dataIndex of 3 seeks to byte 8.
        buffer.seek((root.dataIndex - 1).toLong() * 4)
        val size = buffer.readInt()
        for (j in 0 until size) {
            val classId = buffer.readLong()
            val lineRange = buffer.readLong()
            val allocationSize = buffer.readInt()
            if (classFilter == null || classFilter.accepts(classId, classIdToClassDesc)) {
                // The stats for a class are created the first time the class is seen, so repeated
                // class ids across leaves add into one entry.
                val node = nodeStats.get(classId) ?: NodeStats().also {
                    nodeStats.put(classId, it)
                }
                node.add(lineRange, allocationSize)
            }
        }
    }

    private fun collectLeaves(
        node: CallTree,
        mapper: CallTreeMapper,
        set: MutableSet<RootTree>
    ) {
        // With an identity mapper, a transformed node is its own original, so only RootTree nodes
        // that carry file data are collected.
        if (mapper.isIdentity) {
            if (node is RootTree) {
                set.add(node)
            }
        } else {
            val children = mapper.getOriginalTrees(node)
            // A node with no original trees is treated as an original itself.
            if (children.isEmpty()) {
                if (node is RootTree) {
                    set.add(node)
                }
            } else {
                for (originalTree in children) {
                    collectLeaves(originalTree, mapper, set)
                }
            }
        }
    }

    fun buildThreadTree(
        parameter: AllocationTreeClassesParameters,
        snapshot: SnapshotSession
    ): AllocationTreeClassesResult {
        val nodeStats = ThreadDataMap<NodeStats>()
        val callTreeMapper = CallTreeMapper.create()
        val classIdToClassDesc = snapshot.agentCommunication.profilingOptions.classIdToClassDesc
        val methodFilter = parameter.methodFilter ?: snapshot.methodFilter
        val rootTree = createRootTree()
        val pathFilter = parameter.pathFilter
        val transformedTree = snapshot.applyTreeTransforms(
            rootTree,
            false,
            parameter.aggregationLevel,
            pathFilter,
            parameter.transformations,
            methodFilter,
            callTreeMapper
        ) as RootTree

        val file = mainFile
        if (file != null) {
            val leaves: MutableSet<RootTree> = AggregationMapper.newSet()
            when (parameter.mode) {
                AllocationTreeClassesParameters.Mode.METHOD_DESC -> transformedTree.visitTree(
                    MethodDescVisitor(
                        parameter,
                        callTreeMapper,
                        leaves
                    )
                )

                AllocationTreeClassesParameters.Mode.TREE -> {
                    for (d in collectSelectedNodes(parameter, transformedTree)) {
                        collectLeaves(d, callTreeMapper, leaves)
                    }
                }

                else -> {
                    for (d in buildCollectedLeaves(parameter, transformedTree, methodFilter, snapshot)) {
                        collectLeaves(d, callTreeMapper, leaves)
                    }
                }
            }
            // Leaves found under any path-filter path are removed. If that removal empties the
            // set, the main file is never opened.
            if (leaves.isNotEmpty()) {
                if (pathFilter != null) {
                    val excluded: MutableSet<RootTree> = AggregationMapper.newSet()
                    for (list in pathFilter.paths) {
                        // A path that does not fully resolve excludes nothing.
                        var node: CallTree? = transformedTree
                        for (pair in list) {
                            node = node?.findChild(pair)
                            if (node == null) break
                        }
                        if (node != null) {
                            collectLeaves(node, callTreeMapper, excluded)
                        }
                    }
                    leaves.removeAll(excluded)
                }
                if (leaves.isNotEmpty()) {
                    SnapshotBuffer.open(file, 0L, file.length(), false, null)
                        .use { buffer ->
                            rootTree.visitTree(
                                CollectVisitor(leaves, nodeStats, parameter, classIdToClassDesc, buffer)
                            )
                        }
                }
            }
        }

        val resultTree = AllocationTreeClassesResult()
        val iterator = nodeStats.iterator()
        while (iterator.hasNext()) {
            iterator.advance()
            val classInfo = classIdToClassDesc.get(iterator.key())
            // Class ids without a description are left out of the result.
            if (classInfo != null) {
                val stats = iterator.value()
                stats.setName(classInfo.name)
                stats.setDetails(classInfo.details)
                resultTree.nodes.add(stats)
            }
        }
        return resultTree
    }

    private fun buildCollectedLeaves(
        parameter: AllocationTreeClassesParameters,
        root: RootTree,
        methodFilter: MethodFilter?,
        snapshot: SnapshotSession
    ): Set<CallTree> {
        val set: MutableSet<CallTree> = AggregationMapper.newSet()

        val addToCallingClass: Boolean =
            methodFilter != null && !methodFilter.isEmpty &&
                parameter.unprofiledClassesHandling == UnprofiledClassesHandling.ADD_TO_CALLING_CLASS
        val mapper = ParentNodeMapper(
            addToCallingClass,
            root,
            snapshot.methodMappingProvider,
            snapshot.filterProvider(methodFilter)
        )

        root.visitTree(object : TreeVisitor() {
            val state = PathMatchState()

            override fun preVisit(o: Any): Boolean {
                return matches(o as CallTree)
            }

            fun matches(tree: CallTree): Boolean {
                var matched = false
                var skip = false
                val parent = mapper.mapToParent(tree)

                // Each selected path is compared upward from the mapped parent. The first pair
                // must match the method id only, and the following pairs must match both method
                // and line. The matched flag is reset for each path, so only the result for the
                // last path in selectedPaths takes effect.
                if (parent !== root) {
                    for (list in parameter.selectedPaths) {
                        var node: CallTree? = parent
                        matched = true
                        for (pair in list) {
                            if (node != null && node !== root) {
                                if (node.methodId == pair.id && (node === parent || node.lineNumber == pair.lineNumber)) {
                                    // skip records that at least one pair matched, so a partial
                                    // match is not also promoted by the descendant rule below.
                                    skip = true
                                    node = if (node !== root) node.parent else null
                                } else {
                                    matched = false
                                }
                            } else {
                                matched = false
                            }
                        }
                    }
                }

                // Descendants of a matched node count as matched as well
                if (parameter.isIncludeDescendants && !matched && !skip &&
                    state.isNotEmpty() && state.isParentMatched()
                ) {
                    matched = true
                }

                if (matched) {
                    set.add(tree)
                }

                // One entry is pushed per visited node and popped in postVisit, so the top of the
                // stack always belongs to the current node's parent while its children are
                // checked.
                state.push(matched)
                return true
            }

            override fun postVisit(o: Any) {
                finishNode(o as CallTree)
            }

            fun finishNode(tree: CallTree) {
                state.pop()
            }
        })

        return set
    }

    private fun collectSelectedNodes(
        parameter: AllocationTreeClassesParameters,
        root: RootTree
    ): Set<CallTree> {
        val selected: MutableSet<CallTree> = AggregationMapper.newSet()
        val paths = parameter.selectedPaths
        if (paths != null) {
            for (path in paths) {
                addNodeAtPath(path, root, selected)
            }
        } else {
            val selectionTree = parameter.selectionTree
            selectionTree?.visitTree(object : TreeVisitor() {
                fun visitNode(tree: CallTree): Boolean {
                    // A selection-tree node with a value of 1 marks it as selected. Its path is
                    // built from the leaf upward, which is why it is reversed before use.
                    if (tree.value == 1L) {
                        val path = ArrayList<IdLineNumberPair>()
                        var currentTree = tree
                        // The top node, which has no parent, is left out of the path, so paths
                        // start below the root just as in selectedPaths.
                        while (currentTree.parent != null) {
                            path.add(currentTree.idLineNumberPair)
                            currentTree = currentTree.parent!!
                        }
                        addNodeAtPath(path.asReversed(), root, selected)
                    }
                    return true
                }

                override fun preVisit(o: Any): Boolean {
                    return visitNode(o as CallTree)
                }
            })
        }
        if (parameter.isIncludeDescendants) {
            // The visit is pre-order, so a parent is added before its children are checked. This
            // makes the whole subtree under a selected node selected.
            root.visitTree(object : TreeVisitor() {
                override fun preVisit(o: Any): Boolean {
                    val tree = o as CallTree
                    val parent = tree.parent
                    if (parent != null && parent in selected) {
                        selected.add(tree)
                    }
                    return true
                }
            })
        }
        return selected
    }

    private fun addNodeAtPath(
        list: List<IdLineNumberPair>,
        tree: CallTree,
        collection: MutableCollection<CallTree>
    ) {
        var f: CallTree? = tree
        for (p in list) {
            f = f?.findChild(p)
            if (f == null) break
        }
        if (f != null) collection.add(f)
    }

    override fun close() {
        TempFiles.delete(mainFile)
        TempFiles.delete(dataFile)
    }

    @Throws(IOException::class)
    private fun readRecord(
        stream: DataInputStream, listener: RecordListener,
        state: IntStack, z: Boolean
    ) {
        val id = stream.readLong()
        val signatureId = stream.readShort()
        val lineNumber = stream.readLong()
        val objectSize = stream.readInt()
        val allocationSize = stream.readInt()
        val totalAllocations = stream.readInt()
        listener.onRecord(
            z, id, signatureId, lineNumber, objectSize,
            allocationSize, totalAllocations
        )
        // The last field read is the child count that drives the loop in readRecords, whatever the
        // listener does with it.
        state.push(totalAllocations)
    }

    private interface RecordListener {
        fun onRecord(
            z: Boolean,
            id: Long,
            signatureId: Short,
            lineNumber: Long,
            objectSize: Int,
            allocationSize: Int,
            totalAllocations: Int
        )

        fun onEnd()
    }

    private class ParentNodeMapper(
        private val addToCallingClass: Boolean,
        private val rootTree: CallTree,
        methodMappingProvider: MethodMappingProvider,
        filterProvider: FilterProvider
    ) :
        CallTreeTransformer<ParentNodeMapper>(
            methodMappingProvider,
            filterProvider
        ) {

        fun mapToParent(tree: CallTree): CallTree {
            var currentNode = tree
            // When unprofiled classes are added to the calling class, a node that matches the
            // filter is measured at its parent. This never steps up to the root, and never goes
            // beyond one level.
            if (addToCallingClass && currentNode !== rootTree && currentNode.parent != null && currentNode.parent !== rootTree && matches(
                    currentNode
                )
            ) {
                currentNode = currentNode.parent!!
            }
            return currentNode
        }
    }

    private inner class CollectVisitor(
        private val leaves: Set<RootTree>,
        private val nodeStats: ThreadDataMap<NodeStats>,
        private val parameter: AllocationTreeClassesParameters,
        private val classIdToClassDesc: IdToDescriptionMap<ClassInfo>,
        private val buffer: SnapshotBuffer
    ) : TreeVisitor() {

        override fun preVisit(o: Any): Boolean {
            val tree = o as RootTree
            if (tree in leaves) {
                readNodes(tree, nodeStats, parameter.classFilter, classIdToClassDesc, buffer)
            }
            return true
        }
    }

    private class RootNodeRecorder(private val root: RootTree) : RecordListener {

        private var current: CallTree = root

        override fun onRecord(
            z: Boolean,
            id: Long,
            signatureId: Short,
            lineNumber: Long,
            objectSize: Int,
            allocationSize: Int,
            totalAllocations: Int
        ) {
            // The first record fills the given root. Every later record becomes a child of the
            // node most recently opened.
            val node = if (z) root else RootTree(id, signatureId).also { current.addChild(it) }
            node.addValues(lineNumber, objectSize)
            // allocationSize is kept as the table index that readNodes later uses to seek into the
            // main file.
            node.dataIndex = allocationSize
            current = node
        }

        override fun onEnd() {
            // If the current node has no parent, this falls back to the root, so unbalanced ends
            // cannot leave current null.
            current = current.parent ?: root
        }
    }

    private class NodeRecordListener(
        private val buffer: SnapshotBuffer,
        private val classFilter: NameFilter,
        private val classIdToClassDesc: IdToDescriptionMap<ClassInfo>,
        private val root: CallTree
    ) : RecordListener {

        private var current: CallTree = root

        override fun onRecord(
            z: Boolean,
            id: Long,
            signatureId: Short,
            lineNumber: Long,
            objectSize: Int,
            allocationSize: Int,
            totalAllocations: Int
        ) {
            val node = if (z) root else CallTree(id, signatureId).also { current.addChild(it) }
            // A value of zero means the node has no class table, so it keeps no values from the
            // filter.
            if (allocationSize > 0) {
                // The record's allocationSize field is used here as a one-based table index into
                // the main file, with the same layout and offset rule as in readNodes.
                buffer.seek((allocationSize - 1).toLong() * 4)
                val size = buffer.readInt()
                for (j in 0 until size) {
                    val classId = buffer.readLong()
                    val bytes = buffer.readLong()
                    val count = buffer.readInt()
                    if (classFilter.accepts(classId, classIdToClassDesc)) {
                        node.addValues(bytes, count)
                    }
                }
            }
            current = node
        }

        override fun onEnd() {
            current = current.parent ?: root
        }
    }

    private inner class MethodDescVisitor(
        private val parameter: AllocationTreeClassesParameters,
        private val callTreeMapper: CallTreeMapper,
        private val collected: MutableSet<RootTree>
    ) : TreeVisitor() {

        override fun preVisit(o: Any): Boolean {
            val tree = o as CallTree
            if (parameter.matchesMethod(tree)) {
                collectLeaves(tree, callTreeMapper, collected)
            }
            return true
        }
    }
}
