/*
 * Turns a profiled call tree into an async-aware tree. Coroutine resume frames are collapsed so
 * their work lands under the frame that called them. Execution-site nodes and suspended time are
 * then attached to the call sites that started them. The result holds an unpropagated tree and a
 * propagated tree, each optionally aggregated. The constructor indexes coroutine method ids once.
 * Each build resets the per-build flags, copies the tree, fetches missing call-site paths until
 * none remain, and then runs the linking, relocation, pruning and marking passes in a fixed order.
 * The flags asyncDetected and hasAsyncTree are mutable instance state written during a build and
 * copied into its result.
 */
package com.zendeno.core.a.calltree

import com.zendeno.core.calltree.CallTreeResult
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.NodeOps
import com.zendeno.core.calltree.ProfilingDataProvider
import com.zendeno.core.calltree.getSingleNonNativeChild
import com.zendeno.core.calltree.newIdentitySet
import com.zendeno.core.calltree.setAt
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.NodeKind as ClassType
import com.zendeno.core.model.ExecutionSiteDescriptor
import com.zendeno.core.model.ExecutionSiteTree
import com.zendeno.core.model.SyntheticNodeType as ExecutionSiteType
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.MethodDescriptor2 as MethodDesc
import com.zendeno.core.protocol.CommandType
import com.zendeno.core.protocol.data.ClassLookup
import com.zendeno.core.protocol.data.ProfilingData
import com.zendeno.core.protocol.request.ExecutionSiteParameters
import com.zendeno.core.request.MergeConfig
import com.zendeno.core.request.ProfileScope
import com.zendeno.core.request.ScopedRequest
import com.zendeno.core.util.TreeVisitorAdapter
import com.zendeno.core.util.collections.ints.IntArrayParameter
import com.zendeno.core.util.collections.maps.IntObjectHashMap
import com.zendeno.core.util.collections.maps.IntObjectMap
import com.zendeno.core.util.collections.sets.IdSet

import java.util.ArrayList
import java.util.IdentityHashMap

/**
 * Subclass of CallTreeFilter that builds async call trees from one source tree per buildTree call.
 * The method and class lookups it inherits are used to classify frames. dataProvider is queried
 * for call-site paths that the source tree lacks.
 */
