/*
 * Serves aggregated heap data from an already loaded snapshot as an MCP tool. `toolSpecification`
 * declares three optional inputs: the view, the biggest-object id and a package filter. It
 * registers `execute` through the `createToolSpecification` overload whose handler receives the
 * current context and an optional baseline. `execute` accepts only a `SnapshotSession2` context
 * and settles which view and filter to use. It then branches on the snapshot's dump format: JFR
 * data goes to `ObjectCountExporter`, and any other format goes to `HeapDumpReport`.
 */
package com.zendeno.frontend.mcp.heapdump

import com.zendeno.core.config.SnapshotFormat
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.MissingArgumentException
import com.zendeno.frontend.mcp.tools.ProfilerContext
import com.zendeno.frontend.mcp.tools.SnapshotSession2
import com.zendeno.frontend.mcp.tools.stringArg
import com.zendeno.frontend.mcp.tools.longArg
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema

class HeapDataTool {
    companion object {
        const val TOOL_NAME: String = "get_heap_data"
        const val BIGGEST_OBJECT_ID_KEY = "biggestObjectId"
        const val STATS_KEY: String = "heapDumpStats"

        @JvmStatic
        val maxClasses: Int = run {
            val limit = System.getProperty("zendeno.mcpMaximumClasses")
            if (limit != null) limit.toIntOrNull() ?: 100
            else 100
        }
    }

    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool = io.modelcontextprotocol.spec.McpSchema.Tool.builder()
            .name(TOOL_NAME)
            .description("Retrieve aggregated data of a heap dump. Can show biggest objects, retained class " +
                    "lists, and class histograms.")

        val properties = mapOf(
            "view" to mapOf(
                "type" to "string",
                "enum" to HeapView.entries.map({ it.mcpName }),
                "description" to "The view type: either ${HeapView.BIGGEST_OBJECTS} (the default) to get a list of biggest objects, " +
                        "${HeapView.RETAINED_CLASSES} to show a retained class list for a single biggest object, or ${HeapView.CLASSES}" +
                        " for a class histogram for the complete heap."
            ),
            BIGGEST_OBJECT_ID_KEY to mapOf(
                "type" to "integer",
                "description" to "If view is ${HeapView.RETAINED_CLASSES}, supply the ID of the biggest " +
                        "object from the ${HeapView.BIGGEST_OBJECTS} view."
            ),
            ProfilerMcpServer.PACKAGE_FILTER_SCHEMA
        )

        tool.inputSchema(
            io.modelcontextprotocol.spec.McpSchema.JsonSchema(
                "object", properties, emptyList<String>(),
                false, emptyMap<String?, Any?>(), emptyMap<String?, Any?>()
            )
        )

        return ProfilerMcpServer.createToolSpecification(
            tool.build(),
            ::execute
        )
    }

    private fun execute(request: McpSchema.CallToolRequest, context: ProfilerContext, baseline: ProfilerContext?): String {
        // The baseline argument is never read. Any context other than `SnapshotSession2` is
        // rejected; the message ties this case to snapshot comparisons.
        if (context !is SnapshotSession2) {
            throw MissingArgumentException(
                "Heap dump data is not available for snapshot comparisons. Do not specify "
                        + "baselineFilePath for the " +
                        "load_snapshot tool."
            )
        }
        val biggestObjectId: Long? = request.longArg(BIGGEST_OBJECT_ID_KEY)

        val viewName = request.stringArg("view")
        // A view name that is missing or unknown leaves `view` null and triggers the fallback
        // below. A recognised name always wins, even when an id is also given.
        var view: HeapView? = HeapView.entries.find({ it.mcpName == viewName })
        if (view == null) {
            // The fallback depends on the id. For example, a view of "foo" with id 42 becomes
            // `RETAINED_CLASSES`, and "foo" with no id becomes `BIGGEST_OBJECTS`.
            view = if (biggestObjectId != null) HeapView.RETAINED_CLASSES else HeapView.BIGGEST_OBJECTS
        }
        // A non-blank filter is passed on untrimmed. Only the "*" check trims, so " * " is cleared
        // as well.
        val packageFilter = request.stringArg("packageFilter")
        // A missing, blank or "*" filter means no filtering
        val filter = if (packageFilter == null || packageFilter.isBlank() || packageFilter.trim() == "*")
            ""
        else
            packageFilter

        // The JFR branch receives the raw `viewName` but not `biggestObjectId`, while the
        // heap-dump branch gets the id and no view name.
        return if (context.settings.source().getDumpFormat() === SnapshotFormat.JFR)
            ObjectCountExporter.exportObjectCounts(context, view, viewName, filter)
        else
            HeapDumpReport.getHeapData(context, view, filter, biggestObjectId)
    }
}
