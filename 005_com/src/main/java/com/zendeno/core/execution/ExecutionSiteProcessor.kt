/*
 * Turns a call tree into a tree of execution sites. process may merge async branches, separates
 * async parts and passes the result to buildTree. buildTree copies the nodes into
 * ExecutionSiteNode form and groups payload sites by payloadKey. It then fetches unresolved call
 * sites from the DataProvider until no new ones appear, moves registered sites below their
 * execution sites with line numbers shifted by 30000, adds their values to marked ancestors, and
 * regroups the shifted children under synthetic ASYNC_EXECUTION nodes. All passes share the node
 * tree, the site map, the payload registry and the per-call flags suspended and isAsyncRoot, so
 * later passes depend on the line offsets and markers written by earlier ones.
 */
package com.zendeno.core.execution

import com.zendeno.core.base.CommandType
import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.calltree.request.CallSitesRequest
import com.zendeno.core.calltree.request.LocalJumpsRequest
import com.zendeno.core.calltree.request.TrackingSet
import com.zendeno.core.snapshot.ObjectMapData
import com.zendeno.core.snapshot.SnapshotLookup
import com.zendeno.core.snapshot.SnapshotView
import com.zendeno.core.model.CallTreeNode
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ExecutionSiteDescriptor
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.NodeKind
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.model.SyntheticNodeType
import com.zendeno.core.tree.DataProvider
import com.zendeno.core.tree.EntryList
import com.zendeno.core.tree.NodeHolder
import com.zendeno.core.tree.TreeUtils
import com.zendeno.core.tree.computeIfAbsent
import com.zendeno.core.tree.findSyntheticDesc
import com.zendeno.core.tree.newIdentitySet
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collections.ints.IntArraySet
import com.zendeno.core.util.collections.longs.LongHashSet
import com.zendeno.core.util.collections.maps.ChannelRegistry
import com.zendeno.core.util.collections.maps.IntKeyedStore

import java.util.IdentityHashMap

