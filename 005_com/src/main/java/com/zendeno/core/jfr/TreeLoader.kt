/*
 * Builds allocation call trees from two temporary files: a data file holding a pre-order stream of
 * fixed-size tree records, and an index file from which per-node class allocation entries are read
 * at offsets derived from each node's sample count. Each public load method first rebuilds a tree
 * from the data file (or, with a class filter, from the index), lets the RequestDispatcher
 * transform or filter it, and wraps the result in a response type. loadPrimaryTree and
 * loadMergedTree may keep their full trees in firstRoot and secondRoot, which loadEntries,
 * loadSecondaryEntries and selectRootNode later navigate by path. Those calls return empty results
 * until a matching load has stored a root. The nested visitors pick nodes for loadRecordTree by
 * path, keeping a stack of per-ancestor flags that postVisit pops.
 */
package com.zendeno.core.jfr

import com.zendeno.core.base.AllocationSettings
import com.zendeno.core.client.ClientBase
import com.zendeno.core.calltree.request.ClassFilter
import com.zendeno.core.calltree.request.PathRequest
import com.zendeno.core.calltree.request.PayloadList
import com.zendeno.core.calltree.request.TrackingRequest
import com.zendeno.core.calltree.request.UnprofiledHandling
import com.zendeno.core.alloctree.AbstractAllocTreeRequest
import com.zendeno.core.alloctree.AllocTreeRequest
import com.zendeno.core.alloctree.LimitedAllocTreeRequest
import com.zendeno.core.alloctree.TreeViewRequest
import com.zendeno.core.snapshot.AllocationHotspotsData
import com.zendeno.core.snapshot.IndexedEntry
import com.zendeno.core.snapshot.InstanceCountList
import com.zendeno.core.calltree.snapshot.NodeSelection
import com.zendeno.core.snapshot.NodeTreeResponse
import com.zendeno.core.snapshot.ObjectSizeData
import com.zendeno.core.snapshot.RecordedHeapUsageData
import com.zendeno.core.snapshot.SnapshotView
import com.zendeno.core.io.dump.DumpReader
import com.zendeno.core.io.util.IntStack
import com.zendeno.core.jfr.buffer.VisitState
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ClassData
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.model.ViewFilter
import com.zendeno.core.tree.EntryList
import com.zendeno.core.tree.NodeMapper
import com.zendeno.core.execution.CallTreeBase
import com.zendeno.core.execution.CallTreeMerger
import com.zendeno.core.tree.newIdentitySet
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collections.primitive.Cache
import com.zendeno.core.util.collections.primitive.NodeMap
import java.io.Closeable
import java.io.DataInputStream
import java.io.File

/**
 * Holds the two file references and the roots kept between requests; closing an instance deletes
 * both files.
 */
class TreeLoader : Closeable {

    /**
     * Read through DumpReader; when null, loadFromIndex skips class filtering and loadRecordTree
     * returns an empty list.
     */
    var indexFile: File? = null
    /**
     * Source of the tree structure for readRecords; a null or zero-length file yields a bare root
     * with no children.
     */
    var dataFile: File? = null

    /**
     * Handed to RecordedHeapUsageData by createReader; nothing in this class adds to it.
     */
    val nodes = HashSet<ClassData>()
    var settings = IndexedEntry(LinkedHashSet(), 0)

    /**
     * Full tree from the last loadPrimaryTree call with a non-default limit; base for loadEntries
     * and selectRootNode.
     */
    private var firstRoot: CallTreeNode2? = null
    /**
     * Full merged tree from the last loadMergedTree call that was not expanded; base for
     * loadSecondaryEntries.
     */
    private var secondRoot: CallTreeNode2? = null

    fun createReader(): RecordedHeapUsageData {
        return RecordedHeapUsageData(nodes, LinkedHashSet(), AllocationSettings())
    }

    /**
     * Under the default limit the whole loaded tree is returned and firstRoot is left as it was.
     * Otherwise the tree is kept in firstRoot and only the subtree at request.root, cut to
     * request.limit, is copied, so later loadEntries calls can expand from the full tree.
     */
    fun loadPrimaryTree(request: LimitedAllocTreeRequest, dispatcher: RequestDispatcher): ObjectSizeData {
        val loaded = loadFromIndex(request, dispatcher)
        val view = if (request.isDefaultLimit) {
            loaded
        } else {
            firstRoot = loaded
            loaded.copySubtree(0, request.root, 0, request.limit)
        }
        return ObjectSizeData(view)
    }

