/*
 * Builds call trees and per-class allocation summaries from two recorded files: an event file read
 * as a stream of nested records, and an optional snapshot file that holds class records for each
 * node. Tree requests go through loadTree. It builds the tree from the events alone, or, when a
 * class filter mode restricts classes, it also reads the snapshot file while the events are
 * replayed; either way the result then passes through the dispatcher's parameters. Truncated tree
 * and merged-tree requests keep the whole tree in primaryTree or secondaryTree. Later view and
 * path calls walk those cached trees, so they find no node until such a build has run.
 */
package com.zendeno.core.recording

import com.zendeno.core.calltree.CallTreeMapper
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.async.AbstractCallTreeFilter
import com.zendeno.core.calltree.async.HotspotTreeBuilder
import com.zendeno.core.calltree.newIdentitySet
import com.zendeno.core.config.TreeSelection
import com.zendeno.core.comm.config.ClassSummary
import com.zendeno.core.comm.config.LineTimesResult
import com.zendeno.core.comm.config.MergedTreeResult
import com.zendeno.core.comm.config.MethodMappingProvider
import com.zendeno.core.comm.config.PathResult
import com.zendeno.core.comm.config.SelectionState
import com.zendeno.core.comm.config.TreeResult
import com.zendeno.core.comm.config.WorkingSet
import com.zendeno.core.comm.request.ClassFilterMode
import com.zendeno.core.comm.request.LineQuery
import com.zendeno.core.comm.request.ListPayload
import com.zendeno.core.comm.request.UnprofiledClassesHandling
import com.zendeno.core.comm.request.view.BaseParameter
import com.zendeno.core.comm.request.view.HistogramParameter
import com.zendeno.core.comm.request.view.MergeParameter
import com.zendeno.core.comm.request.view.SingleTreeParameter
import com.zendeno.core.data.file.PrimitiveReader
import com.zendeno.core.nativememory.RecordStack
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.events.HeapIdentity
import com.zendeno.core.events.ModeResolver
import com.zendeno.core.util.NoOpVisitor
import com.zendeno.core.util.collections.primitive.LongKeyHashMap
import com.zendeno.core.util.collections.primitive.LongKeyMap
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream

class SnapshotAnalyzer : Closeable {
    /**
     * Source of the class records for each node; when null, loadTree falls back to events only and
     * buildClassSummary returns a summary with no items.
     */
    var snapshotFile: File? = null
    /**
     * Stream of nested event records; when it is null or empty, readEvents reads nothing and trees
     * keep only their bare root.
     */
    var eventFile: File? = null

    /**
     * Passed into each SelectionState made by createSelection, together with a new empty set and a
     * new TreeSelection.
     */
    val selectedItems = HashSet<HeapIdentity>()

    var cachedState: WorkingSet = WorkingSet(LinkedHashSet(), 0)

    /**
     * Set only by a truncated buildTree; buildPrimaryView and resolvePath walk it, and a full-tree
     * request leaves the previous tree in place.
     */
    private var primaryTree: CallTreeNode2? = null
    /**
     * Set only by a truncated buildMergedTree and read only by buildSecondaryView.
     */
    private var secondaryTree: CallTreeNode2? = null

    fun createSelection(): SelectionState = SelectionState(selectedItems, LinkedHashSet(), TreeSelection())

    fun buildTree(parameter: SingleTreeParameter, snapshot: CommandDispatcher): TreeResult {
        val tree = loadTree(parameter, snapshot)
        // A full-tree request returns the whole tree and caches nothing; otherwise the untruncated
        // tree is kept for later path lookups and only a copy bounded by maxCount and maxDepth is
        // sent.
        val result = if (parameter.isFullTree) {
            tree
        }
        else {
            primaryTree = tree
            tree.limitedCopy(0, parameter.maxCount, 0, parameter.maxDepth)
        }
        return TreeResult(result)
    }

