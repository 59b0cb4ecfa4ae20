/*
 * Registers an MCP tool that validates a subsystem, view and wall-time request, then renders
 * either a hotspot list or a call tree as JSON text. handleRequest resolves the subsystem,
 * activates it on the primary context and on the optional secondary one, downgrades unsupported
 * wall-time or call-tree requests with a notice, and packs the outcome into an McpDataType.
 * Activation happens before any rendering, and the same dataType, both contexts and the notice are
 * handed to the chosen report.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.McpDataType
import com.zendeno.frontend.mcp.tools.MissingArgumentException
import com.zendeno.frontend.mcp.tools.ProfilerContext
import com.zendeno.frontend.mcp.tools.Subsystem
import com.zendeno.frontend.mcp.tools.stringArg
import com.zendeno.frontend.mcp.tools.requireStringArg
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import io.modelcontextprotocol.spec.McpSchema.JsonSchema
import io.modelcontextprotocol.spec.McpSchema.Tool

/**
 * MCP tool for retrieving hotspots, either the top performance hotspots, or a call tree
 */
class GetHotspotsTool {

    /**
     * Only subsystem is required by the schema; wallTime, packageFilter and view are optional, and
     * the view enum lists the mcpName of every ViewMode.
     */
    fun createSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool = Tool.builder()
            .name(TOOL_NAME)
            .description("Retrieve a sorted list of top performance hotspots. " +
                    "Returns a JSON object containing an array of hotspots with timing data " +
                    "and expansion ids. Use expand_performance_hotspot to drill down.")
            .inputSchema(
                JsonSchema(
                    "object",
                    mapOf(
                        "subsystem" to mapOf(
                            "type" to "string",
                            "description" to "The subsystem (as provided by check_status, for example cpu or jdbc) to analyze."
                        ),
                        "wallTime" to mapOf(
                            "type" to "boolean",
                            "description" to "Optional, used for the cpu subsystem only: " +
                                    "If true, time spent in all thread states will be used, " +
                                    "otherwise only the runnable state is used. Defaults to false."
                        ),
                        ProfilerMcpServer.PACKAGE_FILTER_SCHEMA,
                        "view" to mapOf(
                            "type" to "string",
                            "enum" to ViewMode.entries.map { it.mcpName },
                            "description" to
                                "The view type: either '${ViewMode.HOTSPOTS}' (the default) to focus on the methods/statements that most time is spent in " +
                                "or '${ViewMode.CALL_TREE}' to get a structural view of the time spent."
                        )
                    ),
                    listOf("subsystem"),
                    false,
                    emptyMap(),
                    emptyMap()
                )
            ).build()

        return ProfilerMcpServer.createToolSpecification(tool, ::handleRequest)
    }

    companion object {
        const val TOOL_NAME = "get_performance_hotspots"

        private fun handleRequest(
            req: CallToolRequest,
            context: ProfilerContext,
            context1: ProfilerContext?,
        ): String {
            // getting and activating subsystem
            val subsystemName = req.requireStringArg("subsystem")
            // Matches by exact name; an unknown name is reported as MissingArgumentException.
            val subsystem = Subsystem.all.find { it.name == subsystemName }
                ?: throw MissingArgumentException("unknown subsystem: $subsystemName")
            subsystem.checkSupported()
            context.activate(subsystem)
            context1?.activate(subsystem)

            // getting view mode
            val viewName = req.stringArg("view")
            // A missing or unrecognised view falls back to HOTSPOTS instead of failing.
            var viewMode = ViewMode.entries.find { it.mcpName == viewName } ?: ViewMode.HOTSPOTS

            // Surrounding whitespace is trimmed, and an absent filter becomes the empty string.
            val packageFilter = req.stringArg("packageFilter")?.trim()?.toString() ?: ""

            // determining whether wall time is supported
            var wallTime: Boolean? = null
            // wallTime stays null for every subsystem other than CPU, so McpDataType receives no
            // wall-time choice there.
            var notice: String? = null
            if (subsystem == Subsystem.CPU) {
                // Only a value whose string form equals "true" enables wall time; an absent or any
                // other value means false.
                wallTime = "true" == req.stringArg("wallTime")
                if (wallTime && (!context.isRecording || context1?.isRecording == false)) {
                    // the primary context and, if present, the secondary context must both be recording
                    wallTime = false
                    notice = "Wall time is not available for the current snapshot. Using runnable time."
                }
            }
            // This check runs after the wall-time step, so when both fallbacks apply this notice
            // replaces the wall-time one.
            if (viewMode == ViewMode.CALL_TREE && !subsystem.isProbeAvailable) {
                viewMode = ViewMode.HOTSPOTS
                notice = "${ViewMode.CALL_TREE} is not available for subsystem $subsystem. Showing ${ViewMode.HOTSPOTS}."
            }

            val dataType = McpDataType(subsystem, viewMode, wallTime, 0, packageFilter)

            // CPU hotspots go to HotspotReport and other subsystems' hotspots to HotspotReport2,
            // while CALL_TREE, which only reaches this point for subsystems with isProbeAvailable,
            // goes to CallTreeBuilder.
            if (viewMode == ViewMode.HOTSPOTS) {
                if (subsystem == Subsystem.CPU) {
                    return HotspotReport.renderHotspots(dataType, context, context1, notice)
                } else {
                    return HotspotReport2.hotspotsToJson(dataType, context, context1, notice)
                }
            } else {
                return CallTreeBuilder.renderCallTree(dataType, context, context1, notice)
            }
        }
    }
}
