/*
 * Builds a profiler call tree for one data type, caches it on the context and renders a pruned
 * view of it as JSON for the MCP tools. buildTreeData unwraps the stats tree, diffs it against a
 * baseline when one is given, and lets buildCallTree expand it breadth-first into CallTreeNode
 * objects; fetchOrCompute stores the result. renderCallTree and renderExpandedTree both reuse that
 * snapshot. They prune it with buildChildren by depth and hot-path share, then hand the kept nodes
 * to writeJson. Pruned nodes carry an id from source.getMetricValue, and renderExpandedTree finds
 * a cached node again by the internal id inside a SessionStableIdContent.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.calltree.CallTreeBuilder2.buildTreeResult
import com.zendeno.frontend.mcp.calltree.CallTreeBuilder2.cutoffPercentage
import com.zendeno.frontend.mcp.calltree.CallTreeBuilder2.depthBelowHotPath
import com.zendeno.frontend.mcp.calltree.CallTreeBuilder2.getTopPayloads
import com.zendeno.frontend.mcp.calltree.CallTreeBuilder2.hotPathPercentage
import com.zendeno.frontend.mcp.calltree.CallTreeBuilder2.unwrapSingleChild
import com.zendeno.frontend.mcp.tools.MissingArgumentException
import com.zendeno.frontend.mcp.tools.McpDataType
import com.zendeno.frontend.mcp.tools.ProfileDataSource
import com.zendeno.frontend.mcp.tools.ProfilerContext
import com.zendeno.frontend.mcp.tools.SessionStableIdContent
import com.zendeno.frontend.mcp.tools.Subsystem
import com.zendeno.frontend.mcp.tools.baselineTotalFieldName
import com.zendeno.frontend.mcp.tools.totalFieldName
import com.zendeno.frontend.mcp.tools.writeBooleanIfPresent
import com.zendeno.frontend.mcp.tools.writePercent
import com.zendeno.frontend.mcp.tools.writeStringIfPresent
import java.io.StringWriter
import kotlin.math.abs

/**
 * Shared call tree builder that turns the stats trees into the MCP call tree
 * and renders it as JSON.
 * Descent stops once `depthBelowHotPath` levels below the hot path are reached;
 * a node is below the hot path if its share of the selection is less than
 * `hotPathPercentage`.
 */
object CallTreeBuilder {

    /**
     * Read once when the object is initialised. When the system property is unset or not an
     * integer, toIntOrNull yields null and the share falls back to 1 percent.
     */
    private val payloadCutoffPercentage: Int =
        System.getProperty("zendeno.payloadCutoffPercentage", "").toIntOrNull() ?: 1

