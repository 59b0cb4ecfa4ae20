/*
 * Builds the JSON answers for the hotspot list and for expanding one hotspot into its callers and
 * outgoing boundary nodes. Both renderHotspots and buildCallersJson get their data from
 * analyzeHotspots, so an expansion request reads the same nodes and expansion ids that the hotspot
 * list produced. Each session's tree is built, pruned of unresolved methods and normalized; for a
 * comparison, TreeDiffer merges the current and baseline trees into one diff tree. Every cutoff is
 * a percentage from CallTreeBuilder2 applied to a total, and nodes that are dropped are reported
 * as counts below the cutoff.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.analysis.MethodTreeBuilder
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.async.CallTreeHotspotBuilder
import com.zendeno.core.calltree.request.UnprofiledHandling
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.McpDataType
import com.zendeno.frontend.mcp.tools.MissingArgumentException
import com.zendeno.frontend.mcp.tools.ProfilerContext
import com.zendeno.frontend.mcp.tools.SessionStableIdContent
import com.zendeno.frontend.mcp.tools.writeChangeFields
import com.zendeno.frontend.mcp.tools.writeNonZeroInt
import com.zendeno.frontend.mcp.tools.writeNonZeroLong
import com.zendeno.frontend.mcp.tools.writeBooleanIfPresent
import java.io.StringWriter
import kotlin.math.abs

object HotspotReport {

    /**
     * Renders the hotspot analysis of a session (or a comparison) as a JSON response.
     */
    fun renderHotspots(
        mcpDataType: McpDataType,
        context: ProfilerContext,
        baseline: ProfilerContext?,
        suggestion: String?,
    ): String {
        // Going through analyzeHotspots lets later calls for the same data type reuse the computed
        // nodes instead of rebuilding the trees.
        val data = analyzeHotspots(mcpDataType, context, baseline)
        return HotspotResponses.toJson(
            mcpDataType, context.isReady, data.totalMicros, data.baselineTotalMicros,
            data.hotspotBelowCutoff, data.treeNodes, suggestion
        )
    }

    /**
     * Computes (or fetches cached) hotspot data.
     */
    @Suppress("LongParameterList")
    private fun analyzeHotspots(
        mcpDataType: McpDataType,
        context: ProfilerContext,
        baseline: ProfilerContext?,
    ): HotspotData {
        // fetchOrCompute receives only the data type, so the baseline plays no part in picking a
        // stored result; it is read only when the lambda runs.
        return context.fetchOrCompute(mcpDataType) {
            analyzeTrees(baseline, context, mcpDataType)
        }
    }

    /**
     * includeCount is kept here so the callers response makes the same count decision as the
     * hotspot list, and callTree is the tree that buildCallersJson later searches for outgoing
     * nodes.
     */
    private data class HotspotData(
        val treeNodes: List<CallTreeNode>,
        val totalMicros: Long,
        val baselineTotalMicros: Long?,
        val hotspotBelowCutoff: Int,
        val includeCount: Boolean,
        val callTree: CallTreeNode2,
        val baselineTree: CallTreeNode2?,
    )

    @Suppress("LongParameterList", "ReturnCount")
    private fun analyzeTrees(
        baseline: ProfilerContext?,
        context: ProfilerContext,
        mcpDataType: McpDataType,
    ): HotspotData {
        /**
         * The `!!` requires that stats exist for this data type; a null here throws before any
         * tree is built.
         */
        val mcDo = context.getStats(mcpDataType)!!
        /**
         * prepareTree runs on each session's tree before any diff, so the current and baseline
         * trees are pruned and normalized the same way.
         */
        val tree = CallTreeHotspotBuilder(context.data, context.config, false)
                .buildWithHotspots(mcDo, UnprofiledHandling.ADD_TO_CALLING_CLASS, false, false, null)
                .also { prepareTree(it, context) }
        /**
         * In a comparison, callTree is the diff of the current tree against the baseline tree;
         * otherwise it is the current tree itself.
         */
        val (callTree, baselineTree) = if (baseline != null) {
            val baseMcDo = baseline.getStats(mcpDataType)!!
            val baseTree = CallTreeHotspotBuilder(baseline.data, context.config, false)
                    .buildWithHotspots(baseMcDo, UnprofiledHandling.ADD_TO_CALLING_CLASS, false, false, null)
                    .also { prepareTree(it, baseline) }
            TreeDiffer.buildDiff(tree, baseTree) to baseMcDo
        } else {
            tree to null
        }

        // For single session: use sumMatchingValue as total (sum of filtered children).
        // For comparison: use 0 so the threshold is 0 and diff results aren't filtered.
        val totalMicros = if (baseline != null) 0L else sumMatchingValue(callTree, context.data as MethodMappingProvider)

        /**
         * With a total of 2,000,000 and a percentage of 5, the cutoff is 100,000. In a comparison
         * the total is 0, so the cutoff is 0.
         */
        val cutOffMicros = (totalMicros * CallTreeBuilder2.hotspotCutoffPercentage / 100).toLong()

        /**
         * Call counts are included only when the current session is active and, in a comparison,
         * the baseline is active as well.
         */
        val includeCount = context.isActive && (baseline == null || baseline.isActive)

        val treeResult = CallTreeBuilder2.buildTreeResult(
            mcpDataType, callTree, context.data as MethodMappingProvider,
            cutOffMicros, 0, 3, includeCount, false
        )

        /**
         * The node at position index gets the session's stable id for index + 1, the id that
         * expand_performance_hotspot takes.
         */
        treeResult.nodes.forEachIndexed { index, node ->
            node.expansionId = context.getMetricValue(mcpDataType, index + 1)
        }

        /**
         * The reported total is the stats value mcDo.value; sumMatchingValue only feeds the
         * cutoff.
         */
        return HotspotData(
            treeResult.nodes, mcDo.value,
            baselineTree?.value, treeResult.belowCutOff, includeCount, mcDo, baselineTree,
        )
    }

    /**
     * Removes the nodes whose method has no simple name and normalizes each
     * top-level child of the tree.
     */
    private fun prepareTree(tree: CallTreeNode2, context: ProfilerContext) {
        // Pruning comes first, so the root value set on the next line is the sum of what remains.
        removeMatching(tree) { isUnresolved(context, it) }
        tree.setValue(tree.sumValues())
        tree.childIterator().forEach { HotspotResponses.normalizeTree(it) }
    }

    private fun isUnresolved(context: ProfilerContext, tree: CallTreeNode2): Boolean {
        // The node's time field is used as the method id key; a method with no descriptor or no
        // simple name counts as unresolved.
        return CallTreeBuilder2.getSimpleMethodName(context.data.methodIdToMethodDesc[tree.time]) == null
    }

    private fun hasTrackedValue(profile: MethodMappingProvider, tree: CallTreeNode2): Boolean {
        // A child counts only if its value is positive and its method is tracked.
        return tree.value > 0 && CallTreeBuilder2.isTrackedMethod(profile.methodIdToMethodDesc[tree.time])
    }

    /**
     * Only direct children are summed; deeper nodes are not visited here.
     */
    private fun sumMatchingValue(tree: CallTreeNode2, profile: MethodMappingProvider): Long {
        return tree.childIterator().asSequence()
                .filter { hasTrackedValue(profile, it) }
                .sumOf { it.value }
    }

    /**
     * Collects the outgoing boundary nodes of a method from a call tree, sorted by
     * total time and, unless unfiltered, cut off by size and count.
     */
    private class HotspotFinder(probe: MethodMappingProvider, config: FilterProvider)
        : CallTreeHotspotBuilder(probe, config, false) {

        /**
         * Returns the kept nodes and the number left out. A null method, an empty expansion, or a
         * root without exactly one child yields no nodes.
         */
        @Suppress("LongParameterList")
        fun findHotspots(
            tree: CallTreeNode2,
            method: MethodDescriptor2?,
            totalMicros: Long,
            includeCount: Boolean,
            unfiltered: Boolean,
        ): Pair<List<CallTreeNode>, Int> {
            val nodes = mutableListOf<CallTreeNode>()
            if (method != null) {
                // The expansion is rooted at the given method id. The children of its single top
                // child are the outgoing calls that are measured below.
                val expansion = MethodTreeBuilder().build(tree, method.methodId, false, false)
                if (!expansion.isEmpty() && expansion.root.childCount == 1) {
                    expansion.root.getChildAt(0).children()
                        .forEach { child ->
                            if (!child.isTransparent) {
                                val methodRef = methodMappingProvider.methodIdToMethodDesc[child.methodId]
                                val methodName = CallTreeBuilder2.getFullMethodSignature(methodRef)
                                if (methodName != null) {
                                    // A child's own share is its value minus sumValue of its
                                    // subtree; a child with no positive remainder is skipped.
                                    val nodeMicros = child.value -
                                        sumValue(child, false)
                                    if (nodeMicros > 0) {
                                        nodes.add(
                                            CallTreeNode(
                                                methodName, nodeMicros,
                                                if (includeCount) child.callCount else null,
                                                getNodeTimeValue(child),
                                                0L, 0, 0, 0, emptyList(), 0, 0, emptyList(), null,
                                            )
                                        )
                                    }
                                }
                            }
                        }
                }
            }
            // Sorted by descending total time.
            val sortedNodes = nodes.sortedWith(HotspotComparator())
            if (unfiltered) {
                // Unfiltered results keep every node and report 0 below the cutoff.
                return sortedNodes to 0
            }
            // Drop the section if the nodes add up to more than the method's total time.
            if (sortedNodes.sumOf { it.totalMicros } > totalMicros) {
                // In this case the whole section is dropped and still reports 0 below the cutoff.
                return emptyList<CallTreeNode>() to 0
            }
            // With a method total of 1,000,000 and a percentage of 2, a node must exceed 20,000 to
            // be kept.
            val threshold = totalMicros * CallTreeBuilder2.cutoffPercentage / 100
            // The list is capped by count before filtering by size. The returned count is all
            // sorted nodes minus those kept, so nodes cut by the cap are counted too.
            val capped = sortedNodes.take(CallTreeBuilder2.maximumNodeCount)
            val kept = capped.filter { it.totalMicros > threshold }
            return kept to (sortedNodes.size - kept.size)
        }

        private class HotspotComparator : Comparator<CallTreeNode> {
            override fun compare(o1: CallTreeNode, o2: CallTreeNode): Int {
                // Comparing o2 to o1 gives descending order. sortedWith is stable, so equal totals
                // keep their order of discovery.
                return o2.totalMicros.compareTo(o1.totalMicros)
            }
        }
    }

    // -- callers ----------------------------------------------------------

    @Suppress("ReturnCount")
    fun buildCallersJson(
        id: Long,
        stableId: SessionStableIdContent,
        context: ProfilerContext,
        baseline: ProfilerContext?,
    ): String {
        // A comparison also makes findHotspots skip its own cutoffs, because selectHotspots
        // applies cutoffs after merging.
        val isDiff = baseline != null
        val subsystem = stableId.dataType
        val data = analyzeHotspots(subsystem, context, baseline)
        // The id must equal an expansionId assigned in analyzeTrees, and only top-level result
        // nodes are searched.
        val target = data.treeNodes.find { it.expansionId == id }
            ?: throw MissingArgumentException("id $id not found")
        val tree = target.method ?: throw MissingArgumentException("call tree for $id not found")
        val method = context.data.methodIdToMethodDesc[tree.time]
        // Falls back to the node's display name when no full signature can be built.
        val methodName = CallTreeBuilder2.getFullMethodSignature(method) ?: target.name
        var hotspots =
            HotspotFinder(context.data, context.config).findHotspots(
                data.callTree, method, target.totalMicros, data.includeCount, isDiff,
            )

        if (isDiff) {
            // The baseline outgoing nodes are gathered unfiltered too, so both sides reach the
            // merge complete.
            val baselineCallers = HotspotFinder(context.data, context.config)
                .findHotspots(
                    data.baselineTree!!, method, target.selfMicros,
                    data.includeCount, true,
                )
            // The cutoff is relative to the larger of the method's baseline and current time.
            val maxMicros =
                maxOf((tree as DiffNode).baseValue, tree.baseValue + tree.value)
            hotspots = selectHotspots(
                hotspots.first, baselineCallers.first, maxMicros,
                data.includeCount,
            )
        }

        val rootMethods = hotspots.first
        val rootCutoff = hotspots.second

        val callers: Pair<List<CallTreeNode>, Int>
        if (isDiff) {
            // In a comparison, the callers are the children of the call tree built for this node,
            // and the below-cutoff figure comes from getNodeDepthValue.
            val callDetail = CallTreeBuilder.buildCallTree(
                subsystem, tree, context, data.includeCount
            )
            callers = callDetail.children to getNodeDepthValue(tree)
        } else {
            // For a single session, callers are cut relative to the hotspot's total time.
            callers = HotspotResponses.collectHotspots(
                subsystem, tree, target.totalMicros, 0, 0,
                data.includeCount, context.data as MethodMappingProvider
            )
        }

        val writer = StringWriter()
        // use closes the generator, which writes its output to the writer before toString reads
        // it.
        ProfilerMcpServer.jsonMapper.createGenerator(writer).use { generator ->
            generator.writeStartObject()
            generator.writeStringProperty("subsystem", subsystem.subsystem.name)
            generator.writeBooleanIfPresent("wallTime", subsystem.wallTime)
            generator.writeStringProperty("method", methodName)
            // A node from a single session has no base value, so 0 is passed.
            generator.writeChangeFields(
                tree.value, (tree as? DiffNode)?.baseValue ?: 0L,
                if (data.includeCount) tree.count.toLong() else null, isDiff, null,
                context.isReady,
            )
            generator.writeNonZeroInt("callersBelowCutoff", callers.second)
            generator.writeArrayPropertyStart("callers")
            callers.first.forEach {
                // The true flag marks entries as callers and the false flag on the outgoing list
                // marks them as outgoing. Both scale against the hotspot's total.
                it.writeJson(generator, isDiff, true, target.totalMicros, context.isReady)
            }
            generator.writeEndArray()
            generator.writeNonZeroInt("outgoingBoundaryNodesBelowCutoff", rootCutoff)
            // The callers array is always written, but the outgoing array is omitted when it is
            // empty.
            if (rootMethods.isNotEmpty()) {
                generator.writeArrayPropertyStart("outgoingBoundaryNodes")
                rootMethods.forEach {
                    it.writeJson(generator, isDiff, false, target.totalMicros, context.isReady)
                }
                generator.writeEndArray()
            }
            generator.writeEndObject()
        }
        return writer.toString()
    }

    /**
     * Merges the outgoing nodes of the current and the baseline run into signed
     * differences (current - baseline). Nodes below the cutoff in both runs are
     * counted as below cutoff, as are merged nodes whose difference is small
     * compared to the largest difference.
     */
    private fun selectHotspots(
        current: List<CallTreeNode>,
        baseline: List<CallTreeNode>,
        maxMicros: Long,
        includeCount: Boolean,
    ): Pair<List<CallTreeNode>, Int> {
        // The cutoff is a percentage of maxMicros, the larger of the method's baseline and current
        // time.
        val baseCutoff = (maxMicros * CallTreeBuilder2.diffCutoffPercentage / 100).toLong()
        // Baseline nodes are keyed by name, and the last one wins on duplicate names. Removing
        // matches below leaves only the baseline-only nodes in the map.
        val baseByName = baseline.associateByTo(HashMap<String, CallTreeNode>()) { it.name }
        val merged = mutableListOf<CallTreeNode>()
        var below = 0
        for (entry in current) {
            val baseNode = baseByName.remove(entry.name)
            val baseTime = baseNode?.totalMicros ?: 0L
            // A node is dropped only if both sides fall below the cutoff. With a cutoff of 1,000,
            // current 800 and base 900 are dropped, while current 1,200 and base 0 becomes +1,200.
            if (baseTime < baseCutoff && entry.totalMicros < baseCutoff) {
                below++
                continue
            }
            // The count is also a difference, with a missing side taken as 0.
            val callId = if (includeCount) (entry.callId ?: 0L) - (baseNode?.callId ?: 0L) else null
            merged += CallTreeNode(
                entry.name, entry.totalMicros - baseTime,
                callId, baseTime, 0L, 0, 0, 0, emptyList(), 0, 0, emptyList(), null,
            )
        }
        // Methods seen only in the baseline enter as negative differences.
        for (baseNode in baseByName.values) {
            if (baseNode.totalMicros >= baseCutoff) {
                val callId = if (includeCount) -(baseNode.callId ?: 0L) else null
                merged += CallTreeNode(
                    baseNode.name, -baseNode.totalMicros, callId, baseNode.totalMicros,
                    0L, 0, 0, 0, emptyList(), 0, 0, emptyList(), null,
                )
            } else {
                below++
            }
        }

        // A second, relative cut keeps differences of at least the given percentage of the largest
        // one. With a largest of 50,000 and 2 percent, a -900 node is dropped. An empty list gives
        // a cutoff of 0.
        val largest = merged.maxOfOrNull { abs(it.totalMicros) } ?: 0L
        val diffCutoff = largest * CallTreeBuilder2.cutoffPercentage / 100
        val kept = merged.filter { abs(it.totalMicros) >= diffCutoff }
        // The count below the cutoff sums nodes dropped by both cuts.
        below += merged.size - kept.size
        return kept to below
    }
}