    /**
     * CallTreeMerger merges the loaded tree by caller mode and filter, capped at request.maxRows.
     * When not expanded, the merged tree goes to secondRoot and only the subtree at request.root
     * is copied with a limit of 0, leaving deeper levels for loadSecondaryEntries.
     */
    fun loadMergedTree(request: AllocTreeRequest, dispatcher: RequestDispatcher): AllocationHotspotsData {
        val merger = CallTreeMerger(dispatcher.dataSource, dispatcher.entryList(), false)
        val loaded = loadFromIndex(request, dispatcher)
        val callerMode = request.callerMode
        val merged = merger.mergeFiltered(loaded, callerMode, request.isIncludeLive, true, request.filter, request.maxRows)
        val view = if (request.isExpanded) {
            merged
        } else {
            secondRoot = merged
            merged.copySubtree(0, request.root, 0, 0)
        }
        // The total is summed over a second, freshly loaded unmerged tree, so it reflects the
        // loaded tree rather than the merged one, and the files are read again.
        return AllocationHotspotsData(view, loadFromIndex(request, dispatcher).sumValues())
    }

    /**
     * Collects per-class allocation totals for nodes chosen by view type. The tree rebuilt from
     * the data file is transformed. The chosen leaves of the transformed tree then drive
     * MatchingVisitor over the untransformed sourceRoot, which reads index entries into collected.
     */
    fun loadRecordTree(request: TreeViewRequest, dispatcher: RequestDispatcher): InstanceCountList {
        val collected = NodeMap<ClassData>()
        val mapper = NodeMapper.forParentMap()
        val classInfos = dispatcher.profile.classInfos
        val filter = request.filter ?: dispatcher.viewFilter
        val sourceRoot = createEmptyRoot()
        val groupBy = request.groupBy
        // The same mapper is later passed to collectLeaves to descend from chosen transformed
        // nodes to their leaves.
        val root = dispatcher.applyTransforms(
            sourceRoot, false, request.context, groupBy, request.columns, filter, mapper
        ) as SampleNode
        val indexFile = this.indexFile
        if (indexFile != null) {
            val set = newIdentitySet<SampleNode>()
            // Each branch fills set with leaf SampleNodes: METHOD_DESC delegates to DepthVisitor,
            // TREE resolves explicit paths, and other types match grouped columns against each
            // node's ancestors.
            when (request.viewType) {
                TreeViewRequest.ViewType.METHOD_DESC -> root.accept(DepthVisitor(request, this, mapper, set))
                TreeViewRequest.ViewType.TREE -> {
                    for (node in collectPathMatches(request, root)) {
                        collectLeaves(node, mapper, set)
                    }
                }
                else -> {
                    for (node in collectMatches(request, root, filter, dispatcher)) {
                        collectLeaves(node, mapper, set)
                    }
                }
            }
            if (!set.isEmpty()) {
                if (groupBy != null) {
                    val excluded = newIdentitySet<SampleNode>()
                    // Leaves under each groupBy end path that resolves fully from the root are
                    // dropped; a path with a missing key excludes nothing.
                    for (path in groupBy.endPaths) {
                        var node: CallTreeNode2? = root
                        for (key in path) {
                            node = node?.findChildByKey(key)
                        }
                        if (node != null) {
                            collectLeaves(node, mapper, excluded)
                        }
                    }
                    set.removeAll(excluded)
                }
                if (!set.isEmpty()) {
                    // The reader spans the whole index file and is closed by use even if the
                    // visitor throws.
                    DumpReader.open(indexFile, 0L, indexFile.length(), false, null).use { reader ->
                        sourceRoot.accept(MatchingVisitor(set, this, collected, request, classInfos, reader))
                    }
                }
            }
        }
        val result = InstanceCountList()
        val cursor = collected.cursor()
        while (cursor.hasNext()) {
            cursor.advance()
            // Example: collected holds classes 7 and 9 but classInfos knows only 7, so the result
            // holds one ClassData stamped with 7's classId and kind.
            val classInfo = classInfos.get(cursor.key()) as ClassInfo?
            if (classInfo != null) {
                val classData = cursor.value() as ClassData
                classData.setClassId(classInfo.classId)
                classData.setKind(classInfo.kind)
                result.instances.add(classData)
            }
        }
        return result
    }