    /**
     * Build the children of [node], recursing up to maxDepth and until `depthBelowHotPath`
     * levels below the hot path are reached, and returning TWO values: the children to
     * include now, and the number of children that were not visited (because we hit
     * maxDepth or left hot path).
     */
    fun buildChildren(
        dataType: McpDataType,
        node: CallTreeNode,
        parentValueInSelection: Long,
        depth: Int,
        hotDepth: Int,
        source: ProfileDataSource,
        relativeToBaseline: Boolean
    ): Pair<List<CallTreeNode>, Int> {
        // Pruning returns no children, and the second value reports how many children were
        // skipped. Callers turn that count into expandableChildren and use it to decide whether
        // the node gets an expansion id.
        if (depth == ProfilerMcpServer.maxDepth || hotDepth >= depthBelowHotPath) {
            return emptyList<CallTreeNode>() to node.children.size
        }
        // The share is always measured against the selection value passed in by the top-level
        // caller, because it is handed down unchanged. Integer division truncates it. For example,
        // a node worth 49 out of a selection of 1000 gives 4900 / 1000 = 4 percent. A zero
        // selection counts as 0 percent, which avoids dividing by zero.
        val percent = if (parentValueInSelection == 0L) 0L
            else selectValue(node, relativeToBaseline) * 100L / parentValueInSelection
        // The node at depth 0 never counts as off the hot path. Below it, a share under
        // hotPathPercentage adds one level toward depthBelowHotPath. For example, if
        // hotPathPercentage were 5, the 4 percent node above would raise hotDepth from 0 to 1 for
        // its children.
        val nextHot = if (depth > 0 && parentValueInSelection != 0L && percent < hotPathPercentage) hotDepth + 1 else hotDepth
        val out = ArrayList<CallTreeNode>(node.children.size)
        for (child in node.children) {
            // The children are built first so that their overflow count is known before the copy
            // of this child is made.
            val (grandkids, overflow) = buildChildren(
                dataType, child, parentValueInSelection, depth + 1, nextHot, source, relativeToBaseline
            )
            // Only a child with skipped children gets a non-zero id, translated from its internal
            // expansionId through the data source. Any other child gets 0, which hasExpandable
            // treats as having nothing to expand. This includes the synthetic "unrecorded or
            // filtered calls" node, since it has no children.
            val expansionId: Long = if (overflow > 0) source.getMetricValue(dataType, child.expansionId.toInt()) else 0L
            out.add(
                CallTreeNode(
                    name = child.name,
                    totalMicros = child.totalMicros,
                    callId = child.callId,
                    selfMicros = child.selfMicros,
                    expansionId = expansionId,
                    stitchedFromRecursions = child.stitchedFromRecursions,
                    mergedFromRecursions = child.mergedFromRecursions,
                    belowCutoff = child.belowCutoff,
                    children = grandkids,
                    expandableChildren = overflow,
                    payloadsBelowCutoff = child.payloadsBelowCutoff,
                    payloads = child.payloads,
                    method = null,
                    extraMicros = child.extraMicros
                )
            )
        }
        // Every child was visited at this level, so nothing is reported as skipped.
        return out to 0
    }

    /**
     * Build a [CallTreeData] snapshot for this data type — diffed against the
     * baseline when one is set, otherwise just the stats of [context]. Both
     * [renderCallTree] (root view) and [renderExpandedTree] (per-expandedId
     * drill-down) read from this snapshot via [ProfilerContext.fetchOrCompute],
     * so it is computed once per context and shared across both endpoints.
     */
    private fun buildTreeData(
        dataType: McpDataType,
        context: ProfilerContext,
        baseline: ProfilerContext?
    ): CallTreeData {
        // The lambda runs only when the context has no snapshot for this data type yet. getStats
        // must return non-null for the data type and, when a baseline is given, for the baseline
        // too; otherwise the !! throws NullPointerException.
        return context.fetchOrCompute(dataType) {
            val unwrapped = unwrapSingleChild(context.getStats(dataType)!!)
            val totalMicros = unwrapped.computeTotalMicros()
            if (baseline != null) {
                val unwrappedBaseline = unwrapSingleChild(baseline.getStats(dataType)!!)
                val diffRoot = TreeDiffer.buildDiff(unwrapped, unwrappedBaseline)
                // With a baseline, callId and relative values are used when the subsystem has no
                // probe or when both contexts are active. Without a baseline, only the current
                // context needs to be active.
                val relativeToBaseline = dataType.subsystem.probe == null ||
                    (context.isActive && baseline.isActive)
                CallTreeData(
                    tree = buildCallTree(dataType, diffRoot, context, relativeToBaseline),
                    totalMicros = totalMicros,
                    baselineTotalMicros = unwrappedBaseline.computeTotalMicros()
                )
            } else {
                val relativeToBaseline = dataType.subsystem.probe == null || context.isActive
                CallTreeData(
                    tree = buildCallTree(dataType, unwrapped, context, relativeToBaseline),
                    totalMicros = totalMicros,
                    baselineTotalMicros = null
                )
            }
        }
    }

