/*
 * Builds allocation call trees from two files: dataFile holds the tree records, and mainFile holds
 * per-node tables of allocated classes that a record points into through an index field, where 0
 * means no table. readRecords feeds the records to a RecordListener, which either rebuilds the
 * stored tree as NodeWithDepth nodes or, under a class filter, rebuilds totals from the accepted
 * table entries. buildTree and buildFilteredTree may keep their tree in primaryTree or
 * secondaryTree, and the expand and path calls read only those fields, so they return empty
 * results until such a build has stored one. buildThreadTree picks nodes by mode, then sums the
 * class tables of their leaves into per-class statistics.
 */
package com.zendeno.core.jfr2

import com.zendeno.agent.util.collections.NodeStack
import com.zendeno.core.calltree.AggregationMapper
import com.zendeno.core.tree.NodeMapper as CallTreeMapper
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.async.CallTreeHotspotBuilder
import com.zendeno.core.calltree.async.CallTreeTransformer
import com.zendeno.core.base.AllocationSettings as AllocationConfig
import com.zendeno.core.client.ClientBase as AgentConnection
import com.zendeno.core.calltree.request.PayloadList as ExpandNodeParameters
import com.zendeno.core.jfr.parameter.NameFilter
import com.zendeno.core.jfr.parameter.QuickInfoParameters
import com.zendeno.core.calltree.request.UnprofiledHandling as UnprofiledClassesHandling
import com.zendeno.core.comm.parameters.CommandParameters as ViewParameters
import com.zendeno.core.jfr.parameter.allocation.AllocationHotspotParameters
import com.zendeno.core.jfr.parameter.allocation.AllocationParameters
import com.zendeno.core.jfr.parameter.allocation.AllocationTreeUpdateParameters as AllocationRequest
import com.zendeno.core.jfr.parameter.allocation.AllocationTreeClassesParameters
import com.zendeno.core.snapshot.AllocationHotspotsData as AllocationHotspotResult
import com.zendeno.core.snapshot.ObjectSizeData as AllocationResult
import com.zendeno.core.snapshot.InstanceCountList as AllocationTreeClassesResult
import com.zendeno.core.snapshot.NodeTreeResponse as ExpandNodeResult
import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.snapshot.RecordedHeapUsageData as NodeQuery
import com.zendeno.core.snapshot.IndexedEntry as NodeSelection
import com.zendeno.core.jfr.result.PathTreeResult
import com.zendeno.core.jfr2.paging.PathMatchState
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.heap2.ViewFilter as MethodFilter
import com.zendeno.core.model.ClassData as NodeStats
import com.zendeno.core.paging.MatchState
import com.zendeno.core.storage.buffer.AbstractBuffer as SnapshotBuffer
import com.zendeno.core.backref.path.IntStack
import com.zendeno.core.util.NodeVisitor
import com.zendeno.core.util.TreeVisitor
import it.unimi.dsi.fastutil.longs.Long2ObjectMap as IdToDescriptionMap
import gnu.trove.map.hash.TLongObjectHashMap as ThreadDataMap

/*
 * The two halves merged into this file imported these classes from other packages under the same
 * simple names; Kotlin allows one import per name, so these alternatives are kept as text only:
import com.zendeno.core.mapping.CallTreeMapper
import com.zendeno.core.view.params.NameFilter
import com.zendeno.core.view.params.alloc.AllocationTreeClassesParameters
import com.zendeno.core.snapshot.buffer.SnapshotBuffer
import com.zendeno.core.util.collection.primitive.IdToDescriptionMap
import com.zendeno.core.util.collection.primitive.ThreadDataMap
 */

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

// The .2 half's name for the root tree node; an import alias would hide NodeWithDepth from the other half.
private typealias RootTree = NodeWithDepth

/**
 * Owns mainFile and dataFile and deletes both on close; instances keep the last stored trees
 * between calls, so results depend on the order of calls.
 */
class CallTreeBuilder : Closeable {