    /**
     * Explicit groupedColumns paths are resolved from root. Without them, each node with value 1
     * in the request.node tree becomes a root-relative path that is resolved the same way. In
     * expanded mode every descendant of a match is added as well.
     */
    private fun collectPathMatches(
        request: TreeViewRequest,
        root: SampleNode
    ): Set<CallTreeNode2> {
        val matches = newIdentitySet<CallTreeNode2>()
        val paths = request.groupedColumns
        if (paths != null) {
            for (path in paths) {
                appendPath(path, root, matches)
            }
        } else {
            val selected = request.node
            if (selected != null) {
                selected.accept(object : com.zendeno.core.util.TreeVisitor() {
                    fun visit(node: CallTreeNode2): Boolean {
                        // Only a value of exactly 1 selects the node; any other value just
                        // continues the traversal.
                        if (node.value == 1L) {
                            // Build the path from the root down to this node
                            val path = ArrayList<ObjectLocation>()
                            var current = node
                            // The loop stops at the node without a parent, so the top node's own
                            // location is left out. Example: C under B under top A gives [C, B],
                            // reversed to [B, C], then resolved from root.
                            while (current.parent != null) {
                                val key = current.location
                                path.add(key)
                                current = current.parent!!
                            }
                            appendPath(path.asReversed(), root, matches)
                        }
                        return true
                    }

                    override fun preVisit(item: Any?) = visit(item as CallTreeNode2)
                })
            }
        }
        // Must run after all matches are known, because CountingVisitor reads the set to decide
        // which subtrees count.
        if (request.isExpanded) {
            root.accept(CountingVisitor(matches))
        }
        return matches
    }

    /**
     * Filtered nodes are credited to their parent only when a non-empty filter is set and
     * unprofiled methods go to the calling class.
     */
    private fun collectMatches(
        request: TreeViewRequest,
        root: SampleNode,
        filter: ViewFilter?,
        dispatcher: RequestDispatcher
    ): Set<CallTreeNode2> {
        val matches = newIdentitySet<CallTreeNode2>()
        val resolver = CallerResolver(
            filter != null && !filter.isEmpty && request.callerMode == UnprofiledHandling.ADD_TO_CALLING_CLASS,
            root,
            dispatcher.dataSource,
            dispatcher.viewFilterFor(filter)
        )
        root.accept(PathMatchVisitor(resolver, root, request, matches))
        return matches
    }

    /**
     * With an extra class filter that is not all classes and an index file present,
     * SampleCollector builds the tree from index entries; otherwise the bare data-file tree is
     * used. Either way applyView gets the dispatcher's view filter, and a request that is not a
     * TrackingRequest fails the cast with ClassCastException.
     */
    private fun loadFromIndex(
        request: AbstractAllocTreeRequest<*>,
        dispatcher: RequestDispatcher
    ): CallTreeNode2 {
        val classFilter = request.extraFilter
        val indexFile = this.indexFile
        return if (classFilter != null && !classFilter.isAllClasses && indexFile != null) {
            DumpReader.open(indexFile, 0L, indexFile.length(), false, null).use { reader ->
                val classInfos = dispatcher.profile.classInfos
                val root = CallTreeNode2(0L, 0)
                readRecords(SampleCollector(reader, classFilter, classInfos, root))
                dispatcher.applyView(root, false, request as TrackingRequest, dispatcher.viewFilter)
            }
        } else {
            dispatcher.applyView(createEmptyRoot(), false, request as TrackingRequest, dispatcher.viewFilter)
        }
    }

    /**
     * Adds one node's index entries to classes, creating a ClassData per unseen class id. Each
     * entry is a long class id, long size and int count; entries rejected by classFilter are still
     * read so the reader stays aligned. A sampleCount of 0 means the node has no entries.
     */
    internal fun readTreeNodes(
        node: SampleNode,
        classes: Cache<ClassData>,
        classFilter: ClassFilter?,
        classInfos: Cache<ClassInfo>,
        reader: DumpReader
    ) {
        if (node.sampleCount > 0) {
            // Example: sampleCount 3 places the reader at offset 8, where the entry count is read.
            reader.setPosition((node.sampleCount - 1).toLong() * 4)
            val entryCount = reader.readInt()
            for (i in 0 until entryCount) {
                val classId = reader.readLong()
                val size = reader.readLong()
                val count = reader.readInt()
                if (classFilter == null || classFilter.matches(classId, classInfos)) {
                    val classData = classes.get(classId) ?: ClassData().also {
                        classes.put(classId, it)
                    }
                    classData.add(size, count)
                }
            }
        }
    }

    /**
     * If any key has no child, node becomes null and nothing is added.
     */
    internal fun appendPath(
        path: List<ObjectLocation>,
        start: CallTreeNode2,
        collection: MutableCollection<CallTreeNode2>
    ) {
        var node: CallTreeNode2? = start
        for (key in path) {
            node = node?.findChildByKey(key)
        }
        if (node != null) {
            collection.add(node)
        }
    }

