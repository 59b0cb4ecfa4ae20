/*
 * Registers an MCP tool that takes a node id returned by an earlier hotspot or call-tree response
 * and returns that node's expansion as JSON text. handleRequest looks the id up in the primary
 * context, reads from the record's dataType which view and subsystem produced it, and routes to
 * the matching renderer, passing the optional secondary context along.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.ProfilerContext
import com.zendeno.frontend.mcp.tools.requireLongArg
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import io.modelcontextprotocol.spec.McpSchema.JsonSchema
import io.modelcontextprotocol.spec.McpSchema.Tool

/**
 * MCP tool for expanding a hotspot or call tree node, and getting the backtrace or children
 */
class ExpandHotspotTool {

    fun createSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool = Tool.builder()
            .name(TOOL_NAME)
            .description(
                "Expand a performance hotspot or call tree. " +
                        "Returns a JSON object containing the back trace of a hot spot or " +
                        "the children of the call tree node with the provided id."
            )
            .inputSchema(
                JsonSchema(
                    "object",
                    mapOf(
                        "id" to mapOf(
                            "type" to "integer",
                            "description" to "The id of the hotspot or call tree node to be expanded"
                        )
                    ),
                    listOf("id"),
                    false,
                    emptyMap(),
                    emptyMap()
                )
            ).build()

        return ProfilerMcpServer.createToolSpecification(tool, ::handleRequest)
    }

    companion object {
        const val TOOL_NAME = "expand_performance_hotspot"

        private fun handleRequest(
            req: CallToolRequest,
            context: ProfilerContext,
            context1: ProfilerContext?,
        ): String {
            // The id is required, and its lookup uses only the primary context, even when a
            // secondary context is present.
            val id = req.requireLongArg("id")
            val node = context.getRecord(id)
            val dataType = node.dataType
            // The record's subsystem is checked before any rendering is attempted.
            dataType.subsystem.checkSupported()

            // Any non-hotspot view expands call-tree children; hotspot records of the default
            // subsystem get their callers from HotspotReport, and other hotspot records go to
            // HotspotReport2 with the id passed as a string.
            return when {
                dataType.viewType != ViewMode.HOTSPOTS ->
                    CallTreeBuilder.renderExpandedTree(id, node, context, context1)

                dataType.isDefaultSubsystem ->
                    HotspotReport.buildCallersJson(id, node, context, context1)

                else ->
                    HotspotReport2.expandHotspot(id.toString(), node, context, context1)
            }
        }
    }
}