    fun buildMergedTree(parameter: MergeParameter, snapshot: CommandDispatcher): MergedTreeResult {
        val provider = HotspotTreeBuilder(snapshot.classLookup, snapshot.snapshotTree(), false)
        val raw = loadTree(parameter, snapshot)
        // The raw tree is reclassified through the dispatcher's class lookup and snapshot tree,
        // and the classified tree, not the raw one, is what gets cached for secondary views.
        val classified = provider.filterTreeWithClassifier(
            tree = raw,
            mode = parameter.unprofiledClassesHandling,
            handling = parameter.mergeHandling,
            recurseWithFullResult = true,
            classifier = parameter.classifier,
            maxDepth = parameter.maxDepth)
        val result = if (parameter.isFullTree) {
            classified
        }
        else {
            secondaryTree = classified
            classified.limitedCopy(0, parameter.maxCount, 0, 0)
        }
        // The total comes from a second loadTree, which replays the event file again, rather than
        // from the classified tree.
        return MergedTreeResult(result, loadTree(parameter, snapshot).total)
    }

    fun buildPrimaryView(parameter: LineQuery, snapshot: CommandDispatcher): LineTimesResult =
        buildViewFromTree(parameter, snapshot, primaryTree)

    fun buildSecondaryView(parameter: LineQuery, snapshot: CommandDispatcher): LineTimesResult =
        buildViewFromTree(parameter, snapshot, secondaryTree)

    private fun buildViewFromTree(parameter: LineQuery, snapshot: CommandDispatcher, tree: CallTreeNode2?): LineTimesResult {
        val path = parameter.idLineNumberPairs
        // A missing cached tree, or any path step without a matching child, yields a result that
        // carries no times.
        val target = walkPath(tree, path)
                ?: return LineTimesResult(snapshot.agentCommunication)
        val times = target.limitedCopy(0, null, parameter.minCount, parameter.maxDepth)
        return LineTimesResult(snapshot.agentCommunication, times)
    }

    /**
     * Looks the path up only in primaryTree and reports a hit as found in the snapshot and never
     * in the events; a failed lookup returns a default PathResult.
     */
    fun resolvePath(parameter: ListPayload): PathResult {
        val tree = primaryTree
        val node = walkPath(tree, parameter.path)
        if (node != null && tree != null) {
            return PathResult(tree, node, inSnapshot = true, inEvent = false)
        }
        return PathResult()
    }

    /**
     * Follows one child per FrameLocation from the root; an empty path returns the tree itself,
     * and once a step misses, null carries through to the end.
     */
    private fun walkPath(tree: CallTreeNode2?, path: List<FrameLocation>): CallTreeNode2? {
        var current = tree
        for (key in path) {
            current = current?.findChild(key)
        }
        return current
    }

    /**
     * The root starts as MethodNode2(0, 0) and CurrentNodeTracker receives every record that
     * readEvents replays into it.
     */
    private fun readRootTree(): MethodNode2 {
        val root = MethodNode2(0, 0)
        readEvents(CurrentNodeTracker(root))
        return root
    }

    private fun readEvents(listener: RecordListener) {
        val file = eventFile
        if (file == null || file.length() <= 0) return

        // The stream is read through an 8192-byte buffer, and use closes it even when reading a
        // record fails.
        DataInputStream(BufferedInputStream(FileInputStream(file), 8192)).use { stream ->
            val stack = RecordStack()
            val reader = RecordReader(stream, stack, listener)
            // The first record is read with selfReferencing = true before the loop, and the loop
            // runs only if the stack is not empty after that read.
            reader.readRecord(selfReferencing = true)
            // Each stack level counts the records still to be read before the level ends
            while (!stack.isEmpty()) {
                // Example: with remaining at 2 the loop reads a record and sets 1, reads another
                // and sets 0, and on the next pass pops the level and calls onEnd.
                val remaining = stack.remaining
                if (remaining == 0) {
                    stack.pop()
                    listener.onEnd()
                }
                else {
                    stack.remaining = remaining - 1
                    reader.readRecord(selfReferencing = false)
                }
            }
        }
    }