class AsyncTreeConverter(
    methodMappingProvider: ClassLookup,
    filterProvider: FilterProvider,
    private val asyncEnabled: Boolean,
    skipSuspendedRequested: Boolean,
    private val aggregationLevel: ProfileScope,
    private val mergeConfig: MergeConfig,
    private val dataProvider: ProfilingDataProvider
) : CallTreeFilter<AsyncTreeConverter>(methodMappingProvider, filterProvider) {

    /**
     * Skipping suspended data needs both the request and async mode. For example, requested true
     * with asyncEnabled false yields false, so moveSites and removeEmpty behave as if nothing was
     * requested.
     */
    private val skipSuspended: Boolean = skipSuspendedRequested && asyncEnabled
    /**
     * Holds the linked method ids of coroutine classes, not class ids. moveSites uses it to leave
     * out a start site's invocation count for entries whose method id is in this set.
     */
    private val asyncClassIds: IdSet = IdSet()
    /**
     * Linked method ids of coroutine classes, plus the doResume/invokeSuspend method ids of
     * suspend-lambda classes. markSuspended compares each node's time field against this set.
     */
    internal val asyncMethodIds: IdSet = IdSet()
    /**
     * Set by isAsyncFrame during a build and reset at the start of buildTree, so it reports only
     * the current build.
     */
    private var asyncDetected: Boolean = false
    /**
     * Result of hasSuspendAndPayload for the current build. It selects the filtered conversion in
     * buildTree and the pair resolution in splitExecutionSites.
     */
    private var hasAsyncTree: Boolean = false

    /**
     * Two passes are needed: lambda class ids must all be known before methods are checked against
     * them.
     */
    init {
        val lambdaClassIds = IdSet()
        for (classDesc in methodMappingProvider.classIdToClassDesc.values()) {
            // A linked method id of 0 is not recorded, so coroutine classes without a link add
            // nothing.
            if (classDesc.isCoroutineClass() && classDesc.linkedMethodId() != 0L) {
                asyncClassIds.add(classDesc.linkedMethodId())
                asyncMethodIds.add(classDesc.linkedMethodId())
            } else if (classDesc.isSuspendLambdaClass()) {
                lambdaClassIds.add(classDesc.classId())
            }
        }
        for (methodDesc in methodMappingProvider.methodIdToMethodDesc.values()) {
            // Only doResume and invokeSuspend are considered; any other method name is skipped.
            if (methodDesc.methodName != "doResume" && methodDesc.methodName != "invokeSuspend") continue
            val classDesc = methodDesc.classDesc()
            // Methods without a class descriptor cannot be matched to a lambda class, so they are
            // ignored.
            if (classDesc != null) {
                if (lambdaClassIds.contains(classDesc.classId())) {
                    asyncMethodIds.add(methodDesc.id())
                }
            }
        }
    }

    /**
     * Builds the async tree from the profiler's full tree. When suspend data and regular frames
     * are both present, the tree is first passed through FilteredTreeBuilder. In either case
     * NodeOps.splitAtLines (with false) is applied before the build.
     */
    fun buildTree(fullTree: CallTree, withInvocationCounts: Boolean, skipPropagation: Boolean): TreeResult {
        asyncDetected = false
        hasAsyncTree = hasSuspendAndPayload(fullTree)
        val usedFullTree = NodeOps.splitAtLines(
            if (hasAsyncTree) FilteredTreeBuilder(methodMappingProvider, filterProvider).convert(fullTree) else fullTree,
            false
        )
        return buildSplitTree(usedFullTree, withInvocationCounts, skipPropagation)
    }

    private fun buildSplitTree(sourceTree: CallTree, withInvocationCounts: Boolean, skipPropagation: Boolean): TreeResult {
        // The new root copies the source root's time and line number, and its children are merged
        // in by collectTrees.
        val asyncTree = AsyncTree(sourceTree.time, sourceTree.lineNumber)
        asyncTree.addAsyncCount(sourceTree)
        // Maps a method-name prefix from toClassKey to the identity set of execution-site nodes
        // registered under it. Lookups use ExecutionSiteParameters.callSiteNamePrefix strings as
        // keys.
        val map = HashMap<String, MutableSet<AsyncTree>>()

        // Collects the nodes that carry call-site ids; splitExecutionSites later appends fetched
        // call-site nodes to it.
        val list = ArrayList<AsyncTree>()
        collectTrees(list, map, asyncTree, sourceTree, withInvocationCounts)

        val suspendedSites = IntObjectHashMap<ExecutionSiteTree>()
        // The first node from the root's subtreeIterator whose class type is TRACKING_SUSPENDED
        // holds the suspended times, indexed below by call-site id.
        val trackingTree = asyncTree.subtreeIterator.asSequence().firstOrNull {
            getMethodDesc(it)?.classDesc()?.classType() == ClassType.TRACKING_SUSPENDED
        }

        if (trackingTree != null) {
            // Detached before its children are indexed, so the tracking node does not remain in
            // the result tree.
            asyncTree.removeChild(trackingTree)
            for (child in trackingTree.subtreeIterator) {
                // A positive line number is used directly as the call-site id. Otherwise the id is
                // parsed from an execution-site method name, and other children are not indexed.
                if (child.lineNumber > 0) {
                    setAt(suspendedSites, child.lineNumber.toInt(), child)
                } else {
                    val methodDesc = getMethodDesc(child)
                    if (methodDesc != null) {
                        if (methodDesc.isExecutionSite()) {
                            val descriptor = ExecutionSiteDescriptor.parseExecutionSite(methodDesc.methodName)
                            setAt(suspendedSites, descriptor.callSiteId(), child)
                        }
                    }
                }
            }
        }

        // Repeats until a round fetches nothing. Fetched paths register new site keys in map,
        // which can expose further missing call-site ids in the next round.
        while (splitExecutionSites(map, suspendedSites, list, asyncTree)) {
        }

        // Must run before attachSuspendedSites, because that step clears each node's call-site
        // ids, which this collection reads.
        val callSiteMap = collectCallSiteMap(asyncTree, list, map, withInvocationCounts)
        // Counts the execution-site nodes moved under their call sites; the count is reported in
        // the result.
        val movedCount = attachSuspendedSites(suspendedSites, list, map)
        // Linking uses the node sets gathered above. Relocation, pruning and marking then work on
        // the linked tree.
        linkCallSites(asyncTree, callSiteMap, withInvocationCounts)
        relocateExecutionSites(asyncTree, rootDesc, withInvocationCounts)
        pruneLeaves(asyncTree)
        applyAsyncMarks(asyncTree)
        markSuspended(asyncTree)

        val propagatedTree: AsyncTree
        // Without propagation, rootDesc children are removed in place. Both result trees then
        // derive from the same asyncTree object.
        if (skipPropagation) {
            NodeOps.removeChildrenWithId(asyncTree, rootDesc.id())
            propagatedTree = asyncTree
        } else {
            propagatedTree = AsyncTreeTransforms.propagateAsync(asyncTree, rootDesc.id(), withInvocationCounts)
        }

        // Both trees go through applyAggregation separately, together with the flags and counters
        // gathered during this build.
        return SyntheticTree(
            applyAggregation(asyncTree, withInvocationCounts),
            applyAggregation(propagatedTree, withInvocationCounts),
            movedCount,
            asyncDetected,
            hasAsyncTree,
            rootDesc,
            withInvocationCounts,
            asyncEnabled
        )
    }

    /**
     * METHOD scope returns the tree unchanged; every other scope builds a new TreeAggregator and
     * casts its output to AsyncTree.
     */
    private fun applyAggregation(tree: AsyncTree, withInvocationCounts: Boolean): AsyncTree {
        return if (aggregationLevel == ProfileScope.METHOD) {
            tree
        } else {
            TreeAggregator(methodMappingProvider, filterProvider, rootDesc.id(), aggregationLevel)
                .aggregate(tree, withInvocationCounts, asyncEnabled) as AsyncTree
        }
    }

    /**
     * For each call-site node, moves the execution-site nodes that share its prefix under it and
     * adds its suspended time under an ASYNC_EXECUTION child. Returns how many nodes were moved.
     */
    private fun attachSuspendedSites(
        suspendedSites: IntObjectHashMap<ExecutionSiteTree>,
        list: List<AsyncTree>,
        map: HashMap<String, MutableSet<AsyncTree>>
    ): Int {
        var movedCount = 0
        val inserter = { executionSiteTrees: Collection<ExecutionSiteTree>, callSiteTree: AsyncTree, callSiteId: Int ->
            for (executionSiteTree in executionSiteTrees) {
                // Nodes already in the 30000..30100 band are left in place and not counted, so a
                // node is not shifted twice.
                if (!isAsyncLine(executionSiteTree)) {
                    executionSiteTree.parentNode()?.removeChild(executionSiteTree)
                    executionSiteTree.setLineNumber((executionSiteTree.lineNumber + 30000).toShort())
                    callSiteTree.addChild(executionSiteTree)
                    movedCount++
                }
            }
            val suspendedSite = suspendedSites.get(callSiteId)
            if (suspendedSite != null) {
                // The ASYNC_EXECUTION child is keyed by rootDesc id and its synthetic line, and is
                // created only if absent.
                val asyncExecution = callSiteTree.findOrAppendChild(
                    IdLineNumberPair(rootDesc.id(), ExecutionSiteType.ASYNC_EXECUTION.lineNumber()),
                    CallTree.FACTORY
                )
                // The suspended value is recorded twice: as a SUSPENDED_TIME child and in the
                // ASYNC_EXECUTION total. For example, 40 adds a child of 40 and adds 40 to the
                // parent.
                val suspendedTime = ExecutionSiteTree(rootDesc.id(), ExecutionSiteType.SUSPENDED_TIME.lineNumber())
                suspendedTime.setValue(suspendedSite.value)
                asyncExecution.mergeChild(suspendedTime, false, CallTree.FACTORY)
                asyncExecution.addValue(suspendedSite.value)
            }
        }
        for (site in list) {
            val callSiteIds = site.callSiteIds() ?: continue
            val iterator = callSiteIds.iterator()
            while (iterator.hasNext()) {
                val callSiteId = iterator.next()
                val prefix = ExecutionSiteParameters.callSiteNamePrefix(callSiteId, 0L)
                val set = map[prefix]
                // A missing prefix still calls the inserter with no trees, so suspended time is
                // attached even without execution-site nodes.
                inserter(set ?: emptyList<AsyncTree>(), site, callSiteId)
            }
            // Cleared after use, so later passes no longer see this node's call-site ids.
            site.clearCallSiteIds()
        }
        // Sites under call-site id 0 are attached to their own current parent, with suspended time
        // looked up under id 0.
        val set = map[ExecutionSiteParameters.callSiteNamePrefix(0, 0L)]
        if (set != null) {
            // filter builds a separate list first, so moving nodes inside the inserter does not
            // alter the collection being iterated.
            for (site in set.filter { it.parent() != null }) {
                inserter(listOf(site), site.parent()!!, 0)
            }
        }
        return movedCount
    }

    /**
     * Empty-node removal honours skipSuspended and rootDesc, so skipped suspended data is dropped
     * here.
     */
    private fun applyAsyncMarks(tree: ExecutionSiteTree) {
        AsyncTreeTransforms.removeEmpty(tree, skipSuspended, rootDesc.id())
    }

    /**
     * For each async-line node that has a call-site set, walks its ancestors and adds its value,
     * and optionally its invocation count, to the ancestors that qualify.
     */
    private fun linkCallSites(rootTree: AsyncTree, callSiteMap: Map<CallTree, Set<CallTree>>, withInvocationCounts: Boolean) {
        rootTree.visitSubtree(object : TreeVisitorAdapter<AsyncTree>() {
            override fun preVisit(tree: AsyncTree): Boolean {
                if (isAsyncLine(tree)) {
                    val set = callSiteMap[tree]
                    if (set != null) {
                        var ancestor: AsyncTree? = tree.parent()
                        val siteType = tree.lineNumber - 30000
                        var resumeSite = isResumeSite(siteType)
                        var chainBroken = false
                        // The node's own async totals are raised when its parent is one of its
                        // call sites or it has no parent. This happens whether or not invocation
                        // counts were requested.
                        if (isAsyncSite(siteType)) {
                            val parent = tree.parent()
                            if (parent != null) {
                                if (set.contains(parent)) {
                                    tree.addAsyncInvocationCount(tree.invocationCount())
                                    tree.addAsyncValue(tree.value)
                                }
                            } else {
                                tree.addAsyncInvocationCount(tree.invocationCount())
                                tree.addAsyncValue(tree.value)
                            }
                        }
                        while (true) {
                            val current = ancestor
                            if (current == null) break
                            // Once the chain breaks, no later ancestor counts as a call site.
                            // Example: ancestors A (in set), B (not), C (in set): A gets the
                            // value, B breaks the chain, C gets nothing.
                            val isCallSite = !chainBroken && set.contains(current)
                            // A resume site passes its value to every ancestor until the first
                            // payload async-site ancestor. Only call-site membership matters after
                            // that.
                            if (resumeSite || isCallSite) {
                                if (withInvocationCounts) {
                                    current.addInvocationCount(tree.invocationCount())
                                }
                                current.addValue(tree.value)
                                if (isAsyncLine(current)) {
                                    val classType = getMethodDesc(current)?.classDesc()?.classType()
                                    if (classType == ClassType.PAYLOAD_CLASS) {
                                        val currentSiteType = current.lineNumber - 30000
                                        if (isAsyncSite(currentSiteType)) {
                                            val parent = current.parent()
                                            // Equivalent to: no parent, or the parent is a call
                                            // site of the original node.
                                            if (!(parent != null && !set.contains(parent))) {
                                                if (withInvocationCounts) {
                                                    current.addAsyncInvocationCount(tree.invocationCount())
                                                }
                                                current.addAsyncValue(tree.value)
                                            }
                                            // Cleared at the first payload async-site ancestor, so
                                            // resume propagation stops there.
                                            resumeSite = false
                                        }
                                    }
                                }
                            } else {
                                chainBroken = true
                            }
                            ancestor = current.parent()
                        }
                    }
                }
                return true
            }
        })
    }

    /**
     * Site types are line numbers minus 30000. Type 7 is a suspend and a start site, so
     * isAsyncSite(7), isStartSite(7) and isAnySite(7) are all true, while isResumeSite(7) is
     * false.
     */
    internal fun isAsyncSite(siteType: Int): Boolean = siteType == 3 || isSuspendSite(siteType)

    private fun isSuspendSite(siteType: Int): Boolean = siteType == 7 || siteType == 9

    internal fun isResumeSite(siteType: Int): Boolean = siteType == 8 || siteType == 10

    private fun isStartSite(siteType: Int): Boolean = siteType == 7 || siteType == 8

    internal fun isAnySite(siteType: Int): Boolean = siteType in 7..10

    /**
     * Gathers every execution-site node registered under a prefix for any listed call-site id,
     * plus id 0. The tree is then visited with B2Closure6 to fill callSiteMap.
     */
    private fun collectCallSiteMap(
        tree: ExecutionSiteTree,
        list: List<AsyncTree>,
        map: Map<String, Set<AsyncTree>>,
        withInvocationCounts: Boolean
    ): Map<CallTree, Set<CallTree>> {
        // IdentityHashMap keys by node identity, so equal-looking nodes in different places remain
        // separate entries.
        val callSiteMap = IdentityHashMap<CallTree, Set<CallTree>>()
        val executionSiteTrees: MutableSet<AsyncTree> = newIdentitySet()
        for (site in list) {
            val callSiteIds = site.callSiteIds()
            if (callSiteIds != null) {
                val iterator = callSiteIds.iterator()
                while (iterator.hasNext()) {
                    val prefix = ExecutionSiteParameters.callSiteNamePrefix(iterator.next(), 0L)
                    val trees = map[prefix]
                    if (trees != null) {
                        executionSiteTrees.addAll(trees)
                    }
                }
            }
        }
        val trees = map[ExecutionSiteParameters.callSiteNamePrefix(0, 0L)]
        if (trees != null) {
            executionSiteTrees.addAll(trees)
        }
        tree.accept(B2Closure6(executionSiteTrees, callSiteMap, withInvocationCounts))
        return callSiteMap
    }

    /**
     * Finds call-site ids referenced by site keys or suspended sites but not yet present in list,
     * then fetches their paths. Each fetched path is replayed under rootTree. Returns true if any
     * call-site node was added.
     */
    private fun splitExecutionSites(
        map: MutableMap<String, MutableSet<AsyncTree>>,
        suspendedSites: IntObjectMap<ExecutionSiteTree>,
        list: MutableList<AsyncTree>,
        rootTree: AsyncTree
    ): Boolean {
        val descriptors = map.keys.map { ExecutionSiteDescriptor.parseExecutionSite(it) }
        val knownCallSiteIds = list
            .mapNotNull { it.callSiteIds()?.toArray() }
            .flatMap { it.asIterable() }
            .toSet()
        // Only primary descriptors (secondary id 0) count. Call-site ids 0 and 1073741823 are
        // excluded, as are ids already in list.
        val missingCallSiteIds = descriptors
            .filter { it.secondaryId() == 0L && it.callSiteId() != 0 && it.callSiteId() != 1073741823 }
            .map { it.callSiteId() }
            .filter { !knownCallSiteIds.contains(it) }
            .toMutableSet()
        // Suspended-site ids pass through B2Closure with the known ids and are handed to
        // B2Closure2 with the missing set.
        suspendedSites.keys().stream().filter(B2Closure(knownCallSiteIds)).forEach(B2Closure2(missingCallSiteIds))
        val callSiteIds = missingCallSiteIds.toIntArray()
        val request = IntArrayParameter(*callSiteIds)
        var added = false
        // With no missing ids no request is made and the method returns false, which ends the
        // caller's loop.
        if (request.size() > 0) {
            val profilingData = dataProvider.getProfilingData(
                0L,
                CommandType.GET_CALL_SITES,
                ScopedRequest(ProfileScope.METHOD, request, mergeConfig),
                ProfilingData::class.java
            )
            val iterator = profilingData?.callSites()?.entryIterator()
            if (iterator != null) {
                while (iterator.hasNext()) {
                    iterator.advance()
                    val callSiteId = iterator.key()
                    val callTree: CallTree = iterator.value()
                    var target = rootTree
                    // The walk starts below the returned root and follows single-child links. It
                    // stops at a node with zero or several children; for example, in root→a→b with
                    // b branching, only a and b are replayed.
                    var current: CallTree? = if (callTree.childCount == 1) callTree.childAt(0) else null
                    while (current != null) {
                        // Async frames are skipped, so the next frame attaches to the same target.
                        target = if (isAsyncFrame(current)) {
                            target
                        } else {
                            val idLineNumberPair = if (hasAsyncTree) {
                                resolveIdLineNumberPair(current)
                            } else {
                                current.idLineNumberPair
                            }
                            target.findOrAppendChild(idLineNumberPair, CallTree.FACTORY) as AsyncTree
                        }
                        // Registers each node along the path, so new execution-site keys appear in
                        // map for the next round.
                        registerSiteEntry(target, map)
                        current = if (current.childCount == 1) current.childAt(0) else null
                    }
                    // The deepest replayed node takes the call-site id and joins list for the
                    // later attach and link passes.
                    target.addCallSiteId(callSiteId)
                    list.add(target)
                    added = true
                }
            }
        }
        return added
    }

    /**
     * Only payload-class execution-site methods are registered. The identity set keeps each node
     * once, and the method returns true only when the node was newly added.
     */
    private fun registerSiteEntry(tree: AsyncTree, map: MutableMap<String, MutableSet<AsyncTree>>): Boolean {
        val methodDesc = getMethodDesc(tree) ?: return false
        val classDesc = methodDesc.classDesc()
        if (classDesc?.classType() == ClassType.PAYLOAD_CLASS && methodDesc.isExecutionSite()) {
            val key = toClassKey(methodDesc)
            val trees = map.getOrPut(key) { newIdentitySet() }
            return trees.add(tree)
        }
        return false
    }

    /**
     * Removes childless nodes for which isExcluded is true. They are collected first so the tree
     * is not changed while it is being iterated.
     */
    private fun pruneLeaves(targetTree: ExecutionSiteTree) {
        val list = ArrayList<ExecutionSiteTree>()
        val iterator = targetTree.subtreeIterator
        while (iterator.hasNext()) {
            val subTree = iterator.next()
            if (subTree.childCount == 0 && isExcluded(subTree)) {
                list.add(subTree)
            }
        }
        for (subTree in list) {
            targetTree.removeChild(subTree)
        }
    }

    /**
     * At each node, moves non-resume async-line children under an ASYNC_EXECUTION child and merges
     * resume ones into the node itself, then recurses into the children.
     */
    private fun relocateExecutionSites(tree: AsyncTree, methodDesc: MethodDesc, withInvocationCounts: Boolean) {
        var split = splitByLine(tree)
        while (true) {
            if (split.sub.isEmpty() && split.main.isEmpty()) {
                break
            }
            moveSites(true, split.main, tree, methodDesc, withInvocationCounts)
            moveSites(false, split.sub, tree, methodDesc, withInvocationCounts)
            // Merging can bring async-line grandchildren up to this level, so the split is
            // repeated until no async-line children remain.
            split = splitByLine(tree)
        }
        for (child in tree.subtreeIterator) {
            relocateExecutionSites(child, methodDesc, withInvocationCounts)
        }
    }

    /**
     * Removes each site from tree. For main sites, their values, async values and optional counts
     * are summed into the ASYNC_EXECUTION child. Payloads and children are carried over in both
     * cases.
     */
    private fun moveSites(main: Boolean, list: List<AsyncTree>, tree: AsyncTree, methodDesc: MethodDesc, withInvocationCounts: Boolean) {
        if (list.isEmpty()) return
        val target: AsyncTree = if (main) {
            tree.findOrAppendChild(
                IdLineNumberPair(methodDesc.id(), ExecutionSiteType.ASYNC_EXECUTION.lineNumber()),
                CallTree.FACTORY
            ) as AsyncTree
        } else {
            tree
        }
        for (site in list) {
            tree.removeChild(site)
            if (main) {
                target.addValue(site.value)
                target.addAsyncValue(site.asyncValue())
            }
            if (withInvocationCounts && main) {
                target.addInvocationCount(site.invocationCount())
                target.addAsyncInvocationCount(site.asyncInvocationCount())
            }
            if (site.payloadCount > 0) {
                target.addPayloads(site)
            }
            val singleChild = getSingleNonNativeChild(site, methodMappingProvider.methodIdToMethodDesc)
            if (singleChild != null) {
                val entry = target.findOrAppendChild(singleChild.idLineNumberPair, CallTree.FACTORY) as AsyncTree
                // Entry marking applies only with async enabled, suspended data kept and
                // invocation counts off. Example: start site with count 3, new entry with count 5
                // whose method is not in asyncClassIds gives the entry async value 5+3=8.
                if (asyncEnabled && !skipSuspended && !withInvocationCounts) {
                    val startSite = isStartSite(site.lineNumber - 30000)
                    if (!entry.hasAsyncEntry()) {
                        entry.setAsyncEntry(true)
                        if (startSite) {
                            entry.addAsyncValue(entry.invocationCount())
                        }
                    }
                    if (startSite) {
                        val entryDesc = getMethodDesc(entry)
                        if (entryDesc != null) {
                            if (!asyncClassIds.contains(entryDesc.id())) {
                                entry.addAsyncValue(site.invocationCount())
                            }
                        } else {
                            entry.addAsyncValue(site.invocationCount())
                        }
                    }
                }
            }
            // Children are merged after the totals, so both main and sub sites keep their subtree
            // structure under the target.
            copyChildren(site, target)
        }
    }

    /**
     * Deep merge: mergeChild returns the node in target that each child went into, and that node
     * then receives the child's children.
     */
    private fun copyChildren(source: AsyncTree, target: AsyncTree) {
        val iterator = source.subtreeIterator
        while (iterator.hasNext()) {
            val child = iterator.next()
            val copy = target.mergeChild(child, false, CallTree.FACTORY) as AsyncTree
            copyChildren(child, copy)
        }
    }

    /**
     * Only async-line children are split. Resume types go to sub and every other type goes to
     * main; for example, 30008 goes to sub, while 30003 and 30050 go to main.
     */
    private fun splitByLine(tree: AsyncTree): ExecutionSiteSplit {
        val main = ArrayList<AsyncTree>()
        val sub = ArrayList<AsyncTree>()
        val iterator = tree.subtreeIterator
        while (iterator.hasNext()) {
            val child = iterator.next()
            if (isAsyncLine(child)) {
                if (isResumeSite(child.lineNumber - 30000)) {
                    sub.add(child)
                } else {
                    main.add(child)
                }
            }
        }
        return ExecutionSiteSplit(main, sub)
    }

    // Execution site nodes carry their site type as a line number offset by 30000
    internal fun isAsyncLine(tree: CallTree): Boolean {
        // Both ends are inclusive: 30100 counts, 30101 does not.
        val lineNumber = tree.lineNumber
        return 30000 <= lineNumber && 30100 >= lineNumber
    }

    /**
     * Recursively merges sourceTree into target. Async frames are collapsed so their children
     * attach to the current target. Execution-site nodes are registered and nodes with call-site
     * ids are collected on the way.
     */
    private fun collectTrees(
        list: MutableList<AsyncTree>,
        map: MutableMap<String, MutableSet<AsyncTree>>,
        target: AsyncTree,
        sourceTree: CallTree,
        withInvocationCounts: Boolean
    ) {
        // A collapsed frame re-enters with the same target; the identity set in map keeps such
        // nodes once.
        registerSiteEntry(target, map)
        val callSiteIds = target.callSiteIds()
        if (callSiteIds != null && !callSiteIds.isEmpty()) {
            list.add(target)
        }
        val iterator = sourceTree.subtreeIterator
        while (iterator.hasNext()) {
            val child = iterator.next()
            val childTarget: AsyncTree = if (isAsyncFrame(child)) {
                target
            } else {
                target.mergeChild(child, false, CallTree.FACTORY) as AsyncTree
            }
            collectTrees(list, map, childTarget, child, withInvocationCounts)
        }
    }

    /**
     * A frame counts as async in two cases: a payload execution site whose call-site id is
     * 1073741823, which also sets asyncDetected, or an invokeSuspend/doResume method of a
     * coroutine class.
     */
    private fun isAsyncFrame(tree: CallTree): Boolean {
        val methodDesc = getMethodDesc(tree) ?: return false
        val classDesc = methodDesc.classDesc()
        if (classDesc?.classType() == ClassType.PAYLOAD_CLASS) {
            val descriptor = ExecutionSiteDescriptor.fromMethodDesc(methodDesc)
            if (descriptor != null && descriptor.callSiteId() == 1073741823) {
                asyncDetected = true
                return true
            }
        }
        val declaringClass = methodDesc.classDesc()
        return (declaringClass?.isCoroutineClass() ?: false) &&
            (methodDesc.methodName == "invokeSuspend" || methodDesc.methodName == "doResume")
    }

    /**
     * Cuts the name after its second colon, or after its third when it starts with "R1:". For
     * example, "a:b:c:d" gives "a:b:" and "R1:a:b:c" gives "R1:a:b:". Names with too few colons
     * are returned whole.
     */
    private fun toClassKey(methodDesc: MethodDesc): String {
        val methodName = methodDesc.methodName
        val pattern = if (methodName.startsWith("R1:")) ".*?:.*?:.*?:" else ".*?:.*?:"
        val result = Regex(pattern).find(methodName)
        return result?.value ?: methodName
    }

    /**
     * Flags every node whose time field matches an id in asyncMethodIds as a suspend frame.
     */
    private fun markSuspended(rootTree: AsyncTree) {
        rootTree.visitSubtree(object : TreeVisitorAdapter<AsyncTree>() {
            override fun preVisit(tree: AsyncTree): Boolean {
                if (asyncMethodIds.contains(tree.time)) {
                    tree.setSuspendFrame(true)
                }
                return true
            }
        })
    }

    /**
     * True only when the tree has both a suspend-type node and a regular node. A regular node
     * needs a non-internal class and a nonzero, non-synthetic line. A node that matches the
     * suspend test is never counted as regular.
     */
    private fun hasSuspendAndPayload(rootTree: CallTree): Boolean {
        var foundSuspended = false
        var foundRegular = false
        rootTree.accept(object : TreeVisitorAdapter<CallTree>() {
            override fun preVisit(tree: CallTree): Boolean {
                val classDesc = getMethodDesc(tree)?.classDesc()
                if (classDesc != null) {
                    if (classDesc.classType() == ClassType.TRACKING_SUSPENDED ||
                        (classDesc.classType() == ClassType.PAYLOAD_CLASS && isAnySite(tree.lineNumber.toInt()))
                    ) {
                        foundSuspended = true
                    } else if (!ClassType.isInternal(classDesc.classType()) && tree.lineNumber.toInt() != 0 &&
                        !CallTree.isSyntheticLine(tree.lineNumber)
                    ) {
                        foundRegular = true
                    }
                }
                // Returns false once both flags are set, since the answer can no longer change.
                return !foundSuspended || !foundRegular
            }

            override fun postVisit(tree: CallTree) {}
        })
        return foundSuspended && foundRegular
    }

    private data class ExecutionSiteSplit(val main: List<AsyncTree>, val sub: List<AsyncTree>)

    /**
     * Result base carrying the moved-site count and both async flags; subclasses decide which tree
     * selectTree returns for the two flags.
     */
    abstract class TreeResult(
        callTree: CallTree,
        val movedSiteCount: Int,
        val asyncDetected: Boolean,
        val hasAsyncTree: Boolean
    ) : CallTreeResult(callTree) {
        abstract fun selectTree(first: Boolean, second: Boolean): ExecutionSiteTree
    }
}
