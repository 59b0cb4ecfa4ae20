/*
 * Turns a call tree into a pruned list of hotspot nodes and writes that list as JSON.
 * collectHotspots asks CallTreeBuilder2 for one level at a time, drops nodes under a percentage
 * cutoff, and recurses until it hits a depth limit; at each level it counts the nodes it left out.
 * toJson then writes those nodes with the total, an optional baseline comparison and a suggested
 * next tool. normalizeTree rebuilds a tree in place, separately from the other two paths.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.frontend.mcp.ProfilerMcpServer.jsonMapper
import com.zendeno.frontend.mcp.ProfilerMcpServer.maxDepth
import com.zendeno.frontend.mcp.tools.McpDataType
import com.zendeno.frontend.mcp.tools.baselineTotalFieldName
import com.zendeno.frontend.mcp.tools.samplesOrMicrosName
import com.zendeno.frontend.mcp.tools.totalFieldName
import com.zendeno.frontend.mcp.tools.writeLongIfPresent
import com.zendeno.frontend.mcp.tools.writeNonZeroInt
import com.zendeno.frontend.mcp.tools.writeNonZeroLong
import com.zendeno.frontend.mcp.tools.writeBooleanIfPresent
import com.zendeno.frontend.mcp.tools.writePercent
import com.zendeno.frontend.mcp.tools.writeStringIfPresent
import tools.jackson.core.JsonGenerator
import java.io.StringWriter

object HotspotResponses {

    const val HOTSPOTS = "hotspots"
    const val HOTSPOTS_BELOW_CUTOFF = "hotspotsBelowCutoff"
    const val CALLERS = "callers"
    const val CALLERS_BELOW_CUTOFF = "callersBelowCutoff"
    const val SUGGESTION_SUFFIX = " or get_performance_hotspots" +
        " with a packageFilter to focus on classes of interest instead of framework classes."

    /**
     * Integer division truncates: with a total of 2050 and a percentage of 5, 10250 / 100 gives a
     * cutoff of 102.
     */
    private fun cutoffMicros(total: Long): Long = total * CallTreeBuilder2.cutoffPercentage / 100

    fun collectHotspots(
        dataType: McpDataType, root: CallTreeNode2, total: Long, depth: Int,
        hotPathDepth: Int, byMethod: Boolean, pd: MethodMappingProvider, includeUnrecorded: Boolean = false,
    ): Pair<List<CallTreeNode>, Int> {
        // The top level is built with filter flags 3, all deeper levels with 1
        val result = CallTreeBuilder2.buildTreeResult(
            dataType, root, pd, cutoffMicros(total), 0,
            if (depth == 0) 3 else 1, byMethod, true,
        )
        // At the depth limit, or once enough levels on this path have fallen below the hot path
        // percentage, the children are not expanded. Every node built at this level then counts as
        // below the cutoff, on top of those the builder already cut off.
        if (depth == maxDepth || hotPathDepth >= CallTreeBuilder2.depthBelowHotPath) {
            return Pair(emptyList(), result.belowCutOff + result.nodes.size)
        }

        // Nodes below the hot path percentage count towards the depth limit below the hot path
        val childHotPathDepth =
            hotPathDepth + if (depth > 0 && total > 0 && root.value * 100 / total < CallTreeBuilder2.hotPathPercentage) 1 else 0

        // The hot path check skips the depth-0 root, and it skips a zero total to avoid dividing
        // by zero. For example, a root value of 30 out of a total of 1000 is 3 percent, which adds
        // one level if that is under the hot path percentage.
        return Pair(
            result.nodes.map {
                // Recursive calls keep the default includeUnrecorded of false, so the synthetic
                // unrecorded node can only appear at the top level.
                val (children, belowCutoff) = collectHotspots(
                    dataType, it.method!!, total, depth + 1, childHotPathDepth, byMethod, pd,
                )
                // The node's belowCutoff adds the nodes pruned inside its subtree to the count the
                // builder reported for the node itself.
                CallTreeNode(
                    it.name, it.totalMicros, it.callId, it.selfMicros, 0L, it.stitchedFromRecursions,
                    it.mergedFromRecursions, belowCutoff + it.belowCutoff, children, 0, 0, emptyList(), null,
                )
            } + if (includeUnrecorded && result.filteredTime > 0) listOf(
                CallTreeNode(
                    "unrecorded or filtered calls", result.filteredTime, result.filteredCount, 0L, 0L, 0, 0, 0,
                    emptyList(), 0, 0, emptyList(), null,
                )
            ) else emptyList(),
            result.belowCutOff,
        )
    }

    fun toJson(
        dataType: McpDataType, byMethod: Boolean, total: Long, baseline: Long?,
        hotspotsBelowCutoff: Int, nodes: List<CallTreeNode>, warning: String?,
    ): String {
        val isBaseline = baseline != null
        val sw = StringWriter()
        jsonMapper.createGenerator(sw).use { g ->
            g.writeStartObject()
            g.writeStringIfPresent("warning", warning)
            g.writeStringProperty("subsystem", dataType.subsystem.name)
            g.writeBooleanIfPresent("wallTime", dataType.wallTime)
            // In baseline mode the plain total and the below-cutoff count are left out. The
            // percent change is written only for a non-zero baseline; for example, a total of 1200
            // against a baseline of 1000 passes 200 and 1000.
            if (baseline != null) {
                g.writeNumberProperty(baselineTotalFieldName(byMethod), baseline)
                if (baseline != 0L) g.writePercent(
                    total - baseline, baseline, "totalPercentChange"
                )
            } else {
                g.writeNumberProperty(totalFieldName(byMethod), total)
                g.writeNonZeroInt(HOTSPOTS_BELOW_CUTOFF, hotspotsBelowCutoff)
            }
            g.writeArrayPropertyStart(HOTSPOTS)
            // Nodes of the default subsystem label their name field as method, and all others as
            // name.
            nodes.forEach {
                it.writeJson(
                    g, isBaseline, false, total, byMethod, if (dataType.isDefaultSubsystem) "method" else "name",
                )
            }
            g.writeEndArray()
            g.writeStringIfPresent("suggestedNextTools", suggestNextTool(dataType, nodes))
            g.writeEndObject()
        }
        return sw.toString()
    }

    /**
     * Returns null unless there are nodes to expand and the subsystem is supported. The
     * packageFilter hint is appended only for an unfiltered query on the default subsystem.
     */
    private fun suggestNextTool(dataType: McpDataType, nodes: List<CallTreeNode>) = if (
        nodes.isNotEmpty() && dataType.subsystem.isSupported
    ) buildString {
        append("expand_performance_hotspot")
        if (dataType.filter.isEmpty() && dataType.isDefaultSubsystem) append(SUGGESTION_SUFFIX)
    } else null

    /**
     * A flat hotspot entry whose value is written as a percentage of the given total; count is
     * omitted when it is null.
     */
    data class Hotspot(
        val id: Long, val method: String, val micros: Long, val count: Long?,
    ) {
        fun writeJson(g: JsonGenerator, total: Long, byMethod: Boolean) {
            g.writeStartObject()
            g.writeNumberProperty("id", id)
            g.writeStringProperty("name", method)
            g.writeNumberProperty(samplesOrMicrosName(byMethod), micros)
            g.writePercent(micros, total)
            g.writeLongIfPresent("count", count)
            g.writeEndObject()
        }
    }

    // Moves the children to a temporary root, clears the tree and reattaches the unwrapped children
    fun normalizeTree(root: CallTreeNode2) {
        // The children are moved to the temporary node first, so that clearing the root with an
        // always-true predicate does not lose them. unwrapSingleChild then runs on the copy rather
        // than on root.
        val copy = CallTreeNode2(0, 0)
        root.childIterator().forEach { copy.appendChild(it) }
        removeMatching(root) { true }
        CallTreeBuilder2.unwrapSingleChild(copy).childIterator().forEach {
            root.appendChild(it)
        }
    }
}
