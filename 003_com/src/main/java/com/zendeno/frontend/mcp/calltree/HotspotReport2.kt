/*
 * Turns profiler probe call trees into JSON hotspot reports: a ranked hotspot list, and a single
 * hotspot expanded into its callers. Both public functions load their data through
 * loadHotspotData. That step builds hotspot trees from the context's stats and normalizes each
 * subtree. With a baseline it also diffs against the baseline's trees, then sorts and trims the
 * result. hotspotsToJson queries wall time with each hotspot's 1-based position. expandHotspot
 * maps an internal id back by subtracting 1, so both depend on the same ordering.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.calltree.request.CallTreeScope
import com.zendeno.core.model.CallTreeNode2 as ProbeNodeBase
import com.zendeno.core.tree.Expandable2
import com.zendeno.core.calltree.async.CallTreeHotspotBuilder
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.MissingArgumentException
import com.zendeno.frontend.mcp.tools.McpDataType
import com.zendeno.frontend.mcp.tools.ProfilerContext
import com.zendeno.frontend.mcp.tools.SessionStableIdContent
import com.zendeno.frontend.mcp.tools.writeChangeFields
import com.zendeno.frontend.mcp.tools.writeNonZeroInt
import com.zendeno.frontend.mcp.tools.writeStringIfPresent
import java.io.StringWriter

/**
 * Builds hotspot responses for probe data.
 *
 * Data is obtained via [ProfilerContext.getStats] and processed with
 * [CallTreeBuilder], [TreeDiffer] and [HotspotResponses].
 */
object HotspotReport2 {

    /**
     * Returns the hotspots of a probe data type as JSON.
     */
    fun hotspotsToJson(dataType: McpDataType, context: ProfilerContext, baseline: ProfilerContext?,
                       suffix: String?): String {
        val data = loadHotspotData(dataType, context, baseline)
        val nodes: MutableList<CallTreeNode> = mutableListOf()
        for ((index, root) in data.hotspots.withIndex()) {
            // Wall time is queried only for supported subsystems and is 0 otherwise; the 1-based
            // position matches the internalId - 1 lookup in expandHotspot.
            val wallTime = if (dataType.subsystem.isSupported)
                context.getMetricValue(dataType, index + 1) else 0L
            // Only the name, value, count, time value and wall time are filled in; every other
            // count is 0 and every list is empty.
            nodes.add(CallTreeNode((root as Expandable2).name, root.value, root.count.toLong(),
                getNodeTimeValue(root), wallTime, 0, 0, 0, emptyList(), 0, 0, emptyList(), null))
        }
        return HotspotResponses.toJson(dataType, false, data.totalMicros,
            data.baselineTotalMicros, data.hotspotsBelowCutoff, nodes, suffix)
    }

    private fun loadHotspotData(dataType: McpDataType, context: ProfilerContext,
                                baseline: ProfilerContext?): ProbeHotspotData {

        // Collection is handed to context.fetchOrCompute keyed by dataType, and expandHotspot goes
        // through this same loader.
        return context.fetchOrCompute(dataType) {collectHotspotData(baseline, context, dataType) }
    }

    /**
     * Adds the root's own value to the sum of getTime(4) over its entries.
     */
    private fun totalMicros(root: ProbeNodeBase): Long = root.value +
        root.entries.sumOf { it.getTime(4) }

    // ----------------------------------------------------------------
    // Expand hotspot
    // ----------------------------------------------------------------

    fun expandHotspot(hotspotId: String, stableId: SessionStableIdContent, context: ProfilerContext, baseline: ProfilerContext?): String {
        val withBaseline = baseline != null
        val dataType = stableId.dataType

        val data = loadHotspotData(dataType, context, baseline)
        // Internal ids are 1-based, so id 1 selects index 0; an id of 0 or one past the list size
        // throws.
        val hotspotIndex = stableId.internalId - 1
        if (hotspotIndex < 0 || hotspotIndex >= data.hotspots.size) throw MissingArgumentException("could not locate hotspot $hotspotId")
        val hotspot = data.hotspots[hotspotIndex]
        // With a baseline, callers come from the built call tree and the below-cutoff count from
        // getNodeDepthValue. Without one, collectHotspots returns both values directly.
        val (children, belowCutoff) = if (withBaseline)
            CallTreeBuilder.buildCallTree(dataType, hotspot, context, true).children to
                getNodeDepthValue(hotspot)
        else
            // No baseline: collect the hotspots from this node
            HotspotResponses.collectHotspots(dataType, hotspot, hotspot.value, 0, 0, true, context.data as MethodMappingProvider, true)

        val writer: StringWriter = StringWriter()
        ProfilerMcpServer.jsonMapper.createGenerator(writer).use { gen ->
            gen.writeStartObject()
            gen.writeStringProperty("subsystem", dataType.subsystem.name)
            gen.writeStringProperty("name", (hotspot as Expandable2).name)
            val hotspotValue: Long = hotspot.value
            // The base value is read only when the hotspot is a DiffNode and is 0 otherwise.
            gen.writeChangeFields(hotspotValue,
                (hotspot as? DiffNode)?.let { it.baseValue } ?: 0, hotspot.count.toLong(), withBaseline, null, false)
            gen.writeNonZeroInt("callersBelowCutoff", belowCutoff)
            gen.writeArrayPropertyStart("callers")
            for (caller in children) {
                // Each caller is written relative to the expanded hotspot's own value.
                caller.writeJson(gen, withBaseline, true, hotspotValue, false)
            }
            gen.writeEndArray()
            val instruction = StringBuilder()
            instruction.append("expand_performance_hotspot to expand another hotspot")
            // The packageFilter hint is added only when no filter is set.
            if (dataType.filter.isEmpty()) {
                instruction.append(" or get_performance_hotspots with a packageFilter to focus on classes of interest instead of framework classes.")
            }
            gen.writeStringIfPresent("suggestedNextTools", instruction.toString())
            gen.writeEndObject()
        }
        return writer.toString()
    }

