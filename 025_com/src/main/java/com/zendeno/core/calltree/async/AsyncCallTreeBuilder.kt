/*
 * Reshapes a profiled call tree into an AsyncTree where payload-class call-site nodes are moved
 * under the sites that reference them, and suspended time is added as extra nodes.
 * AsyncCallTreeBuilder first copies the source tree while flattening coroutine resume frames and
 * reserved payload sites. It sorts payload call-site nodes into buckets by name prefix and fetches
 * more call-site paths from the DataProvider until none are missing. The bucket nodes are then
 * moved with their line offset by 30000, their values pushed up to ancestors, and split into
 * async-execution groups. The passes must keep their order: buildSiteMap reads call-site ids
 * before attachSuspendedTime clears them.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.calltree.AggregationMapper
import com.zendeno.core.calltree.CallTreeHelper
import com.zendeno.core.calltree.DataProvider
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.TreeResult
import com.zendeno.core.jfr.CommandType
import com.zendeno.core.data.provider.MethodMappingProvider
import com.zendeno.core.data.provider.ProfilingResult
import com.zendeno.core.data.request.AggregationLevel
import com.zendeno.core.data.request.MergeConfig
import com.zendeno.core.data.request.MethodNames
import com.zendeno.core.data.request.ProfilingRequest2
import com.zendeno.core.tree.CallNode
import com.zendeno.core.tree.CallSiteKey
import com.zendeno.core.tree.CallTree
import com.zendeno.core.tree.CallTreeNode
import com.zendeno.core.tree.IdLineNumberPair
import com.zendeno.core.tree.LineKind
import com.zendeno.core.tree.NodeKind
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collection.ints.IntArray
import com.zendeno.core.util.collection.maps.IndexedNodes
import com.zendeno.core.util.collection.maps.SiteMap
import com.zendeno.core.util.collection.sets.IntSet

import java.util.IdentityHashMap

/**
 * Holds per-build state in foundPayloadSite and usesFullTree, which buildTree resets, so
 * overlapping calls on one instance would share them.
 */