    /**
     * Passed as-is to each NodeQuery built by createNodeQuery.
     */
    val nodes = HashSet<NodeStats>()
    /**
     * Holds the per-node class tables read through SnapshotBuffer; when null, loadCallTree skips
     * class filtering and buildThreadTree returns no statistics.
     */
    var mainFile: File? = null
    /**
     * Record stream of the tree; when it is null or empty, readRecords emits nothing and only a
     * bare root is built.
     */
    var dataFile: File? = null
    var pending = NodeSelection(LinkedHashSet(), 0)

    /**
     * Set by buildTree only when a non-default limit is requested; read by buildPrimaryResult and
     * findPathTree.
     */
    private var primaryTree: CallTree? = null
    /**
     * Set by buildFilteredTree unless raw hotspots are requested; read by buildSecondaryResult.
     */
    private var secondaryTree: CallTree? = null

    fun createNodeQuery(): NodeQuery {
        return NodeQuery(this.nodes, LinkedHashSet(), AllocationConfig())
    }

    /**
     * With the default limit, the whole transformed tree is returned and primaryTree keeps its
     * previous value. Otherwise the tree is stored for later expansion, and the result of
     * pruneTree with parameter.root and parameter.limit is returned.
     */
    fun buildTree(parameter: AllocationRequest, snapshot: SnapshotSession): AllocationResult {
        val tree = loadCallTree(parameter, snapshot)
        val result = if (parameter.isDefaultLimit) {
            tree
        } else {
            this.primaryTree = tree
            tree.pruneTree(0, parameter.root, 0, parameter.limit)
        }

        return AllocationResult(result)
    }