    private fun collectHotspotData(baseline: ProfilerContext?, context: ProfilerContext, dataType: McpDataType): ProbeHotspotData {
        // The non-null assertion throws when the context holds no stats for this data type.
        val rootNode: ProbeNodeBase = context.getStats(dataType)!! as ProbeNodeBase
        val callTreeBuilder = CallTreeHotspotBuilder(context.data, context.config, false)
        val collected = callTreeBuilder.buildFromPayloads(rootNode, CallTreeScope.ALL, context.getHandle(dataType.subsystem))
        // normalize each collected hotspot subtree
        collected.childIterator().forEach { HotspotResponses.normalizeTree(it) }

        val baselineDiffTree = baseline?.let { base ->
            val baseStats: ProbeNodeBase = base.getStats(dataType)!! as ProbeNodeBase
            val baseTree = CallTreeHotspotBuilder(base.data, context.config, false)
                .buildFromPayloads(baseStats, CallTreeScope.ALL, context.getHandle(dataType.subsystem))
            baseTree.childIterator().forEach { HotspotResponses.normalizeTree(it) }
            // Pairs the diff tree with the baseline's total, computed the same way as the current
            // total.
            TreeDiffer.buildDiff(collected, baseTree) to totalMicros(baseStats)
        }

        // With a baseline, the diff tree replaces the collected tree as the source of hotspots.
        val callTree = baselineDiffTree?.first ?: collected
        val baselineTotalMicros = baselineDiffTree?.second

        // Nodes without a name, or with a blank name, are dropped before ranking and before the
        // total is summed.
        val kept = callTree.childIterator().asSequence().filter { hasName(it) }.toList()
        kept.sortedWith(HotspotValueOrder())
        // Orders by value descending, with ascending name as the tiebreaker, so equal values keep
        // a stable order.
        val sortedHotspots = kept.sortedWith(ValueThenNameComparator(HotspotValueComparator()))

        val totalValue: Long = kept.sumOf({ it.value })
        // The threshold is a percentage of the summed value; for example, a total of 2000 at 5
        // percent gives 100.
        val cutoffThreshold: Long = (totalValue * CallTreeBuilder2.hotspotCutoffPercentage / 100).toLong()
        var hotspotList: List<ProbeNodeBase>
        if (baseline != null) {
            hotspotList = sortedHotspots
        } else {
            val topByValue = sortedHotspots.take(CallTreeBuilder2.maximumNodeCount)
            // Without a baseline, the list is first capped at maximumNodeCount. If more than
            // minimumPayloadCount of those exceed the threshold, only they are kept; otherwise the
            // first minimumPayloadCount are kept regardless of value.
            hotspotList = if (topByValue.count { it.value > cutoffThreshold } > CallTreeBuilder2.minimumPayloadCount)
                              topByValue.filter { it.value > cutoffThreshold }
                          else topByValue.take(CallTreeBuilder2.minimumPayloadCount)
        }
        // Counts every sorted hotspot left out, including those past the maximum count; with a
        // baseline this is 0.
        val hotspotsBelowCutoff = sortedHotspots.size - hotspotList.size

        return ProbeHotspotData(hotspotList, totalMicros(rootNode), baselineTotalMicros, hotspotsBelowCutoff)
    }

    private fun hasName(node: ProbeNodeBase): Boolean {
        val name: CharSequence? = if (node is Expandable2) (node as Expandable2).name else null
        return name != null && name.isNotBlank()
    }

    internal class HotspotValueOrder : Comparator<ProbeNodeBase> {
        override fun compare(a: ProbeNodeBase, b: ProbeNodeBase): Int = (b.value).compareTo((a.value))
    }

    /**
     * Comparator that sorts only by value descending.
     */
    internal class HotspotValueComparator : Comparator<ProbeNodeBase> {
        override fun compare(a: ProbeNodeBase, b: ProbeNodeBase): Int = (b.value).compareTo((a.value))
    }

    /**
     * Comparator that sorts with the given value comparator, with name as a tiebreaker.
     */
    private class ValueThenNameComparator(private val valueComparator: Comparator<ProbeNodeBase>) : Comparator<ProbeNodeBase> {
        /**
         * Null names compare as empty strings, so they sort before any named node with the same
         * value.
         */
        override fun compare(a: ProbeNodeBase, b: ProbeNodeBase): Int {
            val valueCompare: Int = valueComparator.compare(a, b)
            if (valueCompare != 0) return valueCompare
            val nameA: String = (a as Expandable2).name ?: ""
            val nameB: String = (b as Expandable2).name ?: ""
            return nameA.compareTo(nameB)
        }
    }

    /**
     * Holds the ranked hotspots, the current and optional baseline totals, and how many hotspots
     * were left out.
     */
    private data class ProbeHotspotData(
        val hotspots: List<ProbeNodeBase>,
        val totalMicros: Long,
        val baselineTotalMicros: Long?,
        val hotspotsBelowCutoff: Int,
    )
}