class ExecutionSiteProcessor(
    view: SnapshotView,
    entries: EntryList,
    private val asyncMode: Boolean,
    splitOnly: Boolean,
    private val splitMode: AggregationLevel,
    private val session: TrackingSet,
    private val dataSource: DataProvider
) : CallTreeBase<ExecutionSiteProcessor>(view, entries) {

    /**
     * Site splitting is restricted only when both splitOnly and asyncMode are set;
     * collapseAsyncSites passes this flag on, and splitAsync skips its hit-count accounting when
     * it is true.
     */
    private val asyncSplitOnly = splitOnly && asyncMode
    /**
     * Holds the total-size values of coroutine-named classes gathered in init; splitAsync looks up
     * method ids in it to decide whether a suspend-start site's hit count is added to raw value.
     */
    private val resumeIds = LongHashSet()
    /**
     * Holds the same class values as resumeIds plus the doResume and invokeSuspend method ids of
     * coroutine-lambda classes; markAsyncFlags flags every node whose method id is in this set.
     */
    private val suspendedIds = LongHashSet()
    /**
     * Reset at the start of each process call, set as a side effect of isSpecial, and reported in
     * the result.
     */
    private var suspended = false
    /**
     * Set by process from hasSuspendedLeaf; it makes splitByAsyncMarker key grafted nodes with
     * getKeyOf instead of the node's own key.
     */
    private var isAsyncRoot = false
    /**
     * Only the exact string "true" enables the property; any other value, such as "yes", turns the
     * extra splitChildSites pass in buildTree off.
     */
    private val cleanupNetty = System.getProperty("zendeno.cleanupNetty", "true") == "true"
    /**
     * Read with the same "true"-only rule; when off, splitAsyncSites never hands siblings back to
     * the parent level and always re-attaches them to the node.
     */
    private val collapseFilteredSites = System.getProperty("zendeno.collapseFilteredExecutionSites", "true") == "true"

    /**
     * Fills resumeIds and suspendedIds once per snapshot view, before any call to process.
     */
    init {
        // Lambda class ids are gathered in full first, so the method pass below can test every
        // method against all of them.
        val suspendedClasses = LongHashSet()
        view.forEachClassDesc { info ->
            if (info.isCoroutineNamed() && info.getTotalSize() != 0L) {
                // Classes with total size 0 are skipped, so 0 never enters either set through this
                // branch.
                resumeIds.add(info.getTotalSize())
                suspendedIds.add(info.getTotalSize())
            } else if (info.isCoroutineLambda()) {
                suspendedClasses.add(info.getClassId())
            }
        }
        // Only doResume and invokeSuspend methods that belong to one of the lambda classes found
        // above are added; methods without class info are ignored.
        view.forEachMethodDesc { ak ->
            if (ak.getMethodName() == "doResume" || ak.getMethodName() == "invokeSuspend") {
                val info = ak.getClassInfo()
                if (info != null && suspendedClasses.contains(info.getClassId())) {
                    suspendedIds.add(ak.getId())
                }
            }
        }
    }

    /**
     * The result depends only on the tree passed in and the view-level sets, because the per-call
     * flags are reset here before any pass runs.
     */
    fun process(g: CallTreeNode2, singleView: Boolean, build: Boolean): ExecutionSiteResult {
        suspended = false
        // Must be computed before buildTree, since splitByAsyncMarker reads isAsyncRoot while it
        // grafts fetched call sites.
        isAsyncRoot = hasSuspendedLeaf(g)
        val merged = if (isAsyncRoot) {
            val merger = TreeMerger(view, entries)
            merger.merge(g)
        } else g
        // The double-bang asserts that separateAsync returns a tree for this input; a null result
        // ends the call with an exception.
        val root = com.zendeno.core.tree.TreeUtils.separateAsync(merged, false)!!
        return buildTree(root, singleView, build)
    }

    private fun buildTree(converted: CallTreeNode2, singleView: Boolean, build: Boolean): ExecutionSiteResult {
        // The new root keeps the converted root's method id and line number, and collectSites
        // fills in its descendants.
        val root = ExecutionSiteNode(converted.getMethodId(), converted.getLineNumber())
        root.transferChildren(converted)

        val sites = HashMap<String, MutableSet<ExecutionSiteNode>>()
        val collected = ArrayList<ExecutionSiteNode>()
        // After this call, sites maps each payloadKey to the identity set of nodes registered
        // under it, and collected holds every node that has a non-empty aggregate.
        collectSites(collected, sites, root, converted, singleView)

        val payloadReg = ChannelRegistry<CallTreeNode>()
        // Find the tracking-suspended site
        var payloadSite: ExecutionSiteNode? = null
        // Only direct children of the root are searched, and the first child whose class trace
        // mode is TRACKING_SUSPENDED is taken.
        for (child in root.childIterator()) {
            val site = child as ExecutionSiteNode
            val ad = getMethodDesc(site)
            val kind = ad?.getClassInfo()?.getTraceMode()
            if (kind == NodeKind.TRACKING_SUSPENDED) {
                payloadSite = site
                break
            }
        }

        val py = payloadSite
        if (py != null) {
            // The payload site is removed from the tree; its children are used only as the lookup
            // table that countCollapsedSites reads.
            root.removeChild(py)
            val it = py.childIterator()
            while (it.hasNext()) {
                val c = it.next() as ExecutionSiteNode
                // A child with a positive line number is registered under that number. Otherwise
                // it is registered under the call-site id parsed from its async method name.
                // Children that fit neither case are dropped. With computeIfAbsent, the first
                // child seen for a key wins.
                if (c.getLineNumber() > 0) {
                    payloadReg.computeIfAbsent(c.getLineNumber().toInt(), c)
                } else {
                    val desc = getMethodDesc(c)
                    if (desc != null && desc.isAsync()) {
                        payloadReg.computeIfAbsent(ExecutionSiteDescriptor.parse(desc.getMethodName()).getCallSiteId(), c)
                    }
                }
            }
        }

        // Each round can graft new call sites, and those can register new payload sites that name
        // further missing ids, so the loop repeats until a round grafts nothing.
        while (splitByAsyncMarker(sites, payloadReg, collected, root)) { }

        // Must run after the fetch loop, so that sites grafted by splitByAsyncMarker are included
        // in the marked set.
        val markers = markPayloadSites(root, collected, sites, singleView)

        // Move call sites below their execution sites and count the moved ones
        val offsetCount = countCollapsedSites(payloadReg, collected, sites)

        // Depends on countCollapsedSites having shifted moved sites into the 30000 range, because
        // only nodes in that range are propagated.
        propagateMarkers(root, markers, singleView)
        splitAsyncChildren(root, options, singleView)
        if (cleanupNetty) {
            splitChildSites(root, options, ArrayList(), false)
        }
        removeLeafSites(root)
        collapseAsyncSites(root)
        markAsyncFlags(root)

        // With build, values are computed on root itself and both result trees start from the same
        // root; otherwise the second tree is whatever ExecutionSiteCollapser returns.
        val eval = if (build) {
            TreeUtils.value(root, options.getId())
            root
        } else {
            ExecutionSiteCollapser.collapse(root, options.getId(), singleView)
        }

        return DefaultExecutionSiteResult(
            applyAnalysisMode(root, singleView),
            applyAnalysisMode(eval, singleView),
            offsetCount, suspended, isAsyncRoot, options, singleView, asyncMode
        )
    }

    /**
     * The entries list acts as a stack of node keys for the path to the current node: a node that
     * qualifies is pushed before its children are processed and popped afterwards. The method
     * returns siblings that the caller must attach one level up.
     */
    private fun splitAsyncSites(
        node: ExecutionSiteNode,
        ak: MethodDescriptor2,
        entries: MutableList<ObjectLocation>,
        flag: Boolean
    ): List<ExecutionSiteNode> {
        val spawned = ArrayList<ExecutionSiteNode>()
        val ad = getMethodDesc(node)
        val mode = ad?.getClassInfo()?.getTraceMode()
        val methodName = ad?.getMethodName() ?: ""
        // Example: with an empty stack, a PAYLOAD_CLASS node named "HTTP: x" qualifies. The "R1:"
        // prefix and SPLIT_JAVA_SCRIPT nodes qualify only when flag is true, and with flag true a
        // node qualifies even when the stack is not empty.
        val hasAsync = (entries.isEmpty() || flag) && (
                (mode == NodeKind.PAYLOAD_CLASS && methodName.startsWith("HTTP: ")) ||
                (flag && (mode == NodeKind.SPLIT_JAVA_SCRIPT || (mode == NodeKind.PAYLOAD_CLASS && methodName.startsWith("R1:"))))
        )
        if (hasAsync) {
            entries.add(node.getKey())
        }

        if (!hasAsync && entries.isNotEmpty()) {
            val siblings = ArrayList<ExecutionSiteNode>()
            val it = node.childIterator()
            while (it.hasNext()) {
                val child = it.next() as ExecutionSiteNode
                // A child matches when its key equals the bottom stack entry and the chain of
                // only-children below it matches the remaining entries in order. One mismatch or
                // one fork sets current to null.
                if (child.getKey() == entries[0]) {
                    var current: ExecutionSiteNode? = child
                    for (rest in entries.subList(1, entries.size)) {
                        if (current != null) {
                            val opt = if (current.getChildCount() == 1 && current.getChild(0).getKey() == rest)
                                current.getChild(0)!! as ExecutionSiteNode else null
                            current = opt
                        }
                    }
                    if (current != null) {
                        val cit = current.childIterator()
                        while (cit.hasNext()) siblings.add(cit.next() as ExecutionSiteNode)
                        // The matched child is removed, but the children of the innermost node in
                        // its chain are kept, and they take its place as siblings.
                        it.remove()
                    }
                }
            }
            // Siblings are handed back to the parent level only when the feature flag is on, the
            // node itself is an unvalued ASYNC_EXECUTION node of the given descriptor, and it is
            // not the root.
            val attach = collapseFilteredSites && isMatchingAsyncNode(node, ak) && node.getParent() != null
            for (sib in siblings) {
                if (attach && isMatchingAsyncNode(sib, ak)) {
                    spawned.add(sib)
                } else {
                    node.addChildNode(sib, true, CallTreeNode2.FACTORY)
                }
            }
        }

        // Recursion runs after the siblings are attached, so lifted siblings are split in the same
        // pass.
        splitChildSites(node, ak, entries, hasAsync)

        if (hasAsync) {
            entries.removeAt(entries.size - 1)
        }
        return spawned
    }

    // Splits all children and re-attaches the sites they hand back until none are left
    private fun splitChildSites(
        node: ExecutionSiteNode,
        ak: MethodDescriptor2,
        entries: MutableList<ObjectLocation>,
        flag: Boolean
    ) {
        val pending = ArrayList<ExecutionSiteNode>()
        do {
            for (p in pending) node.addChildNode(p, true, CallTreeNode2.FACTORY)
            pending.clear()
            val it = node.childIterator()
            while (it.hasNext()) {
                pending.addAll(splitAsyncSites(it.next() as ExecutionSiteNode, ak, entries, flag))
            }
        } while (pending.isNotEmpty())
    }

    /**
     * True only for the synthetic ASYNC_EXECUTION child of the given descriptor's method whose raw
     * value is still 0.
     */
    private fun isMatchingAsyncNode(node: ExecutionSiteNode, ak: MethodDescriptor2): Boolean {
        return node.getMethodId() == ak.getId() &&
                SyntheticNodeType.fromCode(node.getLineNumber().toInt()) == SyntheticNodeType.ASYNC_EXECUTION &&
                node.getRawValue() == 0L
    }

    /**
     * At METHOD level the tree is returned unchanged; any other level runs a GroupedMerger, and
     * its result is cast to ExecutionSiteNode.
     */
    private fun applyAnalysisMode(node: ExecutionSiteNode, single: Boolean): ExecutionSiteNode {
        return if (splitMode == AggregationLevel.METHOD) node
        else GroupedMerger(view, entries, options.getId(), splitMode).merge(node, single, asyncMode)!! as ExecutionSiteNode
    }

    /**
     * For each collected site, moves the nodes registered under each of its jump ids below that
     * site, and attaches suspended time from the payload registry. Returns how many nodes were
     * moved.
     */
    private fun countCollapsedSites(
        payloadReg: ChannelRegistry<CallTreeNode>,
        nodes: List<ExecutionSiteNode>,
        sites: HashMap<String, MutableSet<ExecutionSiteNode>>
    ): Int {
        var n = 0

        fun collectPayloadSites(moved: Collection<CallTreeNode>, target: ExecutionSiteNode, jumpId: Int) {
            for (site in moved) {
                // Nodes already in the 30000 range have been moved once, so they are neither
                // shifted again nor counted twice.
                if (!isAsyncLineRange(site)) {
                    site.getParent()?.removeChild(site)
                    site.setLineNumber((site.getLineNumber() + 30000).toShort())
                    target.addChild(site)
                    n++
                }
            }
            // Suspended time applies only when the payload registry has an entry for this jump id.
            // It goes under a single ASYNC_EXECUTION child of the target, as a SUSPENDED_TIME
            // child, and is also added to the ASYNC_EXECUTION node's value.
            val suspendedNode = payloadReg.get(jumpId)
            if (suspendedNode != null) {
                val asyncNode: CallTreeNode = target.findOrAddChild(
                    ObjectLocation(options.getId(), SyntheticNodeType.ASYNC_EXECUTION.getCode()), CallTreeNode2.FACTORY
                )
                asyncNode.addChildNode(
                    CallTreeNode(options.getId(), SyntheticNodeType.SUSPENDED_TIME.getCode()).apply {
                        setValue(suspendedNode.getValue())
                    },
                    false, CallTreeNode2.FACTORY
                )
                asyncNode.addValue(suspendedNode.getValue())
            }
        }

        for (node in nodes) {
            val agg = node.getAggregate()
            if (agg != null) {
                val ids = agg.iterator()
                while (ids.hasNext()) {
                    val jumpId = ids.next()
                    val key = LocalJumpsRequest.jumpKey(jumpId, 0L)
                    val s = sites[key]
                    collectPayloadSites(s ?: emptyList(), node, jumpId)
                }
                // Called only after all of this node's aggregate ids have been used.
                node.reset()
            }
        }
        // Sites registered under call site 0 are moved below their own parent
        val zeros = sites[LocalJumpsRequest.jumpKey(0, 0L)]
        if (zeros != null) {
            // Nodes are copied into a list first because each move changes its parent's children.
            // Detached nodes, whose parent is null, are skipped.
            val remaining = ArrayList<ExecutionSiteNode>()
            for (s in zeros) {
                if (s.getParent() != null) remaining.add(s)
            }
            for (node in remaining) {
                val single = listOf(node)
                val mergeTarget = node.getParent()!!
                // The node is removed and re-added under the same parent, which shifts its line
                // number into the 30000 range without changing where it sits.
                collectPayloadSites(single, mergeTarget as ExecutionSiteNode, 0)
            }
        }
        return n
    }

    private fun collapseAsyncSites(av: CallTreeNode) {
        ExecutionSiteCollapser.collapseAsync(av, asyncSplitOnly, options.getId())
    }

    /**
     * For each shifted node with a marker set, adds its value, and in singleView its hit count, to
     * ancestors. The walk continues while ancestors are in the marked set, or while a suspend-end
     * type keeps propagation on.
     */
    private fun propagateMarkers(
        root: ExecutionSiteNode,
        markers: Map<CallTreeNode2, Set<CallTreeNode2>>,
        singleView: Boolean
    ) {
        root.traverse(object : TreeVisitor<ExecutionSiteNode>() {
            override fun preVisit(node: ExecutionSiteNode): Boolean {
                if (isAsyncLineRange(node)) {
                    val marked = markers[node]
                    if (marked != null) {
                        var parent = node.getParent()
                        val type = node.getLineNumber() - 30000
                        var propagate = isSuspendEndType(type)
                        var leftMarked = false
                        if (isSplitSiteType(type)) {
                            val ownParent = node.getParent()
                            // A root-level node, whose parent is null, counts as inside, so its
                            // own value and hit count are added to its raw and inherent totals.
                            val outside = if (ownParent != null) !marked.contains(ownParent) else false
                            if (!outside) {
                                node.addInherentHitCount(node.getHitCount())
                                node.addRawValue(node.getValue())
                            }
                        }
                        while (parent is ExecutionSiteNode) {
                            // Once an ancestor outside the marked set is seen, leftMarked stays
                            // true and later ancestors are reached only while propagate is still
                            // on.
                            val inside = !leftMarked && marked.contains(parent)
                            if (!propagate && !inside) {
                                leftMarked = true
                            } else {
                                if (singleView) {
                                    parent.addHitCount(node.getHitCount())
                                }
                                parent.addValue(node.getValue())
                                if (isAsyncLineRange(parent)) {
                                    val kind = getMethodDesc(parent)?.getClassInfo()?.getTraceMode()
                                    if (kind == NodeKind.PAYLOAD_CLASS) {
                                        val parentType = parent.getLineNumber() - 30000
                                        // A PAYLOAD_CLASS ancestor of a split-site type collects
                                        // raw and inherent totals when its own parent is marked.
                                        // Propagation then stops above it, even for suspend-end
                                        // nodes.
                                        if (isSplitSiteType(parentType)) {
                                            val grandParent = parent.getParent()
                                            val outside = if (grandParent != null) !marked.contains(grandParent) else false
                                            if (!outside) {
                                                if (singleView) {
                                                    parent.addInherentHitCount(node.getHitCount())
                                                }
                                                parent.addRawValue(node.getValue())
                                            }
                                            propagate = false
                                        }
                                    }
                                }
                            }
                            parent = parent.getParent()
                        }
                    }
                }
                return true
            }
        })
    }

    /**
     * The types are line numbers minus 30000: split sites are 3, 7 and 9; resume 7 and 9; suspend
     * end 8 and 10; suspend start 7 and 8; and the suspend range is 7 through 10.
     */
    private fun isSplitSiteType(v: Int): Boolean = v == 3 || isResumeType(v)
    private fun isResumeType(v: Int): Boolean = v == 7 || v == 9
    private fun isSuspendEndType(v: Int): Boolean = v == 8 || v == 10
    private fun isSuspendStartType(v: Int): Boolean = v == 7 || v == 8
    private fun isSuspendRange(v: Int): Boolean = v in 7..10

    /**
     * The marked set is the union of the nodes registered under every jump id of every collected
     * site, plus those under call site 0. SiteTimeVisitor then builds the identity-keyed result
     * from it.
     */
    private fun markPayloadSites(
        root: CallTreeNode,
        sites: List<ExecutionSiteNode>,
        markers: Map<String, Set<ExecutionSiteNode>>,
        detailed: Boolean
    ): Map<CallTreeNode2, Set<CallTreeNode2>> {
        val result = IdentityHashMap<CallTreeNode2, Set<CallTreeNode2>>()
        val marked = newIdentitySet<ExecutionSiteNode>()
        for (site in sites) {
            val agg = site.getAggregate()
            if (agg != null) {
                val ids = agg.iterator()
                while (ids.hasNext()) {
                    val key = LocalJumpsRequest.jumpKey(ids.next(), 0L)
                    markers[key]?.let { marked.addAll(it) }
                }
            }
        }
        markers[LocalJumpsRequest.jumpKey(0, 0L)]?.let { marked.addAll(it) }
        root.accept(SiteTimeVisitor(marked, result, detailed))
        return result
    }

    /**
     * Finds call-site ids that are named but not yet resolved, fetches them, and grafts each
     * returned chain under the root. Returns true if anything was grafted.
     */
    private fun splitByAsyncMarker(
        markers: MutableMap<String, MutableSet<ExecutionSiteNode>>,
        payloadReg: IntKeyedStore<CallTreeNode>,
        sites: MutableList<ExecutionSiteNode>,
        root: ExecutionSiteNode
    ): Boolean {
        val descriptors = markers.keys.map { ExecutionSiteDescriptor.parse(it) }
        // Known ids are all ids in the aggregates of the sites collected so far.
        val known = sites.mapNotNull { it.getAggregate()?.toIntArray() }.flatMap { it.asIterable() }.toSet()
        // Call sites that are referenced but not yet resolved in the tree
        val missing = descriptors
            .filter { it.getLocationId() == 0L && it.getCallSiteId() != 0 && !CallTreeNode.isEmptyMarker(it.getCallSiteId()) }
            .map { it.getCallSiteId() }
            .filter { !known.contains(it) }
            .toMutableSet()
        // Payload-registry keys that no collected site refers to are also requested, so their
        // suspended time can later be attached to a site.
        payloadReg.keys().stream().filter { !known.contains(it) }.forEach { missing.add(it) }
        val request = IntArraySet(*missing.toIntArray())
        var changed = false
        if (request.size() > 0) {
            val profilingData = dataSource.getProfilingData(
                0L, CommandType.GET_CALL_SITES,
                CallSitesRequest(AggregationLevel.METHOD, request, session),
                ObjectMapData::class.java
            )
            val cursor = profilingData?.getCallSites()?.cursor()
            if (cursor != null) {
                while (cursor.hasNext()) {
                    cursor.advance()
                    val callSiteId = cursor.key()
                    val callSite: CallTreeNode2 = cursor.value()!!
                    var target = root
                    // A fetched call site is followed only down a chain of only-children; the
                    // first node with zero or several children ends the graft.
                    var child = if (callSite.getChildCount() == 1) callSite.getChild(0) else null
                    while (child != null) {
                        // Special nodes are skipped in the same way as in collectSites: the target
                        // stays put and the next node in the chain is attached under it.
                        target = if (isSpecial(child)) {
                            target
                        } else {
                            val key = if (isAsyncRoot) getKeyOf(child) else child.getKey()
                            target.findOrAddChild(key, CallTreeNode2.FACTORY)!! as ExecutionSiteNode
                        }
                        // Every node along the grafted path is registered, so new payload sites
                        // can name further missing ids for the next round.
                        registerPayloadSite(target, markers)
                        child = if (child.getChildCount() == 1) child.getChild(0) else null
                    }
                    target.setCallSiteId(callSiteId)
                    sites.add(target)
                    changed = true
                }
            }
        }
        return changed
    }

    /**
     * Registers async PAYLOAD_CLASS nodes under their payloadKey. The identity set keeps the same
     * node from being added twice, and the return value is true only when the node was new.
     */
    private fun registerPayloadSite(
        site: ExecutionSiteNode,
        markers: MutableMap<String, MutableSet<ExecutionSiteNode>>
    ): Boolean {
        val desc = getMethodDesc(site)
        if (desc != null) {
            if (desc.getClassInfo()?.getTraceMode() == NodeKind.PAYLOAD_CLASS && desc.isAsync()) {
                val key = payloadKey(desc)
                return markers.getOrPut(key) { newIdentitySet() }.add(site)
            }
        }
        return false
    }

    /**
     * Only direct children of the given node are checked; leaves for which hasError holds are
     * collected first and removed afterwards, so removal does not disturb the iteration.
     */
    private fun removeLeafSites(av: CallTreeNode) {
        val remove = ArrayList<CallTreeNode>()
        val it = av.childIterator()
        while (it.hasNext()) {
            val c = it.next() as CallTreeNode
            if (c.getChildCount() == 0 && hasError(c)) remove.add(c)
        }
        for (c in remove) av.removeChild(c)
    }

    /**
     * Only shifted children in the 30000 range are split. Suspend-end types 8 and 10 go to sub,
     * all other types go to main, and unshifted children are left out.
     */
    private fun splitOf(node: ExecutionSiteNode): ExecutionSiteSplit {
        val main = ArrayList<ExecutionSiteNode>()
        val sub = ArrayList<ExecutionSiteNode>()
        val it = node.childIterator()
        while (it.hasNext()) {
            val child = it.next() as ExecutionSiteNode
            if (isAsyncLineRange(child)) {
                if (isSuspendEndType(child.getLineNumber() - 30000)) {
                    sub.add(child)
                } else {
                    main.add(child)
                }
            }
        }
        return ExecutionSiteSplit(main, sub)
    }

    /**
     * Every pass removes the shifted children it finds, but copying their children back in can add
     * new shifted ones, so splitOf runs again until none are left. The method then recurses into
     * the children.
     */
    private fun splitAsyncChildren(av: ExecutionSiteNode, ak: MethodDescriptor2, detailed: Boolean) {
        var split = splitOf(av)
        while (split.sub.isNotEmpty() || split.main.isNotEmpty()) {
            splitAsync(true, split.main, av, ak, detailed)
            splitAsync(false, split.sub, av, ak, detailed)
            split = splitOf(av)
        }
        val it = av.childIterator()
        while (it.hasNext()) splitAsyncChildren(it.next() as ExecutionSiteNode, ak, detailed)
    }

    private fun splitAsync(
        isAsync: Boolean,
        collected: List<ExecutionSiteNode>,
        split: ExecutionSiteNode,
        ak: MethodDescriptor2,
        detailed: Boolean
    ) {
        if (collected.isNotEmpty()) {
            // Main sites are merged into a single ASYNC_EXECUTION child created for the
            // descriptor, while sub sites are merged into the split node itself.
            val target = if (isAsync) {
                split.findOrAddChild(
                    ObjectLocation(ak.getId(), SyntheticNodeType.ASYNC_EXECUTION.getCode()), CallTreeNode2.FACTORY
                )!! as ExecutionSiteNode
            } else {
                split
            }
            for (site in collected) {
                split.removeChild(site)
                if (isAsync) {
                    target.addValue(site.getValue())
                    target.addRawValue(site.getRawValue())
                }
                if (detailed && isAsync) {
                    target.addHitCount(site.getHitCount())
                    target.addInherentHitCount(site.getInherentHitCount())
                }
                if (site.getPayloadCount() > 0) {
                    target.mergePayloads(site)
                }
                val synthetic = findSyntheticDesc(site, view as SnapshotLookup)
                if (synthetic != null) {
                    val child = target.findOrAddChild(synthetic.getKey(), CallTreeNode2.FACTORY)!! as ExecutionSiteNode
                    // Raw-value hit accounting runs only in asyncMode without split-only and
                    // outside detailed mode. The first visit to a synthetic child adds the child's
                    // own hit count for suspend-start sites, and each start site adds its hit
                    // count unless the child's method id is in resumeIds.
                    if (asyncMode && !asyncSplitOnly && !detailed) {
                        val startType = isSuspendStartType(site.getLineNumber() - 30000)
                        if (!child.isVisited()) {
                            child.setVisited(true)
                            if (startType) {
                                child.addRawValue(child.getHitCount())
                            }
                        }
                        if (startType) {
                            val desc = getMethodDesc(child)
                            val resumed = if (desc != null) resumeIds.contains(desc.getId()) else false
                            if (!resumed) {
                                child.addRawValue(site.getHitCount())
                            }
                        }
                    }
                }
                // The removed site's subtree is copied in below the target, so its children move
                // up one level.
                copyChildren(site, target)
            }
        }
    }

    /**
     * Copies the subtree depth first, and each added node becomes the parent of its own copied
     * children.
     */
    private fun copyChildren(source: ExecutionSiteNode, target: ExecutionSiteNode) {
        val it = source.childIterator()
        while (it.hasNext()) {
            val child = it.next() as ExecutionSiteNode
            val copy = target.addChildNode(child, false, CallTreeNode2.FACTORY)!! as ExecutionSiteNode
            copyChildren(child, copy)
        }
    }

    private fun isAsyncLineRange(node: CallTreeNode2): Boolean {
        val lineNumber = node.getLineNumber()
        // The range is 30000 through 30100 inclusive, which matches line numbers shifted by
        // countCollapsedSites.
        return lineNumber in 30000 until 30101
    }

    /**
     * Copies the children of parent below site and registers payload sites along the way. Special
     * nodes are not copied; their children are attached to the current site instead, so the
     * special layer is flattened out.
     */
    private fun collectSites(
        sites: MutableList<ExecutionSiteNode>,
        markers: MutableMap<String, MutableSet<ExecutionSiteNode>>,
        site: ExecutionSiteNode,
        parent: CallTreeNode2,
        detailed: Boolean
    ) {
        registerPayloadSite(site, markers)
        val keys = site.getAggregate()
        if (keys != null && !keys.isEmpty()) sites.add(site)

        val it = parent.childIterator()
        while (it.hasNext()) {
            val child = it.next() as CallTreeNode2
            val next = if (isSpecial(child)) site else site.addChildNode(child, false, CallTreeNode2.FACTORY)!! as ExecutionSiteNode
            collectSites(sites, markers, next, child, detailed)
        }
    }

    /**
     * A PAYLOAD_CLASS node whose call-site id is the empty marker is special, and finding one sets
     * the suspended flag as a side effect. A doResume or invokeSuspend method of a coroutine-named
     * class is also special.
     */
    private fun isSpecial(child: CallTreeNode2): Boolean {
        val descriptor = getMethodDesc(child)
        if (descriptor != null) {
            val mode = descriptor.getClassInfo()?.getTraceMode()
            if (mode == NodeKind.PAYLOAD_CLASS) {
                val siteDesc = ExecutionSiteDescriptor.fromMethodInfo(descriptor)
                if (siteDesc != null && CallTreeNode.isEmptyMarker(siteDesc.getCallSiteId())) {
                    suspended = true
                    return true
                }
            }

            return (descriptor.getClassInfo()?.isCoroutineNamed() ?: false) &&
                    (descriptor.getMethodName() == "invokeSuspend" || descriptor.getMethodName() == "doResume")
        }
        return false
    }

    /**
     * Keeps the name up to and including its second colon, or its third colon for names starting
     * with "R1:". Example: "A:b:c" becomes "A:b:", and "R1:a:b:c" becomes "R1:a:b:". A name
     * without enough colons is kept whole.
     */
    private fun payloadKey(ak: MethodDescriptor2): String {
        val name = ak.getMethodName()!!
        val pattern = if (name.startsWith("R1:")) ".*?:.*?:.*?:" else ".*?:.*?:"
        val regex = Regex(pattern)
        val match = regex.find(name)
        return match?.value ?: name
    }

    private fun markAsyncFlags(root: ExecutionSiteNode) {
        root.traverse(object : TreeVisitor<ExecutionSiteNode>() {
            override fun preVisit(node: ExecutionSiteNode): Boolean {
                if (suspendedIds.contains(node.getMethodId())) {
                    node.setSuspended(true)
                }
                return true
            }
        })
    }

    /**
     * Returns true only if the tree has a suspended node (TRACKING_SUSPENDED, or PAYLOAD_CLASS
     * with a line number from 7 to 10) and also a non-special node whose line number is neither 0
     * nor a call-site line.
     */
    private fun hasSuspendedLeaf(g: CallTreeNode2): Boolean {
        var result = false
        var leaf = false
        g.accept(object : TreeVisitor<CallTreeNode2>() {
            override fun preVisit(node: CallTreeNode2): Boolean {
                val info = getMethodDesc(node)?.getClassInfo()
                if (info != null) {
                    if (info.getTraceMode() == NodeKind.TRACKING_SUSPENDED ||
                        (info.getTraceMode() == NodeKind.PAYLOAD_CLASS && isSuspendRange(node.getLineNumber().toInt()))) {
                        result = true
                    } else if (!NodeKind.isSpecialKind(info.getTraceMode()) && node.getLineNumber() != 0.toShort() &&
                        !CallTreeNode2.isCallSiteLine(node.getLineNumber())) {
                        leaf = true
                    }
                }
                // Stop descending once both kinds of nodes have been seen
                return !result || !leaf
            }

            override fun postVisit(node: CallTreeNode2) {
            }
        })
        return result && leaf
    }

    /**
     * The constructor values are read back only through the three accessors below, and each
     * subclass supplies buildNodes.
     */
    abstract class ExecutionSiteResult(
        node: CallTreeNode2, private val jumpId: Int,
        private val hasError: Boolean, private val isSuspended: Boolean
    ) : NodeHolder(node) {
        fun getDepth(): Int = jumpId
        fun isAsync(): Boolean = hasError
        fun isSuspended(): Boolean = isSuspended
        abstract fun buildNodes(hasCoroutine: Boolean, mark: Boolean): CallTreeNode
    }

    /**
     * Holds splitOf's two groups of shifted children: main holds every type except 8 and 10, and
     * sub holds those two.
     */
    private data class ExecutionSiteSplit(
        val main: List<ExecutionSiteNode>,
        val sub: List<ExecutionSiteNode>
    )
}
