/*
 * Turns a recorded call tree into an async-aware tree of TimedNode nodes. It copies the input
 * while folding coroutine frames into their callers and indexes payload site nodes by key. It then
 * asks the RequestSender for call sites of payload ids not yet in the tree, moves suspend sites
 * (line number offset by 30000) under the nodes that own their ids or under synthetic async
 * execution nodes, and adds their values to ancestors. suspendedIds and resumedIds are filled once
 * in init, while hasSuspended and filtered are reset on each build. The raw root and the
 * transformed result are both grouped by site before going into an AsyncTreeResult.
 */
package com.zendeno.core.calltree.async

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.ints.IntList
import com.zendeno.agent.util.collections.IntObjectMap
import com.zendeno.agent.util.collections.IntProcedure
import it.unimi.dsi.fastutil.ints.IntSet
import com.zendeno.agent.util.longs.LongHashSet
import com.zendeno.core.calltree.CallTreeResult
import com.zendeno.core.calltree.CallTreeSupport
import com.zendeno.core.tree.ProbeContext
import com.zendeno.core.calltree.RequestSender
import com.zendeno.core.tree.TreeUtils
import com.zendeno.core.comm.RequestType
import com.zendeno.core.comm.data.CallSitesResult
import com.zendeno.core.data.DescLookup
import com.zendeno.core.data.ProfileSource
import com.zendeno.core.comm.request.CallSitesRequest
import com.zendeno.core.messages.GroupingMode
import com.zendeno.core.messages.TrackingFilter
import com.zendeno.core.messages.TrackingJumpRequest
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.ExecutionSiteDescriptor
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.heap2.FrameType
import com.zendeno.core.heap2.PayloadTreeNode
import com.zendeno.core.heap2.SyntheticNodeType
import com.zendeno.core.util.TreeVisitor

import java.util.IdentityHashMap

/**
 * collapseAsync is only stored combined with asyncMode, and asyncExecutionFrame, descOf,
 * locationOf, profileSource and probeContext come from the MethodNodeFilter base class.
 */