    /**
     * With an empty mapper the node itself is the leaf. Otherwise recursion follows
     * mapper.childrenOf, so a node with mapped children is never added itself. Leaves that are not
     * SampleNodes are skipped.
     */
    internal fun collectLeaves(node: CallTreeNode2, mapper: NodeMapper, leaves: MutableSet<SampleNode>) {
        if (mapper.isEmpty) {
            if (node is SampleNode) {
                leaves.add(node)
            }
        } else {
            val children = mapper.childrenOf(node)
            if (children.isEmpty()) {
                if (node is SampleNode) {
                    leaves.add(node)
                }
            } else {
                for (child in children) {
                    collectLeaves(child, mapper, leaves)
                }
            }
        }
    }

    /**
     * Each call rereads the data file through NodeCursor and returns a new root.
     */
    private fun createEmptyRoot(): SampleNode {
        val root = SampleNode(0L, 0)
        readRecords(NodeCursor(root))
        return root
    }

    /**
     * Returns an empty response until loadPrimaryTree has stored firstRoot.
     */
    fun loadEntries(payload: PayloadList, dispatcher: RequestDispatcher): NodeTreeResponse {
        return loadEntriesFrom(payload, dispatcher, firstRoot)
    }

    /**
     * Returns an empty response until loadMergedTree has stored secondRoot.
     */
    fun loadSecondaryEntries(payload: PayloadList, dispatcher: RequestDispatcher): NodeTreeResponse {
        return loadEntriesFrom(payload, dispatcher, secondRoot)
    }

    /**
     * A null start or an unresolved payload.filters path gives a response with no tree; otherwise
     * the node's subtree is copied using payload.scope and payload.limit.
     */
    private fun loadEntriesFrom(
        payload: PayloadList,
        dispatcher: RequestDispatcher,
        start: CallTreeNode2?
    ): NodeTreeResponse {
        val path = payload.filters
        val node = resolvePath(start, path)
        return if (node == null) {
            NodeTreeResponse(dispatcher.profile as ClientBase)
        } else {
            val view = node.copySubtree(0, null, payload.scope, payload.limit)
            NodeTreeResponse(dispatcher.profile as ClientBase, view)
        }
    }

    /**
     * Succeeds only when firstRoot is set and request.path resolves within it; otherwise returns
     * an empty NodeSelection.
     */
    fun selectRootNode(request: PathRequest): NodeSelection {
        val first = firstRoot
        val path = request.path
        val node = resolvePath(first, path)
        return if (node != null && first != null) {
            NodeSelection(first, node, true, false)
        } else {
            NodeSelection()
        }
    }

    private fun resolvePath(start: CallTreeNode2?, path: List<ObjectLocation>): CallTreeNode2? {
        var node = start
        for (key in path) {
            node = node?.findChildByKey(key)
        }
        return node
    }

    /**
     * Each record carries its child count in depth, and the stack tracks how many children each
     * open record still needs. The listener gets onRecord per record and onEnd once all its
     * children are done. Example: header(2), A(0), B(1), C(0) yields header, A, end A, B, C, end
     * C, end B, end header. A truncated file ends in EOFException.
     */
    private fun readRecords(listener: RecordListener) {
        val file = dataFile
        if (file != null && file.length() > 0L) {
            DataInputStream(file.inputStream().buffered()).use { stream ->
                // The stack holds how many child records are still to be read on each open level
                val stack = IntStack()
                readRecord(stream, listener, stack, true)
                while (!stack.isEmpty()) {
                    val remaining = stack.peek()
                    // Zero left means the record on top is finished, so its level is popped before
                    // onEnd.
                    if (remaining == 0) {
                        stack.pop()
                        listener.onEnd()
                    } else {
                        // The count is decremented before reading, so it already accounts for the
                        // child about to be read.
                        stack.setTop(remaining - 1)
                        readRecord(stream, listener, stack, false)
                    }
                }
            }
        }
    }

    /**
     * Reads big-endian fields in a fixed order: long timestamp, short kind, long id, int count,
     * int size, int depth, 30 bytes per record. Pushing depth after the callback opens this
     * record's level for its children.
     */
    private fun readRecord(stream: DataInputStream, listener: RecordListener, stack: IntStack, isHeader: Boolean) {
        val timestamp = stream.readLong()
        val kind = stream.readShort()
        val id = stream.readLong()
        val count = stream.readInt()
        val size = stream.readInt()
        val depth = stream.readInt()
        listener.onRecord(isHeader, timestamp, kind, id, count, size, depth)
        stack.push(depth)
    }

    /**
     * Deletes both files through JfrHelpers; the fields are not cleared.
     */
    override fun close() {
        JfrHelpers.deleteQuietly(indexFile)
        JfrHelpers.deleteQuietly(dataFile)
    }