class AsyncCallTreeBuilder(
    methodMappingProvider: MethodMappingProvider,
    filterProvider: FilterProvider,
    private val asyncEnabled: Boolean,
    asyncSplit: Boolean,
    private val aggregationLevel: AggregationLevel,
    private val mergeConfig: MergeConfig,
    private val dataProvider: DataProvider
) : CallTreeTransformer<AsyncCallTreeBuilder>(methodMappingProvider, filterProvider) {

    /**
     * True only when async is enabled as well. When set, moveAsyncChildren skips invocation
     * merging, and the value is passed on to TreeMerger.mergeSiblings.
     */
    private val asyncSplitOnly = asyncSplit && asyncEnabled
    /**
     * Enclosing method ids of coroutine classes. moveAsyncChildren does not merge a start marker's
     * invocations into a node whose method id is in this set.
     */
    private val classIds = IntSet()
    /**
     * Method ids that markSuspended flags: coroutine enclosing methods, plus doResume and
     * invokeSuspend methods declared by continuation classes.
     */
    private val suspendIds = IntSet()
    /**
     * Set by isAsyncBoundary when it skips a payload node with a reserved call-site id, and
     * reported in the result.
     */
    private var foundPayloadSite = false
    /**
     * True when the source tree held both suspend and regular frames. In that case buildTree
     * merged the tree first, and collectCallSites resolves fetched pairs through resolvePair.
     */
    private var usesFullTree = false
    /**
     * Any property value other than the exact string "true" turns the feature off. This flag gates
     * the final expandAsyncSites pass in buildResult.
     */
    private val cleanupNetty = System.getProperty("zendeno.cleanupNetty", "true") == "true"
    /**
     * Lets collectAsyncSites hand nested async-execution sites up to its caller instead of merging
     * them into the current node.
     */
    private val collapseFilteredExecutionSites =
        System.getProperty("zendeno.collapseFilteredExecutionSites", "true") == "true"

    init {
        // Continuation class ids gathered in the first pass; the second pass needs them to pick
        // out their resume methods.
        val mappingSet = IntSet()
        methodMappingProvider.classIdToClassDesc.values().forEach {
            // A coroutine whose enclosing method id is 0 falls through to the continuation check.
            if (it.isCoroutine() && it.enclosingMethodId() != 0L) {
                classIds.add(it.enclosingMethodId())
                suspendIds.add(it.enclosingMethodId())
            } else if (it.isContinuation()) {
                mappingSet.add(it.classId())
            }
        }
        methodMappingProvider.methodIdToMethodDesc.values().forEach {
            // declaringClass may be null, and the == true comparison treats that as no match.
            if ((it.methodName == "doResume" || it.methodName == "invokeSuspend") &&
                it.declaringClass()?.let { holder -> mappingSet.contains(holder.classId()) } == true
            ) {
                suspendIds.add(it.methodId())
            }
        }
    }

    fun buildTree(fullTree: CallTree, removeSuspended: Boolean, profileById: Boolean): AsyncBuildResult {
        // Reset for each build; isAsyncBoundary may set it again while the tree is collected.
        foundPayloadSite = false
        // Merging is done only when both kinds of frames appear. A purely regular or purely
        // suspended tree goes to normalisation unchanged.
        usesFullTree = hasSuspendedCall(fullTree)

        val mergedTree = if (usesFullTree) {
            CallTreeMerger(methodMappingProvider, filterProvider).merge(fullTree)
        } else {
            fullTree
        }

        val usedFullTree = CallTreeHelper.normalize(mergedTree, false)
        return buildResult(usedFullTree, removeSuspended, profileById)
    }

    private fun buildResult(callTree: CallTree, removeSuspended: Boolean, profileById: Boolean): AsyncBuildResult {
        // The copied root starts the result tree, and collectTrees then fills it from callTree's
        // children.
        val asyncTree = AsyncTree(callTree.methodId(), callTree.lineNumber).also { it.copyFrom(callTree) }
        // Buckets map a method-name prefix (see methodPrefix) to the payload call-site nodes that
        // share it. collectedSites lists the nodes carrying call-site ids.
        val buckets = HashMap<String, MutableSet<AsyncTree>>()
        val collectedSites = mutableListOf<AsyncTree>()

        collectTrees(collectedSites, buckets, asyncTree, callTree, removeSuspended)

        val suspendedNodes = IndexedNodes<CallTreeNode>()
        // Only the first node found whose class kind is TRACKING_SUSPENDED is taken out of the
        // tree. Its children become the suspended-time index rather than tree content.
        val suspendedTree = asyncTree.subtreeIterator.asSequence()
            .find { findCallNode(it as AsyncTree)?.declaringClass()?.kind() == NodeKind.TRACKING_SUSPENDED } as AsyncTree?
        if (suspendedTree != null) {
            asyncTree.removeChild(suspendedTree)
            suspendedTree.subtreeIterator.forEach { child ->
                child as AsyncTree
                // Children are keyed by their line number when it is positive, otherwise by the
                // call-site id parsed from their method name. Children with neither are dropped.
                if (child.lineNumber > 0) {
                    AggregationMapper.addToSiteMap(suspendedNodes, child.lineNumber.toInt(), child)
                } else {
                    findCallNode(child)?.let { node ->
                        if (node.hasCallSiteId()) {
                            AggregationMapper.addToSiteMap(
                                suspendedNodes,
                                CallSiteKey.parse(node.methodName).callSiteId(),
                                child
                            )
                        }
                    }
                }
            }
        }

        // Each round may register new bucket keys and sites, which can expose more missing ids.
        // The loop ends when nothing is missing or a request returns no entries.
        while (collectCallSites(buckets, suspendedNodes, collectedSites, asyncTree)) {
            // keep collecting until no new sites are found
        }

        // Must run before attachSuspendedTime, which clears every site's call-site ids and moves
        // the bucket nodes that buildSiteMap reads.
        val callSiteMap = buildSiteMap(asyncTree, collectedSites, buckets, removeSuspended)
        val suspendedTimeCount = attachSuspendedTime(suspendedNodes, collectedSites, buckets)
        // linkCallSites and splitAsyncTree only recognise nodes that attachSuspendedTime has
        // already offset into the 30000 range.
        linkCallSites(asyncTree, callSiteMap, removeSuspended)
        splitAsyncTree(asyncTree, rootMethod, removeSuspended)
        if (cleanupNetty) {
            expandAsyncSites(asyncTree, rootMethod, mutableListOf(), false)
        }
        // Leftover marker leaves are removed only after splitting and expansion. Siblings are
        // merged next, and suspend methods are flagged last.
        removeLeaves(asyncTree)
        mergeTree(asyncTree)
        markSuspended(asyncTree)

        // With profileById the tree is finished in place, so both aggregates below start from the
        // same object. Otherwise TreeMerger builds a separate view.
        val viewTree = if (profileById) {
            CallTreeHelper.finishTree(asyncTree, rootMethod.methodId())
            asyncTree
        } else {
            TreeMerger.buildView(asyncTree, rootMethod.methodId(), removeSuspended)
        }

        return AsyncTreeView(
            aggregate(asyncTree, removeSuspended),
            aggregate(viewTree, removeSuspended),
            suspendedTimeCount,
            foundPayloadSite,
            usesFullTree,
            rootMethod,
            removeSuspended,
            asyncEnabled
        )
    }

    /**
     * Returns nested async-execution sites for the caller to merge one level up. A node becomes a
     * site marker, pushed on pathStack, when it is a payload class whose name starts with HTTP:.
     * When the flag is set, SPLIT_JAVA_SCRIPT nodes and R1: payloads also qualify. Without the
     * flag, only the first marker can be pushed. Below a marker, any child that repeats the
     * stacked path is cut out, and its end node's children are merged into the current node.
     * Example: with stack [A], node X whose child A holds C and D ends up holding C and D
     * directly.
     */
    private fun collectAsyncSites(
        parent: AsyncTree,
        rootNode: CallNode,
        pathStack: MutableList<IdLineNumberPair>,
        removeSuspended: Boolean
    ): MutableList<AsyncTree> {
        val foundSites = mutableListOf<AsyncTree>()
        val parentNode = findCallNode(parent)
        val parentKind = parentNode?.declaringClass()?.kind()
        val parentName = parentNode?.methodName ?: ""

        val isSiteMarker = (pathStack.isEmpty() || removeSuspended) &&
            (parentKind == NodeKind.PAYLOAD_CLASS && parentName.startsWith("HTTP: ") ||
                removeSuspended &&
                (parentKind == NodeKind.SPLIT_JAVA_SCRIPT || parentKind == NodeKind.PAYLOAD_CLASS && parentName.startsWith("R1:")))

        if (isSiteMarker) {
            pathStack.add(parent.idLineNumberPair)
        }

        if (!isSiteMarker && pathStack.isNotEmpty()) {
            val nested = mutableListOf<AsyncTree>()
            val iterator = parent.subtreeIterator
            for (child in iterator) {
                child as AsyncTree
                // Only an exact match of the first stacked pair starts a path. The remaining pairs
                // must follow single-child links, so any branching ends the match with null.
                if (child.idLineNumberPair != pathStack[0]) continue

                var current: AsyncTree? = child
                for (segment in pathStack.subList(1, pathStack.size)) {
                    if (current != null) {
                        current = if (current.childCount == 1 && current.childAt(0).idLineNumberPair == segment) {
                            current.childAt(0) as AsyncTree
                        } else {
                            null
                        }
                    }
                }
                if (current != null) {
                    current.subtreeIterator.forEach { nested.add(it as AsyncTree) }
                    // Removing through the iterator keeps the loop over parent's children valid.
                    iterator.remove()
                }
            }

            // Nested nodes are kept apart only below a non-root node that is itself a root-method
            // async-execution site with zero async value.
            val keepNested = collapseFilteredExecutionSites &&
                isAsyncSite(parent, rootNode) && parent.parent != null

            // Kept sites are returned, and the calling expandAsyncSites merges them into the node
            // above on its next round.
            nested.forEach {
                if (keepNested && isAsyncSite(it, rootNode)) {
                    foundSites.add(it)
                } else {
                    parent.mergeChild(it, true, CallTree.CHILD_CREATOR)
                }
            }
        }

        // Recursion goes through expandAsyncSites. It receives isSiteMarker and passes it on as
        // the flag of the next collectAsyncSites calls.
        expandAsyncSites(parent, rootNode, pathStack, isSiteMarker)
        if (isSiteMarker) {
            // Pops only what this call pushed, so the stack always matches the marker path above
            // the node being visited.
            pathStack.removeAt(pathStack.lastIndex)
        }

        return foundSites
    }

    /**
     * Runs collectAsyncSites on each child and merges the sites they return into parent. It
     * repeats until a round returns nothing, because merged content can add children that still
     * need a pass.
     */
    private fun expandAsyncSites(
        parent: AsyncTree,
        rootNode: CallNode,
        pathStack: MutableList<IdLineNumberPair>,
        addedToStack: Boolean
    ) {
        val pending = mutableListOf<AsyncTree>()

        while (true) {
            for (node in pending) {
                parent.mergeChild(node, true, CallTree.CHILD_CREATOR)
            }
            pending.clear()

            for (child in parent.subtreeIterator) {
                collectAsyncSites(child as AsyncTree, rootNode, pathStack, addedToStack).forEach {
                    pending.add(it)
                }
            }

            if (pending.isEmpty()) break
        }
    }

    /**
     * True for a root-method node on the ASYNC_EXECUTION line whose async value is still 0.
     */
    private fun isAsyncSite(node: AsyncTree, rootNode: CallNode): Boolean {
        return node.methodId() == rootNode.methodId() &&
            LineKind.fromLineNumber(node.lineNumber) == LineKind.ASYNC_EXECUTION &&
            node.asyncValue() == 0L
    }

    /**
     * At METHOD level the same node is returned. Other levels return the tree produced by
     * CallTreeTransformer2.
     */
    private fun aggregate(node: AsyncTree, removeSuspended: Boolean): AsyncTree {
        return if (aggregationLevel == AggregationLevel.METHOD) {
            node
        } else {
            CallTreeTransformer2(methodMappingProvider, filterProvider, rootMethod.methodId(), aggregationLevel)
                .transform(node, removeSuspended, asyncEnabled) as AsyncTree
        }
    }

    /**
     * Moves the bucket nodes named by each site's call-site ids under that site, and returns how
     * many nodes moved. Ids become bucket keys through getMethodNamePrefix(id, 0). Afterwards no
     * site holds call-site ids. The id-0 bucket comes last: each of its nodes that has a parent is
     * re-marked under that same parent.
     */
    private fun attachSuspendedTime(
        suspendedNodes: IndexedNodes<CallTreeNode>,
        sites: List<AsyncTree>,
        buckets: Map<String, Set<AsyncTree>>
    ): Int {
        var count = 0

        sites.forEach { site ->
            site.callSites()?.let { callSites ->
                val iterator = callSites.intIterator()
                while (iterator.hasNext()) {
                    val callSiteId = iterator.next()
                    val bucketKey = MethodNames.getMethodNamePrefix(callSiteId, 0)
                    count += addMissingSites(suspendedNodes, buckets[bucketKey] ?: emptyList(), site, callSiteId)
                }
                site.clearCallSites()
            }
        }

        buckets[MethodNames.getMethodNamePrefix(0, 0)]
            ?.filter { it.parent != null }
            ?.forEach { count += addMissingSites(suspendedNodes, listOf(it), it.parent!! as AsyncTree, 0) }

        return count
    }

    private fun addMissingSites(
        suspendedNodes: IndexedNodes<CallTreeNode>,
        sites: Collection<CallTreeNode>,
        parent: AsyncTree,
        id: Int
    ): Int {
        var count = 0

        for (site in sites) {
            if (!isAsyncMarker(site)) {
                site.parent?.removeChild(site)
                site.setLineNumber((site.lineNumber + 30000).toShort())
                parent.addChild(site)
                count++
            }
        }

        suspendedNodes.get(id)?.let { node ->
            val callSiteTree = parent.addOrGetChild(
                IdLineNumberPair(rootMethod.methodId(), LineKind.ASYNC_EXECUTION.lineNumber()),
                CallTree.CHILD_CREATOR
            )
            val suspendedNode = CallTreeNode(rootMethod.methodId(), LineKind.SUSPENDED_TIME.lineNumber())
            suspendedNode.setValue(node.value)
            callSiteTree.mergeChild(suspendedNode, false, CallTree.CHILD_CREATOR)
            callSiteTree.addValue(node.value)
        }

        return count
    }

    private fun isMarkerLine(lineNumber: Int): Boolean = lineNumber == 3 || isEntryLine(lineNumber)

    private fun isEntryLine(lineNumber: Int): Boolean = lineNumber == 7 || lineNumber == 9

    private fun isExitLine(lineNumber: Int): Boolean = lineNumber == 8 || lineNumber == 10

    private fun isStartLine(lineNumber: Int): Boolean = lineNumber == 7 || lineNumber == 8

    /**
     * Covers both entry and exit lines. hasSuspendedCall counts a payload node on any of them as a
     * suspend frame.
     */
    private fun isControlLine(lineNumber: Int): Boolean = lineNumber in 7..10

    private fun linkCallSites(tree: AsyncTree, sitesByNode: Map<CallTree, Set<CallTree>>, removeSuspended: Boolean) {
        tree.accept(object : TreeVisitor<AsyncTree>() {
            override fun preVisit(value: AsyncTree): Boolean {
                if (isAsyncMarker(value)) {
                    val targets = sitesByNode[value]
                    if (targets != null) {
                        var node = value.parent
                        var markerLine = (value.lineNumber - 30000).toInt()
                        var dirty = isExitLine(markerLine)

                        if (isMarkerLine(markerLine)) {
                            val parent = value.parent
                            if (parent == null || targets.contains(parent)) {
                                value.addAsyncInvocations(value.invocations())
                                value.addAsyncValue(value.value)
                            }
                        }

                        var seenRoot = false
                        while (node is AsyncTree) {
                            // After the first skipped ancestor, later targets are ignored, so only
                            // an unbroken chain of targets upward from the marker is updated.
                            val isTarget = !seenRoot && targets.contains(node)
                            if (dirty || isTarget) {
                                if (removeSuspended) {
                                    node.addInvocations(value.invocations())
                                }
                                node.addValue(value.value)

                                if (isAsyncMarker(node)) {
                                    val kind = findCallNode(node)?.declaringClass()?.kind()
                                    if (kind == NodeKind.PAYLOAD_CLASS) {
                                        markerLine = (node.lineNumber - 30000).toInt()
                                        if (isMarkerLine(markerLine)) {
                                            val parent = node.parent
                                            if (parent == null || targets.contains(parent)) {
                                                if (removeSuspended) {
                                                    node.addAsyncInvocations(value.invocations())
                                                }
                                                node.addAsyncValue(value.value)
                                            }
                                            dirty = false
                                        }
                                    }
                                }
                            } else {
                                seenRoot = true
                            }
                            node = node.parent
                        }
                    }
                }
                return true
            }
        })
    }

    /**
     * Gathers as targets every bucket node named by some site's call-site ids, plus the id-0
     * bucket. CallSiteCollector then fills the map while traversing root. Identity keys don't
     * depend on a node's position or contents, so later moves of those node objects keep their
     * entries.
     */
    private fun buildSiteMap(
        root: CallTreeNode,
        sites: List<AsyncTree>,
        buckets: Map<String, Set<AsyncTree>>,
        removeSuspended: Boolean
    ): Map<CallTree, Set<CallTree>> {
        val map = IdentityHashMap<CallTree, Set<CallTree>>()
        val targetNodes = AggregationMapper.createSet()

        sites.forEach { site ->
            site.callSites()?.let { callSites ->
                val iterator = callSites.intIterator()
                while (iterator.hasNext()) {
                    val bucketKey = MethodNames.getMethodNamePrefix(iterator.next(), 0)
                    buckets[bucketKey]?.let { targetNodes.addAll(it) }
                }
            }
        }

        buckets[MethodNames.getMethodNamePrefix(0, 0)]?.let { targetNodes.addAll(it) }

        root.traverse(CallSiteCollector(targetNodes, map, removeSuspended))
        return map
    }

    /**
     * Collects childless markers first and removes them afterwards, so the child iteration isn't
     * changed while running. Markers that still have children stay.
     */
    private fun removeLeaves(targetTree: CallTreeNode) {
        val markers = mutableListOf<CallTreeNode>()
        targetTree.subtreeIterator.forEach { child ->
            child as CallTreeNode
            if (child.childCount == 0 && isAsyncMarker(child as CallTree)) {
                markers.add(child)
            }
        }
        markers.forEach { targetTree.removeChild(it) }
    }

    private fun mergeTree(tree: CallTreeNode) {
        // asyncSplitOnly is forwarded so that sibling merging follows the same mode as the split.
        TreeMerger.mergeSiblings(tree, asyncSplitOnly, rootMethod.methodId())
    }

    /**
     * Flags every visited node whose method id is in suspendIds, at any depth.
     */
    private fun markSuspended(tree: AsyncTree) {
        tree.accept(object : TreeVisitor<AsyncTree>() {
            override fun preVisit(value: AsyncTree): Boolean {
                if (suspendIds.contains(value.methodId())) {
                    value.setSuspended(true)
                }
                return true
            }
        })
    }

    private fun splitAsyncTree(parent: AsyncTree, rootNode: CallNode, removeSuspended: Boolean) {
        var groups = splitByLine(parent)
        while (groups.sub.isNotEmpty() || groups.main.isNotEmpty()) {
            moveAsyncChildren(isCollapsed = true, sites = groups.main, parent, rootNode, removeSuspended)
            moveAsyncChildren(isCollapsed = false, sites = groups.sub, parent, rootNode, removeSuspended)
            groups = splitByLine(parent)
        }

        parent.subtreeIterator.forEach { child ->
            splitAsyncTree(child as AsyncTree, rootNode, removeSuspended)
        }
    }

    /**
     * Removes each site from parent and merges its children into target. When collapsed, target is
     * the ASYNC_EXECUTION child: it takes the site's value and async value, plus its invocations
     * when removeSuspended. Otherwise target is parent itself and no counts move. Payloads are
     * copied in both cases.
     */
    private fun moveAsyncChildren(
        isCollapsed: Boolean,
        sites: List<AsyncTree>,
        parent: AsyncTree,
        rootNode: CallNode,
        removeSuspended: Boolean
    ) {
        if (sites.isEmpty()) return

        val target = if (isCollapsed) {
            parent.addOrGetChild(
                IdLineNumberPair(rootNode.methodId(), LineKind.ASYNC_EXECUTION.lineNumber()),
                CallTree.CHILD_CREATOR
            ) as AsyncTree
        } else {
            parent
        }

        for (site in sites) {
            parent.removeChild(site)
            if (isCollapsed) {
                target.addValue(site.value)
                target.addAsyncValue(site.asyncValue())
            }
            if (removeSuspended && isCollapsed) {
                target.addInvocations(site.invocations())
                target.addAsyncInvocations(site.asyncInvocations())
            }
            if (site.payloadCount > 0) {
                target.addPayloads(site)
            }

            // A node for the site's method is added or reused under target. With async on, not
            // split-only and suspended time kept, start-line markers (7, 8) merge their
            // invocations into it, unless its method is a coroutine's enclosing method.
            val stripped = AggregationMapper.findMethodNode(site as CallTreeNode, methodMappingProvider.methodIdToMethodDesc)
            stripped?.let {
                val stripedNode = target.addOrGetChild(it.idLineNumberPair, CallTree.CHILD_CREATOR) as AsyncTree

                if (asyncEnabled && !asyncSplitOnly && !removeSuspended) {
                    val isStartMarker = isStartLine(site.lineNumber - 30000)
                    // On first use the node is marked initialised, and a start marker then merges
                    // the node's own current invocations into it.
                    if (!stripedNode.isInitialized()) {
                        stripedNode.setInitialized(true)
                        if (isStartMarker) {
                            stripedNode.mergeInvocations(stripedNode.invocations())
                        }
                    }
                    if (isStartMarker) {
                        val node = findCallNode(stripedNode)
                        val isEnclosingMethod = node != null && classIds.contains(node.methodId())
                        if (!isEnclosingMethod) {
                            stripedNode.mergeInvocations(site.invocations())
                        }
                    }
                }
            }

            relinkAsyncChildren(site, target)
        }
    }

    /**
     * Copies source's subtree into target depth-first. mergeChild returns the node in target that
     * the next level attaches to.
     */
    private fun relinkAsyncChildren(source: AsyncTree, target: AsyncTree) {
        source.subtreeIterator.forEach { child ->
            val tree = child as AsyncTree
            val copy = target.mergeChild(tree, false, CallTree.CHILD_CREATOR) as AsyncTree
            relinkAsyncChildren(tree, copy)
        }
    }

    /**
     * main collects non-exit markers and sub collects exit-line markers. Non-marker children go in
     * neither list.
     */
    private fun splitByLine(parent: AsyncTree): ExecutionSiteSplit {
        val main = mutableListOf<AsyncTree>()
        val sub = mutableListOf<AsyncTree>()

        parent.subtreeIterator.forEach { child ->
            val tree = child as AsyncTree
            if (isAsyncMarker(tree)) {
                val markerLine = (tree.lineNumber - 30000).toInt()
                if (isExitLine(markerLine)) {
                    sub.add(tree)
                } else {
                    main.add(tree)
                }
            }
        }

        return ExecutionSiteSplit(main, sub)
    }

    // Moved call-site nodes carry their original line number offset by 30000.
    private fun isAsyncMarker(node: CallTree): Boolean {
        val line = node.lineNumber
        return line >= 30000 && line < 30101
    }

    /**
     * Copies sourceTree below current, depth-first. Async boundary nodes are not copied; their
     * children attach to current, which flattens them into the frame above. Each copied payload
     * call-site node goes into its bucket, and nodes already carrying call-site ids are listed as
     * sites.
     */
    private fun collectTrees(
        sites: MutableList<AsyncTree>,
        buckets: MutableMap<String, MutableSet<AsyncTree>>,
        current: AsyncTree,
        sourceTree: CallTree,
        removeSuspended: Boolean
    ) {
        registerSite(current, buckets)

        current.callSites()?.let { if (!it.isEmpty()) sites.add(current) }

        sourceTree.subtreeIterator.forEach { child ->
            val tree = child as CallTree
            val branch = if (isAsyncBoundary(tree)) current else current.mergeChild(tree, false, CallTree.CHILD_CREATOR) as AsyncTree
            collectTrees(sites, buckets, branch, tree, removeSuspended)
        }
    }

    /**
     * Boundaries are payload-class nodes whose call-site key uses a reserved id, which also sets
     * foundPayloadSite, and invokeSuspend or doResume of coroutine classes. Nodes without a call
     * node are never boundaries.
     */
    private fun isAsyncBoundary(node: CallTree): Boolean {
        val callNode = findCallNode(node) ?: return false
        if (callNode.declaringClass()?.kind() == NodeKind.PAYLOAD_CLASS) {
            val key = CallSiteKey.of(callNode)
            val isLoop = key != null && CallTreeNode.isReservedId(key.callSiteId())
            if (isLoop) {
                foundPayloadSite = true
                return true
            }
        }

        val holder = callNode.declaringClass()
        return holder?.isCoroutine() == true && (callNode.methodName == "invokeSuspend" || callNode.methodName == "doResume")
    }

    /**
     * Cuts the name after its second colon, or after its third for R1: names, using lazy matches.
     * For example, "R1:a:b:c" gives "R1:a:b:" and "x:y:z" gives "x:y:". A name with too few colons
     * is returned whole.
     */
    private fun methodPrefix(callNode: CallNode): String {
        val name = callNode.methodName
        val prefix = if (name.startsWith("R1:")) ".*?:.*?:.*?:" else ".*?:.*?:"
        val match = Regex(prefix).find(name)
        return match?.value ?: name
    }

    private fun hasSuspendedCall(tree: CallTree): Boolean {
        var sawSuspend = false
        var sawRegular = false

        tree.traverse(object : TreeVisitor<CallTree>() {
            override fun preVisit(value: CallTree): Boolean {
                val callNode = findCallNode(value)
                if (callNode != null) {
                    val holder = callNode.declaringClass()
                    if (holder != null) {
                        if (holder.kind() == NodeKind.TRACKING_SUSPENDED ||
                            (holder.kind() == NodeKind.PAYLOAD_CLASS && isControlLine(value.lineNumber.toInt()))
                        ) {
                            sawSuspend = true
                        } else if (!NodeKind.isSynthetic(holder.kind()) && value.lineNumber.toInt() != 0 &&
                            !CallTree.isSyntheticLine(value.lineNumber)
                        ) {
                            sawRegular = true
                        }
                    }
                }
                return !(sawSuspend && sawRegular)
            }

            override fun postVisit(value: CallTree) {
                // no-op
            }
        })

        return sawSuspend && sawRegular
    }

    /**
     * Asks the data provider for call-site trees that are referenced but not yet present, and
     * grafts each returned path into root. Missing ids are bucket keys with secondary id 0 and a
     * nonzero, non-reserved call-site id, plus suspended-index keys, minus ids that some site
     * already carries. Returns true only when at least one entry came back; an empty request or a
     * null result gives false.
     */
    private fun collectCallSites(
        buckets: MutableMap<String, MutableSet<AsyncTree>>,
        suspendedNodes: SiteMap<CallTreeNode>,
        sites: MutableList<AsyncTree>,
        root: AsyncTree
    ): Boolean {
        val allKeys = buckets.keys.map { CallSiteKey.parse(it) }
        val foundLocalCallSiteIds = sites
            .flatMap { it.callSites()?.toArray()?.asIterable().orEmpty() }
            .toSet()

        val missingCallSiteSet = allKeys
            .filter { it.secondaryId() == 0L && it.callSiteId() != 0 && !CallTreeNode.isReservedId(it.callSiteId()) }
            .map { it.callSiteId() }
            .filterNot { it in foundLocalCallSiteIds }
            .toMutableSet()

        suspendedNodes.keys().stream()
            .filter { !foundLocalCallSiteIds.contains(it) }
            .forEach { missingCallSiteSet.add(it) }

        val filterIds = IntArray(*missingCallSiteSet.toIntArray())
        return if (filterIds.size() > 0) {
            val request = ProfilingRequest2(AggregationLevel.METHOD, filterIds, mergeConfig)
            val result = dataProvider.getProfilingData(
                0L,
                CommandType.GET_CALL_SITES,
                request,
                ProfilingResult::class.java
            )

            result?.callSiteTrees()?.entryIterator()?.let { entries ->
                var foundAny = false
                while (entries.hasNext()) {
                    entries.advance()
                    val callSiteId = entries.key()
                    var parent = root
                    val callTree = entries.value() as CallTree
                    // Only single-child chains are followed. An entry whose root has zero or
                    // several children stops at once, so its id is attached to root itself.
                    var currentSource = if (callTree.childCount == 1) callTree.childAt(0) else null

                    while (currentSource != null) {
                        // Boundaries are skipped as in collectTrees, so fetched paths line up with
                        // the copied tree.
                        val child = if (isAsyncBoundary(currentSource)) parent else {
                            val pair = if (usesFullTree) resolvePair(currentSource) else currentSource.idLineNumberPair
                            parent.addOrGetChild(pair, CallTree.CHILD_CREATOR) as AsyncTree
                        }
                        parent = child
                        // Newly created payload nodes join the buckets, which may reveal more
                        // missing ids for the next round.
                        registerSite(parent, buckets)
                        currentSource = if (currentSource.childCount == 1) currentSource.childAt(0) else null
                    }

                    // The deepest node reached owns the id, so the next round counts it as found
                    // locally and does not request it again.
                    parent.addCallSite(callSiteId)
                    sites.add(parent)
                    foundAny = true
                }
                foundAny
            } ?: false
        } else {
            false
        }
    }

    /**
     * Only payload-class nodes with a call-site id are bucketed, keyed by methodPrefix. Returns
     * whatever the set's add reports.
     */
    private fun registerSite(tree: AsyncTree, buckets: MutableMap<String, MutableSet<AsyncTree>>): Boolean {
        val node = findCallNode(tree)
        if (node != null && node.declaringClass()?.kind() == NodeKind.PAYLOAD_CLASS && node.hasCallSiteId()) {
            val bucket = methodPrefix(node)
            return buckets.getOrPut(bucket) { AggregationMapper.createSet() }.add(tree)
        } else {
            return false
        }
    }

    private data class ExecutionSiteSplit(val main: List<AsyncTree>, val sub: List<AsyncTree>)

    /**
     * Result base holding a tree, a count and two flags. Subclasses implement createRoot to build
     * a root for the requested async and suspended options.
     */
    abstract class AsyncBuildResult(
        callTree: CallTree,
        val siteCount: Int,
        val hasAsync: Boolean,
        val hasSuspended: Boolean
    ) : TreeResult(callTree) {
        abstract fun createRoot(withAsync: Boolean, withSuspended: Boolean): CallTreeNode
    }
}