    fun buildFilteredTree(
        parameter: AllocationHotspotParameters,
        snapshot: SnapshotSession
    ): AllocationHotspotResult {
        // Hotspots are computed on a freshly loaded tree. The tree is loaded again at the end only
        // to take the total from sumValues of a separate copy.
        val builder =
            CallTreeHotspotBuilder(snapshot.getMethodMappingProvider(), snapshot.createCallTreeMapper(), false)
        val tree = loadCallTree(parameter, snapshot)
        val result =
            builder.buildWithHotspots(
                tree,
                parameter.unprofiledClassesHandling,
                parameter.hotspotType,
                true,
                parameter.methodFilter,
                parameter.hotspotLimit
            )
        // Raw hotspots are returned unpruned and are not stored, so a later buildSecondaryResult
        // still sees the previous tree.
        val finalResult = if (parameter.isRawHotspots) {
            result
        } else {
            this.secondaryTree = result
            result.pruneTree(0, parameter.sortOrder, 0, 0)
        }
        return AllocationHotspotResult(finalResult, loadCallTree(parameter, snapshot).sumValues())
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

    /**
     * Resolves parameter.path from the root of primaryTree; an unknown path or no stored tree
     * gives an empty PathTreeResult.
     */
    fun findPathTree(parameter: QuickInfoParameters): PathTreeResult {
        val node = this.findNode(this.primaryTree, parameter.path)

        return if (node == null || this.primaryTree == null)
            PathTreeResult()
        else
            PathTreeResult(this.primaryTree!!, node, true, false)
    }

    /**
     * Shared by both expand calls. A path that cannot be resolved yields a result carrying only
     * the agent connection; otherwise it returns the resolved node's subtree, pruned with
     * parameter.scope and parameter.limit.
     */
    private fun buildResult(
        parameter: ExpandNodeParameters,
        snapshot: SnapshotSession,
        tree: CallTree?
    ): ExpandNodeResult {
        val path = parameter.filters
        val node = this.findNode(tree, path)

        return if (node == null) {
            ExpandNodeResult(snapshot.getAgentCommunication() as AgentConnection)
        } else {
            val view = node.pruneTree(0, null, parameter.scope, parameter.limit)

            ExpandNodeResult(snapshot.getAgentCommunication() as AgentConnection, view)
        }
    }

    /**
     * Follows one child key per path element and stops with null at the first missing child; an
     * empty path returns the start node itself. Example: path [a, b] resolves root, then a, then
     * b.
     */
    private fun findNode(node: CallTree?, path: List<IdLineNumberPair>): CallTree? {
        var currentNode = node

        for (p in path) {
            if (currentNode == null) break
            currentNode = currentNode.findChildByKey(p)
        }

        return currentNode
    }

    // Records are stored in pre-order; each record is followed by the number of its children.
    private fun readRecords(listener: RecordListener) {
        // The stack holds, for each open record, how many children remain to be read. Trace for a
        // root with two leaf children: [2], read child, [1,0], pop and onEnd, [1], becomes [0] and
        // the next child is read, [0,0], pop and onEnd, [0], pop and onEnd for the root. So onEnd
        // fires once per record, after all its descendants.
        val file = dataFile
        if (file != null && file.length() > 0L) {
            // DataInputStream reads big-endian values, and a truncated file ends with an
            // EOFException thrown from readRecord.
            DataInputStream(FileInputStream(file).buffered()).use { input ->
                val state = IntStack()
                // Only the first record is passed with the flag set; listeners use it to fill the
                // root instead of appending a child.
                readRecord(input, listener, state, true)
                while (!state.isEmpty()) {
                    val nextVal = state.peek()
                    if (nextVal == 0) {
                        state.pop()
                        listener.onEnd()
                    } else {
                        state.pop()
                        state.push(nextVal - 1)
                        readRecord(input, listener, state, false)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the stored tree unfiltered as NodeWithDepth nodes, so each node keeps the
     * class-table index that readNodes needs.
     */
    private fun createRootTree(): RootTree {
        val root = RootTree(0L, 0)
        readRecords(RootNodeRecorder(root))
        return root
    }

    /**
     * A non-empty class filter with a mainFile present rebuilds totals from the accepted class
     * entries only; in every other case the stored totals are used. Either tree then passes
     * through transformTree with the session's view filter.
     */
    private fun loadCallTree(parameter: AllocationParameters<*>, snapshot: SnapshotSession): CallTree {
        val filter = parameter.classFilter
        val file = mainFile
        return if (filter != null && !filter.isEmpty && file != null) {
            // The buffer stays open only while records are read, because ThreadSampleBuilder seeks
            // into it for every record that has a table.
            SnapshotBuffer.open(file, 0L, file.length(), false, null)
                .use { buffer ->
                    val classIdToClassDesc = snapshot.getAgentCommunication().classRegistry().byIdMap
                    val node = CallTree(0L, 0)
                    // Node totals include the children, so the accepted allocations are added to
                    // every node on the record's path, as in the unfiltered tree.
                    readRecords(
                        ThreadSampleBuilder(
                            buffer,
                            filter,
                            classIdToClassDesc,
                            node
                        )
                    )
                    snapshot.transformTree(
                        node,
                        false,
                        parameter as ViewParameters<*>,
                        snapshot.getViewFilter()
                    )
                }
        } else {
            snapshot.transformTree(
                createRootTree(),
                false,
                parameter as ViewParameters<*>,
                snapshot.getViewFilter()
            )
        }
    }

    // Reads the per-class table that belongs to a node and adds the accepted entries to the statistics.
    private fun readNodes(
        root: RootTree,
        nodeStats: ThreadDataMap<NodeStats>,
        classFilter: NameFilter?,
        classIdToClassDesc: IdToDescriptionMap<ClassInfo>,
        buffer: SnapshotBuffer
    ) {
        // A depth of 0 or less means the node has no class table.
        if (root.depth <= 0) return

        // The offset is 4 × (depth − 1), so depth 1 reads at 0 and depth 3 at 8. The int found
        // there is the entry count, and each entry is a class id, a long and an int.
        buffer.setPosition((root.depth - 1).toLong() * 4)
        val size = buffer.readInt()
        for (j in 0 until size) {
            val classId = buffer.readLong()
            val lineRange = buffer.readLong()
            val allocationSize = buffer.readInt()
            if (classFilter == null || classFilter.accepts(classId, classIdToClassDesc)) {
                // The first accepted entry for a class creates its NodeStats. Later entries from
                // any node add to the same object, so totals sum across all leaves read.
                val node = nodeStats.get(classId) ?: NodeStats().also {
                    nodeStats.put(classId, it)
                }
                node.addCounts(lineRange, allocationSize.toLong())
            }
        }
    }

    /**
     * Adds node itself when the mapper is empty; otherwise it recurses through mapper.childrenOf
     * and adds the nodes for which that returns no children. Only NodeWithDepth instances are
     * added.
     */
    private fun collectLeaves(
        node: CallTree,
        mapper: CallTreeMapper,
        set: MutableSet<RootTree>
    ) {
        if (mapper.isEmpty) {
            if (node is RootTree) {
                set.add(node)
            }
        } else {
            val children = mapper.childrenOf(node)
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

    /**
     * Order matters: the transformed tree and callTreeMapper are built first, the mode then picks
     * transformed nodes, collectLeaves expands them through the mapper, end-path leaves are
     * removed, and only then are class tables read from mainFile.
     */
    fun buildThreadTree(
        parameter: AllocationTreeClassesParameters,
        snapshot: SnapshotSession
    ): AllocationTreeClassesResult {
        val nodeStats = ThreadDataMap<NodeStats>()
        val callTreeMapper = CallTreeMapper.forParentMap()
        val classIdToClassDesc = snapshot.getAgentCommunication().classRegistry().byIdMap
        // Falls back to the session's view filter when the request has none.
        val methodFilter = parameter.methodFilter ?: snapshot.getViewFilter()
        val rootTree = createRootTree()
        val pathFilter = parameter.pathFilter
        val transformedTree = snapshot.transformTree(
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
            // Leaves from all selected nodes go into one set, so a leaf under two selections is
            // read once.
            val leaves: MutableSet<RootTree> = AggregationMapper.newSet()
            when (parameter.mode) {
                AllocationTreeClassesParameters.Mode.METHOD_DESC -> transformedTree.accept(
                    MethodDescVisitor(
                        parameter,
                        callTreeMapper,
                        leaves
                    ) as NodeVisitor<CallTree>
                )

                AllocationTreeClassesParameters.Mode.TREE -> {
                    for (d in collectSelectedNodes(parameter, transformedTree)) {
                        collectLeaves(d, callTreeMapper, leaves)
                    }
                }

                else -> {
                    // Any other mode selects nodes by path matching in buildCollectedLeaves.
                    for (d in buildCollectedLeaves(parameter, transformedTree, methodFilter, snapshot)) {
                        collectLeaves(d, callTreeMapper, leaves)
                    }
                }
            }
            if (leaves.isNotEmpty()) {
                // Leaves under each end path that resolves are subtracted; an end path that does
                // not resolve excludes nothing.
                if (pathFilter != null) {
                    val excluded: MutableSet<RootTree> = AggregationMapper.newSet()
                    for (list in pathFilter.endPaths) {
                        var node: CallTree? = transformedTree
                        for (pair in list) {
                            node = node?.findChildByKey(pair)
                            if (node == null) break
                        }
                        if (node != null) {
                            collectLeaves(node, callTreeMapper, excluded)
                        }
                    }
                    leaves.removeAll(excluded)
                }
                if (leaves.isNotEmpty()) {
                    // CollectVisitor casts every visited node to NodeWithDepth, which holds for
                    // rootTree because createRootTree builds only such nodes.
                    SnapshotBuffer.open(file, 0L, file.length(), false, null)
                        .use { buffer ->
                            rootTree.accept(
                                CollectVisitor(leaves, nodeStats, parameter, classIdToClassDesc, buffer) as NodeVisitor<CallTree>
                            )
                        }
                }
            }
        }

        // Class ids without a registry entry are dropped; the others get their name and id set
        // before they are added.
        val resultTree = AllocationTreeClassesResult()
        val iterator = nodeStats.iterator()
        while (iterator.hasNext()) {
            iterator.advance()
            val classInfo = classIdToClassDesc.get(iterator.key())
            if (classInfo != null) {
                val stats = iterator.value()
                stats.setName(classInfo.name)
                stats.setClassId(classInfo.classId)
                resultTree.instances.add(stats)
            }
        }
        return resultTree
    }

    /**
     * Marks a node when its mapped parent and that node's ancestors match a selected path. With
     * isIncludeDescendants, nodes below a marked node are marked too.
     */
    private fun buildCollectedLeaves(
        parameter: AllocationTreeClassesParameters,
        root: RootTree,
        methodFilter: MethodFilter?,
        snapshot: SnapshotSession
    ): Set<CallTree> {
        val set: MutableSet<CallTree> = AggregationMapper.newSet()

        // Folding into the calling node happens only with a method filter that has definitions and
        // with ADD_TO_CALLING_CLASS handling.
        val addToCallingClass: Boolean =
            methodFilter != null && !methodFilter.hasNoDefinitions() &&
                parameter.unprofiledClassesHandling == UnprofiledClassesHandling.ADD_TO_CALLING_CLASS
        val mapper = ParentNodeMapper(
            addToCallingClass,
            root,
            snapshot.getMethodMappingProvider(),
            snapshot.createCallTreeMapper(methodFilter)
        )

        root.accept(object : TreeVisitor() {
            // Holds one matched flag per open node, pushed in matches and popped in finishNode, so
            // it mirrors the path from the root to the node being visited.
            val state = PathMatchState()

            override fun preVisit(o: Any): Boolean {
                return matches(o as CallTree)
            }

            fun matches(tree: CallTree): Boolean {
                var matched = false
                var skip = false
                val parent = mapper.mapToParent(tree)

                // Nodes that map to the root are not compared with any path.
                if (parent !== root) {
                    for (list in parameter.selectedPaths.orEmpty()) {
                        var node: CallTree? = parent
                        matched = true
                        for (pair in list) {
                            if (node != null && node !== root) {
                                if (node.time == pair.address && (node === parent || node.lineNumber == pair.lineNumber)) {
                                    // Records that some pair matched; this keeps a partly matching
                                    // node from inheriting a match from its parent.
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

                // Pushed for every node, matched or not, so each pop in finishNode stays paired
                // with a push; returning true always descends into children.
                state.push(matched)
                return true
            }

            override fun postVisit(o: Any) {
                finishNode(o as CallTree)
            }

            fun finishNode(tree: CallTree) {
                state.pop()
            }
        } as NodeVisitor<CallTree>)

        return set
    }

    /**
     * Explicit selectedPaths take precedence; otherwise every node whose value is 1 in
     * selectionTree is turned into a path and resolved in the tree.
     */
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
            selectionTree?.accept(object : TreeVisitor() {
                fun visitNode(tree: CallTree): Boolean {
                    if (tree.value == 1L) {
                        val path = ArrayList<IdLineNumberPair>()
                        var currentTree = tree
                        // The loop stops before the root, so the path excludes it; asReversed
                        // turns the leaf-first list into the root-first order that addNodeAtPath
                        // walks.
                        while (currentTree.parent != null) {
                            path.add(currentTree.key)
                            currentTree = currentTree.parent!!
                        }
                        addNodeAtPath(path.asReversed(), root, selected)
                    }
                    return true
                }

                override fun preVisit(o: Any): Boolean {
                    return visitNode(o as CallTree)
                }
            } as NodeVisitor<CallTree>)
        }
        // A pre-order visit adds a parent before its children are seen, so the whole subtree below
        // each selected node gets added. Example: selecting A, with child B and grandchild C, adds
        // B when B is visited and C when C is visited.
        if (parameter.isIncludeDescendants) {
            root.accept(object : TreeVisitor() {
                override fun preVisit(o: Any): Boolean {
                    val tree = o as CallTree
                    val parent = tree.parent
                    if (parent != null && parent in selected) {
                        selected.add(tree)
                    }
                    return true
                }
            } as NodeVisitor<CallTree>)
        }
        return selected
    }

    /**
     * Nothing is added when a step is missing; an empty list adds the start node.
     */
    private fun addNodeAtPath(
        list: List<IdLineNumberPair>,
        tree: CallTree,
        collection: MutableCollection<CallTree>
    ) {
        var f: CallTree? = tree
        for (p in list) {
            f = f?.findChildByKey(p)
            if (f == null) break
        }
        if (f != null) collection.add(f)
    }

    /**
     * Deletes both backing files through deleteQuietly, passing a null file as it is.
     */
    override fun close() {
        deleteQuietly(mainFile)
        deleteQuietly(dataFile)
    }

    /**
     * Each record is a long, a short, a long and three ints, 30 bytes in all. The last int is
     * pushed as the number of children still to read, which drives the loop in readRecords.
     */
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
        state.push(totalAllocations)
    }

    /*
     * The second half declared RecordListener privately with the same parameter types under other
     * names; the public RecordListener below serves both halves, so this one is kept as text only:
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
     */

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

        /**
         * Moves up exactly one level, and only when folding is on, neither the node nor its parent
         * is the root, and the transformer's matches accepts the node; otherwise the node is
         * returned unchanged.
         */
        fun mapToParent(tree: CallTree): CallTree {
            var currentNode = tree
            if (addToCallingClass && currentNode !== rootTree && currentNode.parent != null && currentNode.parent !== rootTree && matches(
                    currentNode
                )
            ) {
                currentNode = currentNode.parent!!
            }
            return currentNode
        }
    }

    /**
     * Reads the class table of each visited node that is in leaves into nodeStats and always
     * descends; it is an inner class so it can call readNodes.
     */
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

    /**
     * Rebuilds the stored tree: the flagged first record fills root, and each later record becomes
     * a child of the current node. onEnd climbs to the parent, falling back to root when there is
     * none.
     */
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
            val node = if (z) root else RootTree(id, signatureId).also { current.appendChild(it) }
            // The record's third field (a long) and first int become the node's values, and the
            // fifth field is kept as depth, the class-table index that readNodes uses.
            node.addValues(lineNumber, objectSize)
            node.depth = allocationSize
            current = node
        }

        override fun onEnd() {
            current = current.parent ?: root
        }
    }

    /**
     * Works like RootNodeRecorder but builds plain CallTree nodes and credits each node only with
     * its own accepted class entries, adding bytes and count per entry.
     */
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
            val node = if (z) root else CallTree(id, signatureId).also { current.appendChild(it) }
            if (allocationSize > 0) {
                buffer.setPosition((allocationSize - 1).toLong() * 4)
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

    /**
     * Collects leaves under every node that matchesMethod accepts. The visit keeps descending, so
     * matching nodes nested inside one another give overlapping leaves, which the set merges.
     */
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

    /**
     * Builds a NodeWithDepth tree whose values are set by update rather than added; a record with
     * the flag set updates the current node instead of creating a child.
     */
    class TreeCursorBuilder(private val root: NodeWithDepth) : RecordListener {

        var current: NodeWithDepth = root

        override fun onRecord(recursive: Boolean, methodId: Long, lineNumber: Short, time: Long,
                              sampleCount: Int, depth: Int, flags: Int) {
            if (!recursive) {
                val newChild = NodeWithDepth(methodId, lineNumber)
                current.appendChild(newChild)
                current = newChild
            }
            current.update(time, sampleCount, depth, flags)
        }

        override fun onEnd() {
            // The cast accepts a null parent, which then falls back to root.
            current = current.parent as NodeWithDepth? ?: root
        }

    }

    /**
     * As called by readRecords, onRecord runs once per record in pre-order, with the first
     * argument true only for the first record, and onEnd runs once per record after its whole
     * subtree.
     */
    interface RecordListener {
        fun onRecord(recursive: Boolean, methodId: Long, lineNumber: Short, time: Long,
                     sampleCount: Int, depth: Int, flags: Int)
        fun onEnd()
    }

    /**
     * Rebuilds totals under a class filter. The stack holds the keys of the open records below the
     * root, and each accepted table entry of the current record is added to root and to each node
     * along those keys, with missing nodes created through findOrAppendChild.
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
            // Records with depth 0 own no class table and add nothing.
            if (depth > 0) {
                snapshotBuffer.setPosition(4L * (depth - 1))
                val nrChildren = snapshotBuffer.readInt()
                for (i in 0 until nrChildren) {
                    val allocatedClass = snapshotBuffer.readLong()
                    val byteCount = snapshotBuffer.readLong()
                    val instanceCount = snapshotBuffer.readInt()
                    if (nameFilter.accepts(allocatedClass, classDescriptions)) {
                        // Add the allocation to the root and to every node on the current stack path
                        var currentDest = rootTree
                        currentDest.addValues(byteCount, instanceCount)
                        for (virtualId in results) {
                            currentDest = currentDest.findOrAppendChild(virtualId, CallTree.FACTORY)
                            currentDest.addValues(byteCount, instanceCount)
                        }
                    }
                }
            }
        }

        override fun onEnd() {
            // The root record was never pushed, so the stack is already empty when the root's
            // final onEnd runs.
            if (!results.isEmpty()) {
                results.pop()
            }
        }
    }

    /**
     * depth counts the nodes with parameters.methodId on the current visit path. Leaves are
     * collected under each such node and, with isIncludeDescendants, under each node inside one.
     */
    private class DepthTrackingFilter(
            private val parameters: AllocationTreeClassesParameters,
            private val builder: CallTreeBuilder,
            private val callTreeMapper: CallTreeMapper,
            private val matches: MutableSet<NodeWithDepth>) : TreeVisitor() {

        var depth = 0

        override fun preVisit(node: Any): Boolean {
            val tree = node as CallTree
            if (tree.time == parameters.methodId) {
                depth++
                builder.collectLeaves(tree, callTreeMapper, matches)
            } else if (parameters.isIncludeDescendants && depth > 0) {
                builder.collectLeaves(tree, callTreeMapper, matches)
            }
            return true
        }

        override fun postVisit(node: Any) {
            val tree = node as CallTree
            if (tree.time == parameters.methodId) {
                depth--
            }
        }
    }

    /**
     * Nodes met while matchCount is positive are added to matches, which extends the set to
     * descendants of matched nodes.
     */
    private class MatchCountingVisitor(private val matches: MutableSet<CallTree>) : TreeVisitor() {

        val matchFlags = MatchState()
        var matchCount = 0

        override fun preVisit(node: Any): Boolean {
            val tree = node as CallTree
            if (matches.contains(tree)) {
                matchFlags.isMatched = true
                matchCount++
            } else {
                matchFlags.isMatched = false
                if (matchCount > 0) {
                    matches.add(tree)
                }
            }
            return true
        }

        override fun postVisit(node: Any) {
            val tree = node as CallTree
            if (matchFlags.isMatched) {
                matchCount--
            }
        }
    }

    /**
     * Reads the class tables of matched NodeWithDepth nodes into threadDataMap; other node types
     * are passed over.
     */
    private class ClassMatchVisitor(
            private val matches: Set<NodeWithDepth>,
            private val builder: CallTreeBuilder,
            private val threadDataMap: ThreadDataMap<NodeStats>,
            private val parameters: AllocationTreeClassesParameters,
            private val classDescriptions: IdToDescriptionMap<ClassInfo>,
            private val classesBuffer: SnapshotBuffer) : TreeVisitor() {

        override fun preVisit(node: Any): Boolean {
            val tree = node as CallTree
            if (tree is NodeWithDepth && matches.contains(tree)) {
                builder.readNodes(tree, threadDataMap, parameters.classFilter, classDescriptions, classesBuffer)
            }
            return true
        }
    }
}