    /**
     * Uses the events-only path when there is no filter mode, when the mode accepts every class,
     * or when no snapshot file exists; otherwise ClassRecordCollector builds a CallTreeNode2 root
     * from the events while reading class records through the snapshot reader.
     */
    private fun loadTree(parameter: BaseParameter, snapshot: CommandDispatcher): CallTreeNode2 {
        val mode = parameter.classFilterMode
        val snapshotFile = snapshotFile
        return if (mode == null || mode.acceptsAll() || snapshotFile == null) {
            snapshot.applyParameters(readRootTree(), filterStackTraces = false, parameter = parameter,
                modeResolver = snapshot.viewFilter)
        }
        else {
            // The whole snapshot file is opened and stays open until applyParameters returns,
            // because use closes it only at the end of the block.
            PrimitiveReader.open(snapshotFile, 0, snapshotFile.length(), storeTime = false, streamPool = null).use { reader ->
                val classDesc = snapshot.agentCommunication.classDescriptions
                    .classIdToClassDesc
                val rootTree = CallTreeNode2(0, 0)
                readEvents(ClassRecordCollector(reader, classDesc, rootTree, this, snapshot, mode, parameter))
                snapshot.applyParameters(rootTree, filterStackTraces = false, parameter = parameter,
                    modeResolver = snapshot.viewFilter)
            }
        }
    }

    /**
     * Adds the class records of one node into identities, keyed by class id.
     */
    private fun accumulateRecords(
            root: MethodNode2,
            identities: LongKeyMap<HeapIdentity>,
            filterMode: ClassFilterMode?,
            classDescriptions: LongKeyMap<ClassRecord>,
            reader: PrimitiveReader) {
        // A weight of 0 means the node has no records in the snapshot file.
        if (root.weight > 0) {
            // The node's records start at a 4-byte slot selected by its 1-based weight
            reader.seek((root.weight - 1).toLong() * 4)
            // Example: weight 3 seeks to byte 8; the int there is the record count, and each
            // record then holds a long class id, a long size and an int instance count, 20 bytes
            // in all.
            val count = reader.readInt()
            for (i in 0 until count) {
                val classId = reader.readLong()
                val size = reader.readLong()
                val instanceCount = reader.readInt()
                // Records of rejected classes are still read in full, so the reader stays at the
                // start of the next record; accepted ones are summed into the identity for their
                // class id, which is created the first time that id appears.
                if (filterMode == null || filterMode.accepts(classId, classDescriptions)) {
                    (identities.get(classId) ?: HeapIdentity().also { identities.put(classId, it) })
                        .add(size, instanceCount)
                }
            }
        }
    }

    /**
     * Maps a transformed node back to the MethodNode2 nodes it stands for. With an identity mapper
     * the node stands for itself; otherwise originalTrees is followed recursively until nodes with
     * no originals remain. Nodes that are not MethodNode2 are dropped in both cases.
     */
    private fun collectLeaves(tree: CallTreeNode2, mapper: CallTreeMapper, leaves: MutableSet<MethodNode2>) {
        if (mapper.isIdentity) {
            if (tree is MethodNode2) {
                leaves.add(tree)
            }
            return
        }
        val children = mapper.originalTrees(tree)
        if (children.isEmpty()) {
            if (tree is MethodNode2) {
                leaves.add(tree)
            }
        }
        else {
            for (child in children) {
                collectLeaves(child, mapper, leaves)
            }
        }
    }