    /**
     * Adds the getTime(4) of each entry to the node's own value; a null entries list adds 0.
     */
    private fun CallTreeNode2.computeTotalMicros(): Long {
        return value + (entries?.sumOf { it.getTime(4) } ?: 0L)
    }

    /**
     * Convert the raw stats tree into the MCP-friendly tree. Applies `cutoffPercentage`
     * and [payloadCutoffPercentage] (default 1) to all children; diff trees get no cutoff.
     */
    fun buildCallTree(
        dataType: McpDataType,
        diffRoot: CallTreeNode2,
        context: ProfilerContext,
        relativeToBaseline: Boolean
    ): CallTreeNode {
        // For a diff tree both cutoffs are 0, so nothing is dropped. Otherwise each cutoff is a
        // truncated percentage of the root value. For example, a root value of 250000 with
        // payloadCutoffPercentage 1 gives 2500.
        val rootIsDiff = diffRoot is DiffNode
        val cutoff = if (rootIsDiff) 0L else ((diffRoot.value * cutoffPercentage) / 100)
        val payloadCutoff = if (rootIsDiff) 0L else ((diffRoot.value * payloadCutoffPercentage) / 100)
        val rootPayloads = getTopPayloads(diffRoot, payloadCutoff)

        // The root starts with no children and keeps its source node in method. The loop below
        // uses that source node to expand the root and then clears it.
        val root = CallTreeNode(
            name = "",
            totalMicros = diffRoot.value,
            callId = if (relativeToBaseline) diffRoot.count.toLong() else null,
            selfMicros = getNodeTimeValue(diffRoot),
            expansionId = 0L,
            stitchedFromRecursions = 0,
            mergedFromRecursions = 0,
            belowCutoff = getNodeDepthValue(diffRoot),
            children = emptyList(),
            expandableChildren = 0,
            payloads = rootPayloads.first,
            payloadsBelowCutoff = rootPayloads.second + getChildCountValue(diffRoot),
            method = diffRoot
        )

        // Ids are handed out as -2, -3, -4 and so on, in breadth-first order, so the root always
        // gets -2. None of them can clash with unsetId (-1) or with the 0 that means "not
        // expandable".
        var lastExpansionId = -2L
        val value = ArrayDeque(listOf(root))

        while (value.isNotEmpty()) {
            val work = value.removeFirst()
            val method = work.method!!
            // buildTreeResult receives 3 for the root and 0 for every other node. The returned
            // nodes must carry their source node in method, because each one is queued and
            // dereferenced with !! when its turn comes.
            val result = buildTreeResult(
                dataType, method, context.data as MethodMappingProvider, cutoff, payloadCutoff,
                if (work == root) 3 else 0, relativeToBaseline, true
            )
            work.mergePayloads(result.filteredPayloads)
            if (result.filteredPayloadsBelowCutoff > 0) {
                work.payloadsBelowCutoff += result.filteredPayloadsBelowCutoff
            }
            work.expansionId = lastExpansionId--
            work.method = null
            work.children = result.nodes
            // Adds to the below-cutoff count that the node already holds rather than replacing it.
            work.belowCutoff += result.belowCutOff
            value.addAll(result.nodes)
        }

        // Reads as "payloads exist, or (payloads fell below the cutoff and the tree is not a
        // diff)". A diff root therefore gets the extra node only when it has payloads.
        if (root.payloads.isNotEmpty() || root.payloadsBelowCutoff > 0 && !rootIsDiff) {
            val node = if (rootIsDiff) {
                // In a diff tree the totals of the extra node are summed from the root's payloads
                // rather than derived from the children.
                CallTreeNode(
                    name = "unrecorded or filtered calls",
                    totalMicros = root.payloads.sumOf { it.micros },
                    callId = root.payloads.sumOf { it.count },
                    selfMicros = root.payloads.sumOf { it.absoluteMicros },
                    expansionId = unsetId,
                    stitchedFromRecursions = 0,
                    mergedFromRecursions = 0,
                    belowCutoff = 0,
                    children = emptyList(),
                    expandableChildren = 0,
                    payloads = root.payloads,
                    payloadsBelowCutoff = root.payloadsBelowCutoff,
                    method = null
                )
            } else {
                // Time the root's children do not account for. For example, a root of 1000 with
                // children of 600 and 300 leaves 100. The count is reported only when it is
                // positive and relative values are in use.
                val untrackedTime = root.totalMicros - root.children.sumOf { it.totalMicros }
                val untrackedCount = (root.callId ?: 0L) - root.children.sumOf { it.callId ?: 0L }
                CallTreeNode(
                    name = "unrecorded or filtered calls",
                    totalMicros = untrackedTime,
                    callId = if (relativeToBaseline && untrackedCount > 0L) untrackedCount else null,
                    selfMicros = 0L,
                    expansionId = unsetId,
                    stitchedFromRecursions = 0,
                    mergedFromRecursions = 0,
                    belowCutoff = 0,
                    children = emptyList(),
                    expandableChildren = 0,
                    payloads = root.payloads,
                    payloadsBelowCutoff = root.payloadsBelowCutoff,
                    method = null
                )
            }
            // Appended after the breadth-first pass, so this node never receives a negative
            // expansion id and keeps unsetId.
            root.children = root.children + node
        }

        if (rootIsDiff) {
            root.normalizeTotal()
        }

        return root
    }