class CallTreeBuilder(
    profileSource: ProfileSource,
    probeContext: ProbeContext,
    private val asyncMode: Boolean,
    collapseAsync: Boolean,
    private val mode: GroupingMode,
    private val context: TrackingFilter,
    private val options: RequestSender
) : MethodNodeFilter<CallTreeBuilder>(profileSource, probeContext) {
    /**
     * Collapsing needs async mode: collapseAsync=true with asyncMode=false gives false here, so
     * applyCleanup never collapses outside async mode.
     */
    private val collapseAsync: Boolean = collapseAsync && asyncMode
    /**
     * Holds the resume method ids of coroutine classes. moveSitesInto reads it to skip adding a
     * site's async value to a method node that is itself such a resume method.
     */
    private val suspendedIds = LongHashSet()
    /**
     * A superset of suspendedIds: it also holds doResume and invokeSuspend methods of continuation
     * classes. applyAsync flags every node whose method id appears here as resumed.
     */
    internal val resumedIds = LongHashSet()
    /**
     * Set as a side effect of isCoroutineFrame when a suspend payload frame is skipped during
     * copying, and reported in the result.
     */
    private var hasSuspended = false
    /**
     * True when the input holds both suspend frames and regular frames. The input is then merged
     * through TreeMerger, and fetched call-site frames are mapped through locationOf.
     */
    private var filtered = false
    /**
     * Both switches read a system property defaulting to "true"; any value other than exactly
     * "true" turns the feature off.
     */
    private val cleanupNetty = System.getProperty("zendeno.cleanupNetty", "true") == "true"
    private val collapseFiltered = System.getProperty("zendeno.collapseFilteredExecutionSites", "true") == "true"

    /**
     * The class pass must finish before the method pass, because the method pass looks up the
     * continuationClassIds gathered by the class pass.
     */
    init {
        val continuationClassIds = LongHashSet()
        profileSource.forEachClassDesc { classDesc ->
            if (classDesc.isCoroutineClass() && classDesc.resumeMethodId != 0L) {
                this.suspendedIds.add(classDesc.resumeMethodId)
                this.resumedIds.add(classDesc.resumeMethodId)
            } else if (classDesc.isContinuationClass()) {
                continuationClassIds.add(classDesc.classId)
            }
        }
        profileSource.forEachMethodDesc { frameRef ->
            if (frameRef.methodName == "doResume" || frameRef.methodName == "invokeSuspend") {
                val classDesc = frameRef.classDesc
                val known = if (classDesc != null) continuationClassIds.contains(classDesc.classId) else false
                if (known) {
                    this.resumedIds.add(frameRef.methodId)
                }
            }
        }
    }

    /**
     * Resets the per-call flags first: hasSuspended is set again during copying, and filtered
     * decides both whether the input is merged and how fetched frames are located.
     */
    fun build(node: CallTreeNode2, includeAsync: Boolean, keepRoot: Boolean): TreeResult {
        this.hasSuspended = false
        this.filtered = this.hasSuspendAndPayload(node)
        val prepared = CallTreeSupport.prepare(
            if (this.filtered) TreeMerger(profileSource(), probeContext()).merge(node) else node,
            false
        )
        return this.buildTree(prepared!!, includeAsync, keepRoot)
    }

    /**
     * The steps run in a fixed order. Nodes are copied and indexed, suspended times are gathered,
     * missing call sites are fetched until nothing changes, and ancestor sets are computed before
     * addHits moves any site. Values are propagated next, then sites are moved, then async nodes
     * are merged and cleanup runs.
     */
    private fun buildTree(node: CallTreeNode2, includeAsync: Boolean, keepRoot: Boolean): TreeResult {
        // The new root reuses the input's method id and line number, and collectNodes then copies
        // the input's children beneath it.
        val root = TimedNode(node.methodId, node.lineNumber)
        root.addChild(node)
        val siteMap = HashMap<String, MutableSet<TimedNode>>()
        val nodes = ArrayList<TimedNode>()
        this.collectNodes(nodes, siteMap, root, node, includeAsync)
        val pendingSites = Int2ObjectOpenHashMap<PayloadTreeNode>()
        // The TRACKING_SUSPENDED child holds the suspended time per site. It is taken off the root
        // so it is not shown as an ordinary frame.
        val suspended = root.childIterator().asSequence().firstOrNull {
            this.descOf(it)?.classDesc?.type == FrameType.TRACKING_SUSPENDED
        }
        if (suspended != null) {
            root.removeChild(suspended)
            for (child in suspended.childIterator()) {
                // A positive line number is used directly as the site id. Otherwise the id is
                // parsed from a payload method name, and children sharing an id are merged into
                // one entry by mergeInto.
                if (child.lineNumber > 0) {
                    TreeUtils.mergeInto(pendingSites, child.lineNumber.toInt(), child)
                    continue
                }
                val frameRef = this.descOf(child)
                if (frameRef != null && frameRef.isPayloadMethod()) {
                    TreeUtils.mergeInto(pendingSites, ExecutionSiteDescriptor.parse(frameRef.methodName).siteId, child)
                }
            }
        }
        // Each round can register new payload nodes whose keys name further missing ids, so rounds
        // repeat until collectRelated reports no change.
        while (this.collectRelated(siteMap, pendingSites, nodes, root)) {
        }
        // Must run before addHits, because it reads the site nodes' positions before they are
        // re-parented, and splitSites later relies on those sets.
        val ancestorSets = this.splitByPayload(root, nodes, siteMap, includeAsync)
        val movedCount = this.addHits(pendingSites, nodes, siteMap)
        this.splitSites(root, ancestorSets, includeAsync)
        this.moveSites(root, asyncExecutionFrame(), includeAsync)
        // Starts at the root with no entry locations, so only an HTTP payload node can open the
        // first level.
        if (this.cleanupNetty) {
            this.mergeAsyncChildren(root, asyncExecutionFrame(), ArrayList(), false)
        }
        this.markVisibleNodes(root)
        this.applyCleanup(root)
        this.applyAsync(root)
        val result: TimedNode
        // With keepRoot the root itself is finalized and returned. Otherwise TreeTransforms builds
        // a separate result tree from it.
        if (keepRoot) {
            CallTreeSupport.finalizeTree(root, asyncExecutionFrame().methodId)
            result = root
        } else {
            result = TreeTransforms.transform(root, asyncExecutionFrame().methodId, includeAsync)
        }
        // The raw root and the chosen result are both passed through wrapSite, so both follow the
        // grouping mode.
        return AsyncTreeResult(
            this.wrapSite(root, includeAsync),
            this.wrapSite(result, includeAsync),
            movedCount,
            this.hasSuspended,
            this.filtered,
            asyncExecutionFrame(),
            includeAsync,
            this.asyncMode
        )
    }

    /**
     * Handles one node inside mergeAsyncChildren. An HTTP payload node at top level, or a
     * SPLIT_JAVA_SCRIPT or R1: payload node inside an entry, pushes its location. A non-entry node
     * under an entry lifts repeated entry chains out of its children. For example, with locations
     * [A, B], a child at A whose single child is at B is removed and B's children become this
     * node's children. Nodes that should join the parent async node are returned to the caller.
     */
    private fun collectAsync(
        node: TimedNode,
        frame: FrameRef,
        locations: MutableList<FrameLocation>,
        insideEntry: Boolean
    ): MutableList<TimedNode> {
        val collapsible = ArrayList<TimedNode>()
        val frameRef = this.descOf(node)
        val type = frameRef?.classDesc?.type
        val methodName = frameRef?.methodName ?: ""
        // request entry points open a new level of nested locations
        val isEntry = (locations.isEmpty() || insideEntry) &&
            (type == FrameType.PAYLOAD_CLASS && methodName.startsWith("HTTP: ") ||
                insideEntry && (type == FrameType.SPLIT_JAVA_SCRIPT ||
                    type == FrameType.PAYLOAD_CLASS && methodName.startsWith("R1:")))
        if (isEntry) {
            locations.add(node.location)
        }
        if (!isEntry && locations.isNotEmpty()) {
            val moved = ArrayList<TimedNode>()
            val children = node.childIterator()
            while (children.hasNext()) {
                val child = children.next()
                // Only a child starting at the outermost entry location can begin a repeated
                // chain.
                if (child.location == locations[0]) {
                    var current: TimedNode? = child
                    for (location in locations.subList(1, locations.size)) {
                        if (current != null) {
                            // The chain must continue through exactly one child per level. Any
                            // branching or location mismatch sets current to null, and that child
                            // is left in place.
                            current = if (current.childCount == 1 && current.getChild(0).location == location) {
                                current.getChild(0)!! as TimedNode
                            } else {
                                null
                            }
                        }
                    }
                    if (current != null) {
                        val grandChildren = current.childIterator()
                        while (grandChildren.hasNext()) {
                            moved.add(grandChildren.next())
                        }
                        // Removing through the iterator keeps the iteration valid. The lifted
                        // grandchildren are re-added as copies only after the loop ends.
                        children.remove()
                    }
                }
            }
            // Collapsing applies only when this node is itself a non-root async execution node, so
            // lifted async execution nodes are handed up instead of being nested inside another
            // one.
            val collapse = this.collapseFiltered && this.isAsyncExecution(node, frame) && node.parent != null
            for (movedNode in moved) {
                if (collapse && this.isAsyncExecution(movedNode, frame)) {
                    collapsible.add(movedNode)
                } else {
                    node.addChildCopy(movedNode, true, CallTreeNode2.NodeFactory)
                }
            }
        }
        // Recurses into the children after lifting, so lifted nodes are also examined with the
        // current locations.
        this.mergeAsyncChildren(node, frame, locations, isEntry)
        if (isEntry) {
            // Pops only the location this node pushed, so sibling subtrees do not inherit it.
            locations.removeAt(locations.lastIndex)
        }
        return collapsible
    }

    /**
     * Runs collectAsync on every child and copies whatever they hand back into this node. Copies
     * can themselves need processing, so it rescans until a pass returns nothing.
     */
    private fun mergeAsyncChildren(
        node: TimedNode,
        frame: FrameRef,
        locations: MutableList<FrameLocation>,
        insideEntry: Boolean
    ) {
        val pending = ArrayList<TimedNode>()
        do {
            for (pendingNode in pending) {
                node.addChildCopy(pendingNode, true, CallTreeNode2.NodeFactory)
            }
            pending.clear()
            val children = node.childIterator()
            while (children.hasNext()) {
                pending.addAll(this.collectAsync(children.next(), frame, locations, insideEntry))
            }
        } while (pending.isNotEmpty())
    }

    /**
     * Matches only the synthetic async execution node of the given frame that carries no own
     * value.
     */
    private fun isAsyncExecution(node: TimedNode, frame: FrameRef): Boolean {
        return node.methodId == frame.methodId &&
            SyntheticNodeType.fromId(node.lineNumber.toInt()) == SyntheticNodeType.ASYNC_EXECUTION &&
            node.ownValue == 0L
    }

    /**
     * METHOD mode returns the node unchanged. Every other mode regroups it with a new SiteGrouper.
     */
    private fun wrapSite(node: TimedNode, includeAsync: Boolean): TimedNode {
        return if (this.mode == GroupingMode.METHOD) node else SiteGrouper(
            profileSource(),
            probeContext(),
            asyncExecutionFrame().methodId,
            this.mode
        ).group(node, includeAsync, this.asyncMode)!! as TimedNode
    }

    /**
     * Re-parents the site nodes of each payload id under the node that holds that id, and returns
     * how many sites were moved. Sites stored under key 0 are re-attached to their current parent
     * so they also get the suspend-site offset.
     */
    private fun addHits(
        pendingSites: Int2ObjectOpenHashMap<PayloadTreeNode>,
        list: List<TimedNode>,
        map: HashMap<String, MutableSet<TimedNode>>
    ): Int {
        var movedCount = 0

        // Re-attaches the sites below the target as suspend sites and adds the pending suspended time of the site id
        fun moveToSite(sites: Collection<PayloadTreeNode>, target: TimedNode, siteId: Int) {
            for (site in sites) {
                if (!isSuspendSite(site)) {
                    site.parent?.removeChild(site)
                    site.setLineNumber((site.lineNumber + 30000).toShort())
                    target.attachChild(site)
                    movedCount++
                }
            }
            // Removing the entry makes the pending suspended time count once, even if the same
            // site id is reached again from another node.
            val removed = pendingSites.remove(siteId)
            if (removed != null) {
                val asyncNode: PayloadTreeNode = target.getOrAddChild(
                    FrameLocation(asyncExecutionFrame().methodId, SyntheticNodeType.ASYNC_EXECUTION.id),
                    CallTreeNode2.NodeFactory
                )
                // The suspended time appears as a SUSPENDED_TIME child of the async execution
                // node, and its value is also added to that node's total.
                asyncNode.addChildCopy(
                    PayloadTreeNode(asyncExecutionFrame().methodId, SyntheticNodeType.SUSPENDED_TIME.id).apply {
                        setValue(removed.value)
                    },
                    false,
                    CallTreeNode2.NodeFactory
                )
                asyncNode.addValue(removed.value)
            }
        }

        for (node in list) {
            val payloadIds = node.payloadIds
            if (payloadIds != null) {
                payloadIds.forEach(IntProcedure { siteId ->
                    moveToSite(map[TrackingJumpRequest.buildKey(siteId, 0L)] ?: emptyList(), node, siteId)
                })
                // Clears the ids once their sites have been handled.
                node.clearPayloadIds()
            }
        }
        val rootSites = map[TrackingJumpRequest.buildKey(0, 0L)]
        if (rootSites != null) {
            // Only sites that still have a parent are handled, and each one is moved back under
            // that same parent.
            rootSites.filter { it.parent != null }.forEach { site ->
                moveToSite(listOf(site), site.parent!! as TimedNode, 0)
            }
        }
        return movedCount
    }

    private fun applyCleanup(root: PayloadTreeNode) {
        TreeTransforms.collapse(root, this.collapseAsync, asyncExecutionFrame().methodId)
    }

    /**
     * For each suspend site that has an ancestor set, its value (and async value when
     * includeAsync) is added to its ancestors. Call kinds 8 and 10 go up to the root. Other kinds
     * stop at the first ancestor outside the set, and every ancestor above that is skipped as
     * well. Resume kinds also add to own values when the parent is in the set or there is no
     * parent.
     */
    private fun splitSites(
        root: TimedNode,
        ancestorSets: Map<CallTreeNode2, Set<CallTreeNode2>>,
        includeAsync: Boolean
    ) {
        root.traverse(object : TreeVisitor<TimedNode>() {
            override fun preVisit(node: TimedNode): Boolean {
                if (isSuspendSite(node)) {
                    val set = ancestorSets[node]
                    if (set != null) {
                        var ancestor = node.parent
                        val kind = node.lineNumber - 30000
                        var propagateAll = isCallKind(kind)
                        var reachedOutside = false
                        if (isResumeKind(kind)) {
                            val parent = node.parent
                            // A site without a parent is treated as inside its set.
                            val outside = if (parent != null) !set.contains(parent) else false
                            if (!outside) {
                                node.addOwnAsyncValue(node.asyncValue)
                                node.addOwnValue(node.value)
                            }
                        }
                        while (ancestor is TimedNode) {
                            // Once an ancestor outside the set has been met, reachedOutside keeps
                            // every higher ancestor outside as well.
                            val inSet = !reachedOutside && set.contains(ancestor)
                            if (!propagateAll && !inSet) {
                                reachedOutside = true
                            } else {
                                if (includeAsync) {
                                    ancestor.addAsyncValue(node.asyncValue)
                                }
                                ancestor.addValue(node.value)
                                // A payload-class resume site among the ancestors takes the value
                                // as its own too. It also ends unlimited propagation, so higher
                                // ancestors receive the value only while they are in the set.
                                if (isSuspendSite(ancestor)) {
                                    val type = descOf(ancestor)?.classDesc?.type
                                    if (type == FrameType.PAYLOAD_CLASS) {
                                        val ancestorKind = ancestor.lineNumber - 30000
                                        if (isResumeKind(ancestorKind)) {
                                            val parent = ancestor.parent
                                            val outside = if (parent != null) !set.contains(parent) else false
                                            if (!outside) {
                                                if (includeAsync) {
                                                    ancestor.addOwnAsyncValue(node.asyncValue)
                                                }
                                                ancestor.addOwnValue(node.value)
                                            }
                                            propagateAll = false
                                        }
                                    }
                                }
                            }
                            ancestor = ancestor.parent
                        }
                    }
                }
                return true
            }
        })
    }

    /**
     * Kind codes are the suspend-site line number minus 30000. Resume kinds are 3, 7 and 9,
     * suspend kinds 7 and 9, call kinds 8 and 10, site kinds 7 and 8, and coroutine kinds 7 to 10.
     * Kind 7 counts as resume, suspend and site at once.
     */
    internal fun isResumeKind(kind: Int): Boolean {
        return kind == 3 || this.isSuspendKind(kind)
    }

    private fun isSuspendKind(kind: Int): Boolean {
        return kind == 7 || kind == 9
    }

    internal fun isCallKind(kind: Int): Boolean {
        return kind == 8 || kind == 10
    }

    private fun isSiteKind(kind: Int): Boolean {
        return kind == 7 || kind == 8
    }

    internal fun isCoroutineKind(kind: Int): Boolean {
        return kind in 7..10
    }

    /**
     * Gathers the site nodes of every payload id, plus those stored under key 0. AncestorVisitor
     * then fills a map keyed by node identity that splitSites reads.
     */
    private fun splitByPayload(
        root: PayloadTreeNode,
        list: List<TimedNode>,
        map: Map<String, Set<TimedNode>>,
        includeAsync: Boolean
    ): Map<CallTreeNode2, Set<CallTreeNode2>> {
        val ancestorSets = IdentityHashMap<CallTreeNode2, Set<CallTreeNode2>>()
        val siteNodes = TreeUtils.newIdentitySet<TimedNode>()
        for (node in list) {
            val payloadIds = node.payloadIds
            if (payloadIds != null) {
                payloadIds.forEach(IntProcedure { siteId ->
                    map[TrackingJumpRequest.buildKey(siteId, 0L)]?.let { siteNodes.addAll(it) }
                })
            }
        }
        map[TrackingJumpRequest.buildKey(0, 0L)]?.let { siteNodes.addAll(it) }
        root.traverseTree(AncestorVisitor(siteNodes, ancestorSets, includeAsync))
        return ancestorSets
    }

    // Fetches the call sites of payload ids that are not yet in the tree and inserts them below the root
    private fun collectRelated(
        map: MutableMap<String, MutableSet<TimedNode>>,
        pendingSites: IntObjectMap<PayloadTreeNode>,
        list: MutableList<TimedNode>,
        root: TimedNode
    ): Boolean {
        // An id is missing when its key has subId 0, a nonzero site id and no suspend payload, and
        // no node in the list already carries it. Pending suspended-time ids with no owner are
        // added to the request too.
        val descriptors = map.keys.map { ExecutionSiteDescriptor.parse(it) }
        val knownIds = list.mapNotNull { it.payloadIds?.toIntArray() }.flatMap { it.asIterable() }.toSet()
        val missingIds = descriptors
            .filter { it.subId == 0L && it.siteId != 0 && !PayloadTreeNode.isSuspendPayload(it.siteId) }
            .map { it.siteId }
            .filter { !knownIds.contains(it) }
            .toMutableSet()
        (pendingSites.keySet() as IntSet).forEach(IntProcedure { siteId ->
            if (!knownIds.contains(siteId)) {
                missingIds.add(siteId)
            }
        })
        val idList = IntList(missingIds.toIntArray())
        var changed = false
        // With no missing ids no request is sent and false is returned, which ends the loop in
        // buildTree.
        if (idList.isNotEmpty()) {
            val result = options.sendRequest(
                0L,
                RequestType.GET_CALL_SITES,
                CallSitesRequest(GroupingMode.METHOD, idList, context),
                CallSitesResult::class.java
            )
            result?.callSites?.fastEntrySet()?.fastForEach { entry ->
                var current = root
                val callSite = entry.value as CallTreeNode2
                // Each returned call site is walked as a single-child chain. A node with zero or
                // several children ends the walk.
                var child: CallTreeNode2? = if (callSite.childCount == 1) callSite.getChild(0) else null
                while (child != null) {
                    // Coroutine frames are folded away, so their children attach to the current
                    // node, as in collectNodes.
                    current = if (this.isCoroutineFrame(child)) {
                        current
                    } else {
                        current.getOrAddChild(
                            if (this.filtered) this.locationOf(child) else child.location,
                            CallTreeNode2.NodeFactory
                        )!! as TimedNode
                    }
                    if (this.registerPayloadSite(current, map)) {
                        changed = true
                    }
                    val previous = child
                    child = if (previous.childCount == 1) previous.getChild(0) else null
                }
                // The last node of the chain takes the call site id and joins the list. That
                // counts as a change even if no new payload node was registered.
                current.setCallSiteId(entry.intKey)
                list.add(current)
                changed = true
            }
        }
        return changed
    }

    /**
     * Only payload-class frames with a payload method are indexed. Returns true only when the node
     * is newly added to its key's identity set, so registering the same node again returns false.
     */
    private fun registerPayloadSite(node: TimedNode, map: MutableMap<String, MutableSet<TimedNode>>): Boolean {
        val frameRef = this.descOf(node)
        if (frameRef != null) {
            val classDesc = frameRef.classDesc
            if (classDesc?.type == FrameType.PAYLOAD_CLASS && frameRef.isPayloadMethod()) {
                val key = this.payloadKey(frameRef)
                return map.getOrPut(key) { TreeUtils.newIdentitySet() }.add(node)
            }
        }
        return false
    }

    /**
     * Drops childless synthetic nodes directly under the root. They are collected first and
     * removed afterwards so the child iterator is not changed while in use.
     */
    private fun markVisibleNodes(root: PayloadTreeNode) {
        val leaves = ArrayList<PayloadTreeNode>()
        val children = root.childIterator()
        while (children.hasNext()) {
            val child = children.next()
            if (child.childCount == 0) {
                if (isSyntheticNode(child)) {
                    leaves.add(child)
                }
            }
        }
        for (leaf in leaves) {
            root.removeChild(leaf)
        }
    }

    /**
     * Call-kind sites (sub) are dissolved into this node. All other suspend sites (main) go under
     * its async execution child. Copied children can be suspend sites again, so splitting repeats
     * until none remain, and then every child is handled the same way.
     */
    private fun moveSites(node: TimedNode, frame: FrameRef, includeAsync: Boolean) {
        var split = this.splitSite(node)
        while (split.sub.isNotEmpty() || split.main.isNotEmpty()) {
            this.moveSitesInto(true, split.main, node, frame, includeAsync)
            this.moveSitesInto(false, split.sub, node, frame, includeAsync)
            split = this.splitSite(node)
        }
        val children = node.childIterator()
        while (children.hasNext()) {
            this.moveSites(children.next(), frame, includeAsync)
        }
    }

    private fun moveSitesInto(
        toAsyncNode: Boolean,
        list: List<TimedNode>,
        node: TimedNode,
        frame: FrameRef,
        includeAsync: Boolean
    ) {
        if (list.isNotEmpty()) {
            // Main sites go into the async execution child of the node, created if needed. Sub
            // sites go straight into the node.
            val target = if (toAsyncNode) node.getOrAddChild(
                FrameLocation(frame.methodId, SyntheticNodeType.ASYNC_EXECUTION.id),
                CallTreeNode2.NodeFactory
            )!! as TimedNode else node
            for (site in list) {
                node.removeChild(site)
                if (toAsyncNode) {
                    // Values are added only when moving into the async node. For sub sites only
                    // their payloads and subtrees are carried over.
                    target.addValue(site.value)
                    target.addOwnValue(site.ownValue)
                }
                if (includeAsync && toAsyncNode) {
                    target.addAsyncValue(site.asyncValue)
                    target.addOwnAsyncValue(site.ownAsyncValue)
                }
                if (site.payloadCount > 0) {
                    target.mergePayloads(site)
                }
                val methodNode = TreeUtils.findMethodNode(site, profileSource() as DescLookup)
                if (methodNode != null) {
                    val child = target.getOrAddChild(methodNode.location, CallTreeNode2.NodeFactory)!! as TimedNode
                    // The marked flag makes a method node add its own async value to its own value
                    // at most once, however many site-kind sites reach it.
                    if (this.asyncMode && !this.collapseAsync && !includeAsync) {
                        val siteKind = this.isSiteKind(site.lineNumber - 30000)
                        if (!child.isMarked()) {
                            child.setMarked(true)
                            if (siteKind) {
                                child.addOwnValue(child.asyncValue)
                            }
                        }
                        if (siteKind) {
                            val frameRef = descOf(child)
                            // Resume methods of coroutine classes do not take the site's async
                            // value as their own.
                            val known = if (frameRef != null) this.suspendedIds.contains(frameRef.methodId) else false
                            if (!known) {
                                child.addOwnValue(site.asyncValue)
                            }
                        }
                    }
                }
                // Copies the site's whole subtree into the target. The site itself was already
                // removed from the node.
                this.moveSitesChildren(site, target)
            }
        }
    }

    /**
     * Copies the source subtree into the target level by level, recursing as deep as the subtree
     * goes.
     */
    private fun moveSitesChildren(source: TimedNode, target: TimedNode) {
        val children = source.childIterator()
        while (children.hasNext()) {
            val child = children.next()
            val copy = target.addChildCopy(child, false, CallTreeNode2.NodeFactory)!! as TimedNode
            this.moveSitesChildren(child, copy)
        }
    }

    private fun splitSite(node: TimedNode): ExecutionSiteSplit {
        val main = ArrayList<TimedNode>()
        val sub = ArrayList<TimedNode>()
        val children = node.childIterator()
        while (children.hasNext()) {
            val child = children.next()
            if (this.isSuspendSite(child)) {
                if (this.isCallKind(child.lineNumber - 30000)) {
                    sub.add(child)
                } else {
                    main.add(child)
                }
            }
        }
        return ExecutionSiteSplit(main, sub)
    }

    // suspend sites carry their kind in the line number, offset by 30000
    internal fun isSuspendSite(node: CallTreeNode2): Boolean {
        val lineNumber = node.lineNumber
        return if (30000 <= lineNumber) lineNumber < 30101 else false
    }

    /**
     * Copies source into target recursively. Each copy is indexed if it is a payload site and
     * added to the list if it carries payload ids. A coroutine frame gets no copy: its children
     * are placed under the current target.
     */
    private fun collectNodes(
        list: MutableList<TimedNode>,
        map: MutableMap<String, MutableSet<TimedNode>>,
        target: TimedNode,
        source: CallTreeNode2,
        includeAsync: Boolean
    ) {
        this.registerPayloadSite(target, map)
        val payloadIds = target.payloadIds
        if (payloadIds != null && payloadIds.isNotEmpty()) {
            list.add(target)
        }
        val children = source.childIterator()
        while (children.hasNext()) {
            val child = children.next()
            val copy = if (this.isCoroutineFrame(child)) {
                target
            } else {
                target.addChildCopy(child, false, CallTreeNode2.NodeFactory)!! as TimedNode
            }
            this.collectNodes(list, map, copy, child, includeAsync)
        }
    }

    /**
     * A coroutine frame is either a payload frame whose site id is a suspend payload (which also
     * sets hasSuspended) or an invokeSuspend or doResume method of a coroutine class.
     */
    private fun isCoroutineFrame(node: CallTreeNode2): Boolean {
        val frameRef = this.descOf(node) ?: return false
        val classDesc = frameRef.classDesc
        if (classDesc?.type == FrameType.PAYLOAD_CLASS) {
            val descriptor = ExecutionSiteDescriptor.fromSource(frameRef)
            if (descriptor != null && PayloadTreeNode.isSuspendPayload(descriptor.siteId)) {
                this.hasSuspended = true
                return true
            }
        }
        val ownerDesc = frameRef.classDesc
        return (ownerDesc?.isCoroutineClass() ?: false) &&
            (frameRef.methodName == "invokeSuspend" || frameRef.methodName == "doResume")
    }

    /**
     * Keys a site by its method name up to the second colon, or up to the third for names starting
     * with "R1:". For example "a:b:c" gives "a:b:" and "R1:x:y:z" gives "R1:x:y:". A name with too
     * few colons is used whole.
     */
    private fun payloadKey(frameRef: FrameRef): String {
        val methodName = frameRef.methodName!!
        val pattern = if (methodName.startsWith("R1:")) ".*?:.*?:.*?:" else ".*?:.*?:"
        return Regex(pattern).find(methodName)?.value ?: methodName
    }

    /**
     * Flags each node whose method id is in resumedIds, which includes the resume methods found in
     * init.
     */
    private fun applyAsync(root: TimedNode) {
        root.traverse(object : TreeVisitor<TimedNode>() {
            override fun preVisit(node: TimedNode): Boolean {
                if (resumedIds.contains(node.methodId)) {
                    node.setResumed(true)
                }
                return true
            }
        })
    }

    /**
     * Suspend frames are TRACKING_SUSPENDED frames or payload frames whose line number is in 7 to
     * 10. Regular frames are non-internal frames with a nonzero, non-synthetic line number. Frames
     * without a descriptor or class descriptor count as neither.
     */
    private fun hasSuspendAndPayload(node: CallTreeNode2): Boolean {
        var hasSuspend = false
        var hasRegular = false
        node.traverseTree(object : TreeVisitor<CallTreeNode2>() {
            override fun preVisit(visited: CallTreeNode2): Boolean {
                val frameRef = descOf(visited)
                if (frameRef != null) {
                    val classDesc = frameRef.classDesc
                    if (classDesc != null) {
                        if (classDesc.type != FrameType.TRACKING_SUSPENDED &&
                            (classDesc.type != FrameType.PAYLOAD_CLASS || !isCoroutineKind(visited.lineNumber.toInt()))
                        ) {
                            if (!FrameType.isInternal(classDesc.type) && visited.lineNumber.toInt() != 0 &&
                                !CallTreeNode2.isSyntheticLine(visited.lineNumber.toInt())
                            ) {
                                hasRegular = true
                            }
                        } else {
                            hasSuspend = true
                        }
                    }
                }
                // Returning false once both kinds have been seen stops the traversal from
                // descending further.
                return !hasSuspend || !hasRegular
            }

            override fun postVisit(visited: CallTreeNode2) {
            }
        })
        return hasSuspend && hasRegular
    }

    /**
     * main holds non-call suspend sites, which go under the async execution node. sub holds
     * call-kind sites, which are dissolved into the node itself.
     */
    private data class ExecutionSiteSplit(val main: List<TimedNode>, val sub: List<TimedNode>)

    /**
     * isComplete reports the suspendedDepth flag passed to the constructor. Subclasses build the
     * node to show for a given async and collapse setting.
     */
    abstract class TreeResult(
        node: CallTreeNode2,
        private val stackDepth: Int,
        private val suspendedDepth: Boolean,
        private val truncated: Boolean
    ) : CallTreeResult(node) {
        fun getStackDepth(): Int = stackDepth
        fun isTruncated(): Boolean = truncated
        fun isComplete(): Boolean = suspendedDepth
        abstract fun toNode(includeAsync: Boolean, collapsed: Boolean): PayloadTreeNode
    }
}