    /**
     * The mapper goes to applyTreeTransforms as hotspotFilter, and collectLeaves later uses it to
     * turn matched nodes of the transformed tree into MethodNode2 nodes of root. MarkedNodeVisitor
     * then walks root with those nodes, the snapshot reader and the identities map.
     */
    fun buildClassSummary(parameter: HistogramParameter, snapshot: CommandDispatcher): ClassSummary {
        val identities = LongKeyHashMap<HeapIdentity>()
        val leaves = CallTreeMapper.create()
        val classDesc = snapshot.agentCommunication.classDescriptions
        val classDescMap = classDesc.classIdToClassDesc
        // A resolver given in the parameter takes precedence over the dispatcher's view filter.
        val modeResolver = parameter.modeResolver ?: snapshot.viewFilter
        val root = readRootTree()
        val classMap = parameter.pathFilter
        val tree = snapshot.applyTreeTransforms(root, filterHotspots = false, aggregationLevel = parameter.aggregationLevel,
            classMap = classMap, filterRead = parameter.filters,
            modeResolver = modeResolver, hotspotFilter = leaves)

        val snapshotFile = snapshotFile
        if (snapshotFile != null) {
            val matches = newIdentitySet<MethodNode2>()
            when (parameter.viewType) {
                HistogramParameter.ViewType.METHOD_DESC -> {
                    tree.traverse(object : NoOpVisitor<CallTreeNode2>() {
                        // depth counts the matching frames that enclose the current node. Example:
                        // for A -> B -> A -> C with A matching and includeDescendants set, depth
                        // is 1 at B and 2 at C, so B and C are collected along with both A nodes;
                        // postVisit on each A lowers it again.
                        var depth = 0
                        override fun preVisit(method: CallTreeNode2): Boolean {
                            if (method.methodDescription == parameter.methodDescription) {
                                depth++
                                collectLeaves(method, leaves, matches)
                            }
                            else if (parameter.includeDescendants) {
                                if (depth > 0) {
                                    collectLeaves(method, leaves, matches)
                                }
                            }
                            // Returning true keeps descending below every node, matched or not.
                            return true
                        }

                        override fun postVisit(method: CallTreeNode2) {
                            if (method.methodDescription == parameter.methodDescription) {
                                depth--
                            }
                        }
                    })
                }
                HistogramParameter.ViewType.TREE -> {
                    for (match in collectPathTrees(parameter, tree)) {
                        collectLeaves(match, leaves, matches)
                    }
                }
                else -> {
                    for (match in collectMatchingTrees(parameter, tree, modeResolver, snapshot)) {
                        collectLeaves(match, leaves, matches)
                    }
                }
            }

            // Nodes reached by any path in classMap are removed from the matches, so their records
            // are left out of the summary.
            if (matches.isNotEmpty()) {
                if (classMap != null) {
                    val excluded = newIdentitySet<MethodNode2>()
                    for (mapping in classMap.paths) {
                        var node: CallTreeNode2? = tree
                        for (key in mapping) {
                            node = node?.findChild(key)
                        }
                        if (node != null) {
                            collectLeaves(node, leaves, excluded)
                        }
                    }
                    matches.removeAll(excluded)
                }
                // The check is repeated because the exclusions may have emptied the set, and in
                // that case the snapshot file is never opened.
                if (matches.isNotEmpty()) {
                    PrimitiveReader.open(snapshotFile, 0, snapshotFile.length(), storeTime = false, streamPool = null).use { reader ->
                        root.traverse(MarkedNodeVisitor(reader, this, root, matches, identities, parameter, classDescMap))
                    }
                }
            }
        }

        val summary = ClassSummary()
        val cursor = identities.cursor()
        while (cursor.hasNext()) {
            cursor.advance()
            // Class ids without a description in classDescMap are skipped; the rest get their
            // class name and class info before being added.
            val description = classDescMap.get(cursor.key())
            if (description == null) continue
            val identity = cursor.value()
            identity.assignClassName(description.className)
            identity.assignClassInfo(description.classInfo)
            summary.items.add(identity)
        }
        return summary
    }