    /**
     * Works bottom-up: each node's extraMicros becomes the largest of its own absolute total and
     * its children's extraMicros. For example, a node of -50 with children whose extraMicros are
     * 30 and 80 ends with 80. Diff trees rely on this because relative selection reads
     * extraMicros.
     */
    private fun CallTreeNode.normalizeTotal() {
        extraMicros = maxOf(abs(totalMicros), children.maxOfOrNull { child ->
            child.normalizeTotal()
            child.extraMicros
        } ?: 0L)
    }

    fun renderCallTree(
        dataType: McpDataType,
        context: ProfilerContext,
        baseline: ProfilerContext?,
        warning: String?
    ): String {
        val treeData = buildTreeData(dataType, context, baseline)
        val relativeToBaseline = baseline != null
        // This relative flag depends only on whether a baseline was passed, unlike the flag
        // computed inside buildTreeData. The overflow count for the top level is discarded.
        val selection = selectValue(treeData.tree, relativeToBaseline)
        val (nodes, _) = buildChildren(dataType, treeData.tree, selection, 0, 0, context as ProfileDataSource, relativeToBaseline)
        // The "first" flag holds only for the default subsystem on a ready context. It picks the
        // total field name and is handed to each node's writer.
        val out = writeJson(dataType, dataType.isDefaultSubsystem && context.isReady, treeData.totalMicros, treeData.baselineTotalMicros, nodes, expandedId = null, warning = warning)
        return out
    }

    /**
     * Re-render the subtree of the node that [stableId] refers to, using the
     * cached snapshot (diff or selection). [expandedId] is written to the output.
     */
    fun renderExpandedTree(
        expandedId: Long,
        stableId: SessionStableIdContent,
        context: ProfilerContext,
        baseline: ProfilerContext?
    ): String {
        val dataType = stableId.dataType
        val treeData = buildTreeData(dataType, context, baseline)
        // A node that cannot be found is reported to the caller as a MissingArgumentException
        // instead of yielding an empty tree.
        val node = treeData.tree.findByExpansionId(stableId.internalId.toLong())
            ?: throw MissingArgumentException("requested call tree for if $expandedId not found")
        val relativeToBaseline = baseline != null
        // The selection is recomputed from the found node, so hot-path shares in the drill-down
        // are relative to that subtree rather than to the whole tree.
        val selection = selectValue(node, relativeToBaseline)
        val (nodes, _) = buildChildren(dataType, node, selection, 0, 0, context as ProfileDataSource, relativeToBaseline)
        val out = writeJson(dataType, dataType.isDefaultSubsystem && context.isReady, treeData.totalMicros, treeData.baselineTotalMicros, nodes, expandedId = expandedId, warning = null)
        return out
    }