    /**
     * Receives records in file order; isHeader is true only for the first record of the stream.
     */
    interface RecordListener {
        fun onRecord(
            isHeader: Boolean,
            timestamp: Long,
            kind: Short,
            id: Long,
            count: Int,
            size: Int,
            depth: Int
        )

        fun onEnd()
    }

    /**
     * Decides whether a node is credited to its parent during path matching.
     */
    class CallerResolver(
        private val addToCaller: Boolean,
        private val root: CallTreeNode2,
        view: SnapshotView,
        entries: EntryList
    ) : CallTreeBase<CallerResolver>(view, entries) {

        /**
         * Moves at most one level up, only when addToCaller is on, the node is neither root nor a
         * direct child of root, and isFiltered from CallTreeBase reports it. Thus root is returned
         * only when root itself is passed in.
         */
        fun resolveCaller(node: CallTreeNode2): CallTreeNode2 {
            var resolved = node
            if (addToCaller && resolved !== root && resolved.parent != null &&
                resolved.parent !== root
            ) {
                if (isFiltered(resolved)) {
                    resolved = resolved.parent!!
                }
            }
            return resolved
        }
    }

    /**
     * Adds to matches each node whose ancestor chain, starting at its resolved caller, matches the
     * grouped column paths.
     */
    class PathMatchVisitor(
        private val callerResolver: CallerResolver,
        private val root: SampleNode,
        private val request: TreeViewRequest,
        private val matches: MutableSet<CallTreeNode2>
    ) : TreeVisitor() {

        /**
         * One flag per open node, pushed in preVisit and popped in postVisit, so its top is the
         * parent's result.
         */
        val matchState = VisitState()

        /**
         * Compares path keys against start, then its ancestors upward. A node that is still start
         * is compared by address alone; ancestors must also share the line number. Always returns
         * true so traversal continues into children.
         */
        fun matchesPath(node: CallTreeNode2): Boolean {
            var matched = false
            var stepMatched = 0
            val start = callerResolver.resolveCaller(node)
            if (start !== root) {
                for (path in request.groupedColumns) {
                    var current: CallTreeNode2? = start
                    matched = true
                    for (key in path) {
                        // A path longer than the ancestor chain below root fails.
                        if (current != null && current !== root) {
                            if (current.address == key.address &&
                                (current === start || current.lineNumber == key.lineNumber)
                            ) {
                                stepMatched = 1
                                current = if (current !== root) current.parent else null
                            } else {
                                matched = false
                            }
                        } else {
                            matched = false
                        }
                    }
                }
            }
            // Example in expanded mode: the parent matched, so matchState's top is true; a child
            // whose keys never matched any step (stepMatched 0) inherits the match, but one that
            // matched a step and then failed does not.
            var result = matched
            // In expanded mode, descendants of a matched node count as matches too
            if (request.isExpanded && !result && stepMatched == 0 &&
                matchState.isNotEmpty() && matchState.peek()
            ) {
                result = true
            }
            if (result) {
                matches.add(node)
            }
            // Pushed whether or not the node matched, so each pop in exitNode pairs with a
            // preVisit.
            matchState.push(result)
            return true
        }

        fun exitNode(node: CallTreeNode2) {
            matchState.pop()
        }

        override fun preVisit(item: Any?) = matchesPath(item as CallTreeNode2)

        override fun postVisit(item: Any?) {
            exitNode(item as CallTreeNode2)
        }
    }

    /**
     * Adds every descendant of a node already in matches, for expanded tree view.
     */
    class CountingVisitor(private val matches: MutableSet<CallTreeNode2>) : TreeVisitor() {

        /**
         * Number of nodes from the original matches set on the current root-to-node path.
         */
        var depth = 0
        val visitState = VisitState()

        /**
         * Example: A in matches with child B and grandchild C not in it; visiting A raises depth
         * to 1, so B and C are added. Leaving A returns depth to 0, so A's siblings are untouched.
         * Nodes added here push false and never raise depth.
         */
        fun countMatching(node: CallTreeNode2): Boolean {
            if (matches.contains(node)) {
                visitState.push(true)
                depth++
            } else {
                visitState.push(false)
                if (depth > 0) {
                    matches.add(node)
                }
            }
            return true
        }

        /**
         * Depth drops only for nodes that raised it, as recorded in visitState.
         */
        fun exitNode(node: CallTreeNode2) {
            if (visitState.pop()) {
                depth--
            }
        }

        override fun preVisit(item: Any?) = countMatching(item as CallTreeNode2)

        override fun postVisit(item: Any?) {
            exitNode(item as CallTreeNode2)
        }
    }
}