    /**
     * Explicit paths take precedence over selectionTree; when both are null, no path is added.
     */
    private fun collectPathTrees(parameter: HistogramParameter, root: MethodNode2): MutableSet<CallTreeNode2> {
        val matches = newIdentitySet<CallTreeNode2>()
        val tree = parameter.selectionTree
        val paths = parameter.paths
        if (paths != null) {
            for (path in paths) {
                appendPath(path, root, matches)
            }
        }
        else if (tree != null) {
            tree.traverse(object : NoOpVisitor<CallTreeNode2>() {
                override fun preVisit(node: CallTreeNode2): Boolean {
                    // Each selection node whose value is 1 becomes a path by climbing to the top.
                    // The climb stops at the node without a parent, so the selection's own root
                    // adds no key, and the reversed keys are then resolved against root.
                    if (node.value == 1L) {
                        var currentNode = node
                        val keys = ArrayList<FrameLocation>()
                        while (currentNode.parent != null) {
                            keys.add(currentNode.idLineNumberPair)
                            currentNode = currentNode.parent!!
                        }
                        appendPath(keys.asReversed(), root, matches)
                    }
                    return true
                }
            })
        }
        // With includeDescendants set, MarkedDepthVisitor walks the whole tree with the matches
        // set.
        if (parameter.includeDescendants) {
            root.traverse(MarkedDepthVisitor(matches))
        }
        return matches
    }

    private fun collectMatchingTrees(
            parameter: HistogramParameter,
            root: MethodNode2,
            modeResolver: ModeResolver?,
            snapshot: CommandDispatcher): MutableSet<CallTreeNode2> {
        val matches = newIdentitySet<CallTreeNode2>()
        // Callers are collapsed only when a resolver is present and not empty and unprofiled
        // classes go to the calling class; PathMatcher uses this filter while walking root to fill
        // matches.
        val match = CollapseCallersFilter(
            collapseCallers = modeResolver != null && !modeResolver.isEmpty() && parameter.unprofiledClassesHandling == UnprofiledClassesHandling.ADD_TO_CALLING_CLASS,
            rootTree = root,
            methodMappingProvider = snapshot.classLookup,
            filterProvider = snapshot.createMappingContext(modeResolver))
        root.traverse(PathMatcher(match, root, parameter, matches))
        return matches
    }

    /**
     * A path that cannot be followed to its end is skipped without notice; the callers pass
     * identity sets, so a node reached twice is kept once.
     */
    private fun appendPath(path: List<FrameLocation>, tree: CallTreeNode2?, collection: MutableCollection<CallTreeNode2>) {
        var node = tree
        for (key in path) {
            node = node?.findChild(key)
        }
        if (node != null) {
            collection.add(node)
        }
    }
    /**
     * Hands both recorded files to FileUtil2.delete; trees cached in primaryTree and secondaryTree
     * are not cleared.
     */
    override fun close() {
        FileUtil2.delete(snapshotFile)
        FileUtil2.delete(eventFile)
    }
    /**
     * Filter that decides, through isFiltered from its base class, whether a node is replaced by
     * its caller.
     */
    private class CollapseCallersFilter(
            private val collapseCallers: Boolean,
            private val rootTree: CallTreeNode2,
            methodMappingProvider: MethodMappingProvider,
            filterProvider: FilterProvider) : AbstractCallTreeFilter<CollapseCallersFilter>(methodMappingProvider, filterProvider) {

        /**
         * Moves up at most one level: a filtered node whose parent is neither null nor rootTree is
         * replaced by that parent. Example: for rootTree -> X -> Y with Y filtered the result is
         * X, while a filtered X stays X because its parent is rootTree. With collapseCallers false
         * the node is returned unchanged.
         */
        fun collapseTree(tree: CallTreeNode2): CallTreeNode2 {
            var result = tree
            if (collapseCallers && result !== rootTree && result.parent != null &&
                result.parent !== rootTree && isFiltered(result)) {
                result = result.parent!!
            }
            return result
        }
    }
    /**
     * Receives every record that readEvents reads, and an onEnd call each time a stack level runs
     * out of records.
     */
    private interface RecordListener {
        fun onRecord(isEnter: Boolean, time: Long, kind: Short, threadId: Long, classId: Int, methodId: Int,
                     lineNumber: Int)

        fun onEnd()
    }
}