    /**
     * In relative mode, extraMicros is used, which normalizeTotal fills for diff trees; otherwise
     * the node's total is used.
     */
    private fun selectValue(node: CallTreeNode, relativeToBaseline: Boolean): Long = if (relativeToBaseline) node.extraMicros else node.totalMicros

    private fun writeJson(
        dataType: McpDataType,
        isFirst: Boolean,
        totalMicros: Long,
        baselineTotalMicros: Long?,
        nodes: List<CallTreeNode>,
        expandedId: Long?,
        warning: String?
    ): String {
        val hasBaseline = baselineTotalMicros != null
        val out = StringWriter()
        ProfilerMcpServer.jsonMapper.createGenerator(out).use { jgen ->
                jgen.writeStartObject()
                jgen.writeStringIfPresent("warning", warning)
                jgen.writeStringProperty(subsystemKey, dataType.subsystem.name)
                jgen.writeBooleanIfPresent(wallTimeKey, dataType.wallTime)
                // A drill-down writes only its expandedId here. The overall totals are written
                // only for the root view, either as a baseline total with its change or as a plain
                // total.
                if (expandedId != null) {
                    jgen.writeNumberProperty(expandedIdKey, expandedId)
                } else if (baselineTotalMicros != null) {
                    jgen.writeNumberProperty(baselineTotalFieldName(isFirst), baselineTotalMicros)
                    // The percent change is skipped when the baseline total is 0, since a relative
                    // change then has no denominator.
                    if (baselineTotalMicros != 0L) {
                        jgen.writePercent(totalMicros - baselineTotalMicros, baselineTotalMicros, totalPercentChangeKey)
                    }
                } else {
                    jgen.writeNumberProperty(totalFieldName(isFirst), totalMicros)
                }
                jgen.writeArrayPropertyStart(callTreeKey)
                for (node in nodes) {
                    node.writeJson(jgen, hasBaseline, false, totalMicros, isFirst)
                }
                jgen.writeEndArray()
            // Written after the call tree array and before the object is closed. It is omitted
            // when no node can be expanded.
            jgen.writeStringIfPresent("suggestedNextTools", suggestNextTool(nodes))
            jgen.writeEndObject()
        }
        return out.toString()
    }

    /**
     * Suggests expand_performance_hotspot when any node of the rendered tree,
     * at any depth, has an expansion id.
     */
    private fun suggestNextTool(nodes: List<CallTreeNode>): String? {
        return if (hasExpandable(nodes)) "expand_performance_hotspot" else null
    }

    private fun hasExpandable(nodes: List<CallTreeNode>): Boolean {
        // Searches the whole rendered subtree. A node counts as expandable when its expansion id
        // is non-zero, as set by buildChildren.
        return nodes.any { it.expansionId != 0L } || nodes.any { hasExpandable(it.children) }
    }

    /**
     * JSON property names for the rendered output.
     */
    const val subsystemKey = "subsystem"
    const val wallTimeKey = "wallTime"
    const val totalPercentChangeKey = "totalPercentChange"
    const val callTreeKey = "callTree"
    const val expandedIdKey = "expandedId"

    /**
     * Marks the synthetic "unrecorded or filtered calls" node, which the breadth-first pass never
     * expands.
     */
    private const val unsetId: Long = -1L

    /**
     * The cached snapshot. baselineTotalMicros is null exactly when no baseline was given, which
     * writeJson uses to choose between the baseline and plain total fields.
     */
    private data class CallTreeData(
        val tree: CallTreeNode,
        val totalMicros: Long,
        val baselineTotalMicros: Long?
    )
}
