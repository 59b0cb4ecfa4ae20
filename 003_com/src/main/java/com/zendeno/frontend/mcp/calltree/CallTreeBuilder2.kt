/*
 * Flattens a call-tree subtree into a ranked, size-limited list of display nodes, and provides
 * helpers to filter the tree by name, unwrap a single-child chain, pick each node's top payloads
 * and build method names from descriptors. The thresholds are read from system properties once,
 * when the object initializes. buildTreeResult walks the tree breadth-first. Nodes with a name and
 * a nonzero value become CallTreeNode entries; all other nodes are folded into aggregate filtered
 * time, filtered count and merged payloads. Entries whose simple names collide are renamed to
 * their full signatures.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.comm.responses.MethodMappingProvider
import com.welneria.framework.listener.FilterOptions
import com.zendeno.api.platform.util.SignatureParser
import com.zendeno.core.calltree.ViewFilterApplier
import com.zendeno.core.tree.NodeMapper
import com.zendeno.core.analysis.TreeCollapser
import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.model.NodeKind
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.config.filter.FilterRule
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.heap2.ViewFilter
import com.zendeno.frontend.mcp.tools.McpDataType
import com.zendeno.frontend.mcp.calltree.CallTreeNode.Payload
import kotlin.math.abs

object CallTreeBuilder2 {
    /**
     * A missing or non-numeric property falls back to the default shown, here 3; the properties
     * below follow the same rule.
     */
    val cutoffPercentage: Int =
        System.getProperty("zendeno.cutoffPercentage", "").toIntOrNull() ?: 3

    val diffCutoffPercentage: Double =
        System.getProperty("zendeno.diffCutoffPercentage", "").toDoubleOrNull() ?: 0.5

    val hotspotCutoffPercentage: Double =
        System.getProperty("zendeno.hotspotCutoffPercentage", "").toDoubleOrNull() ?: 1.0

    val hotPathPercentage: Int =
        System.getProperty("zendeno.hotPathPercentage", "").toIntOrNull() ?: 20

    val depthBelowHotPath: Int =
        System.getProperty("zendeno.depthBelowHotPath", "").toIntOrNull() ?: 2

    val minimumPayloadCount: Int =
        System.getProperty("zendeno.minimumPayloadCount", "").toIntOrNull() ?: 5

    /**
     * buildTreeResult trims the sorted nodes to this cap before applying maxNodes, so a maxNodes
     * larger than this value has no effect.
     */
    val maximumNodeCount: Int =
        System.getProperty("zendeno.maximumNodeCount", "").toIntOrNull() ?: 50

    // Output key names
    const val expansionIdKey = "expansionId"
    const val childrenKey = "children"
    const val childrenBelowCutoffKey = "childrenBelowCutoff"
    const val expandableChildrenKey = "expandableChildren"
    const val payloadsKey = "payloads"
    const val payloadsBelowCutoffKey = "payloadsBelowCutoff"
    const val treesStitchedKey = "treesStitchedInFromRecursions"
    const val treesMergedKey = "treesMergedFromRecursions"
    const val unrecordedOrFilteredCallsLabel = "unrecorded or filtered calls"

    /**
     * belowCutOff counts display nodes left out. filteredTime and filteredCount aggregate nodes
     * that had no name or a zero value. filteredCount is null unless counts were requested and the
     * data type has the special view.
     */
    data class TreeNodeResult(
        val nodes: List<CallTreeNode>,
        val belowCutOff: Int,
        val filteredTime: Long,
        val filteredCount: Long?,
        val filteredPayloads: List<Payload>,
        val filteredPayloadsBelowCutoff: Int,
    )

    fun buildTreeResult(
        dataType: McpDataType,
        tree: CallTreeNode2,
        profile: MethodMappingProvider,
        timeCutoffMicros: Long,
        payloadCutoffMicros: Long,
        maxNodes: Int,
        includeCounts: Boolean,
        collapseUninstrumented: Boolean,
    ): TreeNodeResult {
        /**
         * Only the root's type is checked, and when it is a DiffNode, counts are reported even
         * when they are zero.
         */
        val isDiff = tree is DiffNode
        var filteredSelfTime = 0L
        var filteredSelfCount = 0L
        val filteredPayloads = LinkedHashMap<String, Payload>()
        var belowCutOffPayloads = 0

        // BFS: flatten the subtree to a list of display nodes.
        // With collapseUninstrumented, the children of non-qualifying nodes are visited as well.
        val allNodes = mutableListOf<CallTreeNode>()
        val queue = ArrayDeque<CallTreeNode2>()
        /**
         * The root itself is never emitted; only its descendants are.
         */
        queue.addAll(tree.childIterator().asSequence())
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            val (filteredPayloadList, payloadBelowCutoff) = getTopPayloads(node, payloadCutoffMicros)
            // The descriptor is looked up by node.time. A null name means the method is neither
            // instrumented nor payload-like.
            val defaultName = getSimpleMethodName(profile.methodIdToMethodDesc[node.time])
            // A named node with a zero value is still folded into the filtered totals.
            if (defaultName != null && node.value != 0L) {
                val csc = if (includeCounts && (isDiff || node.count != 0)) {
                    node.count.toLong()
                } else {
                    null
                }
                allNodes.add(
                    CallTreeNode(
                        defaultName,
                        node.value,
                        csc,
                        getNodeTimeValue(node),
                        0L,
                        getSecondCount(node),
                        getFirstCount(node).let { if (it > 1) it else 0 },
                        getNodeDepthValue(node),
                        emptyList(),
                        0,
                        payloadBelowCutoff + getChildCountValue(node),
                        filteredPayloadList,
                        node,
                    ),
                )
            } else {
                if (collapseUninstrumented) {
                    // Count only this node's own share and descend into its children
                    filteredSelfTime += node.sumValues()
                    filteredSelfCount += node.sumCounts()
                    // Pushing the children lets named descendants of an unnamed node still appear
                    // as display nodes.
                    queue.addAll(node.childIterator().asSequence())
                } else {
                    // Without collapsing, the node's children are never queued, so nothing beneath
                    // it is shown.
                    filteredSelfTime += node.value
                    filteredSelfCount += node.count
                }
                for (entry in filteredPayloadList) {
                    // Payloads from all filtered nodes are merged by name into one entry each.
                    val existing = filteredPayloads.getOrPut(entry.name) { Payload(entry.name, 0L, 0L, 0L) }
                    existing.add(entry)
                }
                belowCutOffPayloads += payloadBelowCutoff
            }
        }

        // Keep only nodes within limit
        val topNodes = allNodes
            .sortedByDescending { it.totalMicros }
            .take(maximumNodeCount)
        /**
         * abs lets negative diff values qualify. Example: with maxNodes 10, if 12 of the top nodes
         * reach the cutoff, all 12 are kept, which exceeds maxNodes. If only 4 reach it, the first
         * 10 are kept and 6 of them are below the cutoff.
         */
        val keptCount = topNodes.count { abs(it.totalMicros) >= timeCutoffMicros }
        // If qualifying count exceeds limit, filter by cutoff; otherwise take top-N (may be below cutoff).
        val filtered = if (keptCount > maxNodes) {
            topNodes.filter { abs(it.totalMicros) >= timeCutoffMicros }
        } else {
            topNodes.take(maxNodes)
        }
        // Handle duplicate node names
        // Check for duplicate simplified names
        val duplicateNames = filtered.groupingBy { it.name }.eachCount()
            .filter { it.value > 1 }
            .keys
        for (node in filtered) {
            // Every kept node was built with its source tree node, so method is set here.
            val nodePackage = node.method!!
            if (duplicateNames.contains(node.name)) {
                // Only instrumented methods have a full signature; duplicated payload-like names
                // stay as they are.
                val fullName = getFullMethodSignature(profile.methodIdToMethodDesc[nodePackage.time])
                if (fullName != null) {
                    node.name = fullName
                }
            }
        }
        /**
         * This includes nodes cut by the maximumNodeCount cap, not only those under the time
         * cutoff.
         */
        val belowCutOffCount = allNodes.size - filtered.size

        val selfCount = if (includeCounts && dataType.hasSpecialView) filteredSelfCount else null
        val finalPayloadResult = filteredPayloads.values
            .sortedByDescending { it.micros }

        return TreeNodeResult(filtered, belowCutOffCount, filteredSelfTime, selfCount, finalPayloadResult, belowCutOffPayloads)
    }

    /**
     * Applies the data type's name filter to the tree; a blank filter leaves the tree unchanged.
     */
    fun applyNameFilter(root: CallTreeNode2, dataType: McpDataType, query: MethodMappingProvider, includeCounts: Boolean, threadDumps: Iterable<FilterRule>): CallTreeNode2 {
        val filter = dataType.filter
        if (filter.isBlank()) return root

        // Without * or ?, the filter is a case-insensitive prefix match; otherwise it is a
        // wildcard match.
        val usePrefix = !filter.contains("*") && !filter.contains("?")
        val matchOptions = FilterOptions().setCaseSensitive(false).setExclude(false).setMatchMode(
            if (usePrefix) FilterOptions.MatchMode.STARTS_WITH else FilterOptions.MatchMode.WILDCARD
        )
        val so = ViewFilter(filter, matchOptions)
        return ViewFilterApplier.filterTree(
            root, query, includeCounts, query.classCategory, threadDumps,
            ViewFilter.EMPTY, so, NodeMapper.IDENTITY, false, false
        )
    }

    fun unwrapSingleChild(root: CallTreeNode2): CallTreeNode2 {
        // The collapsed tree is used only if at least one node was collapsed and the result is
        // complete; otherwise the original root is returned.
        val r = TreeCollapser().collapse(root, 0L, 0.toShort(), true, false)
        return if (r.collapsedCount > 0 && !r.isIncomplete) {
            r.result!!
        } else root
    }

    /**
     * Sorts the node's payloads by time. Payloads at or above payloadCutoffMicros are kept,
     * as are the first minimumPayloadCount ones; the rest are only counted as below cutoff.
     */
    fun getTopPayloads(node: CallTreeNode2, payloadCutoffMicros: Long): Pair<List<Payload>, Int> {
        val payloads = node.entries
            ?.sortedByDescending { p -> p.getTime(CallTreeScope.ALL.code) }
        // A node with null or empty entries yields no payloads and a below-cutoff count of 0.
        if (payloads.isNullOrEmpty()) return emptyList<Payload>() to 0
        val result = mutableListOf<Payload>()
        var belowCutOff = 0
        for (payloadEntry in payloads) {
            val absPayloadValue = payloadEntry.getTime(CallTreeScope.ALL.code)
            // Take a payload only if it reaches the time threshold or if fewer than minimumPayloadCount have been taken.
            if (abs(absPayloadValue) >= payloadCutoffMicros || result.size < minimumPayloadCount) {
                result.add(
                    Payload(
                        payloadEntry.description,
                        absPayloadValue,
                        payloadEntry.getCount(CallTreeScope.ALL.code).toLong(),
                        if (payloadEntry is DiffPayload) payloadEntry.baseTime else absPayloadValue,
                    ),
                )
            } else {
                belowCutOff++
            }
        }
        return result to belowCutOff
    }

    fun isTrackedMethod(nodeMeta: MethodDescriptor2?): Boolean {
        // True for recordable methods and for payload-like nodes, which getSimpleMethodName also
        // names.
        return (isInstrumentedMethod(nodeMeta) || NodeKind.isPayloadLike(nodeMeta?.classRef?.traceMode))
    }

    fun isInstrumentedMethod(nodeMeta: MethodDescriptor2?): Boolean {
        return NodeKind.isRecordable(nodeMeta?.classRef?.traceMode)
    }

    fun getFullMethodSignature(nodeMeta: MethodDescriptor2?): String? {
        return if (isInstrumentedMethod(nodeMeta)) {
            // Builds Class.method followed by the verbose argument list parsed from the method
            // signature.
            nodeMeta?.classRef?.name + "." + nodeMeta?.methodName + SignatureParser.getVerboseArguments(nodeMeta?.methodSignature)
        } else {
            null
        }
    }

    fun getSimpleMethodName(nodeMeta: MethodDescriptor2?): String? {
        return if (isInstrumentedMethod(nodeMeta)) {
            nodeMeta?.classRef?.name + "." + nodeMeta?.methodName
        } else if (NodeKind.isPayloadLike(nodeMeta?.classRef?.traceMode)) {
            // Payload-like nodes are named by their method name alone, without a class prefix.
            nodeMeta?.methodName
        } else {
            null
        }
    }
}
