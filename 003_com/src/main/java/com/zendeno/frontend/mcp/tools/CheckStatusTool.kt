/*
 * Builds the MCP tool specification for the status check: a tool named check_status whose input
 * schema has one optional boolean, stopRecording, and whose handler reads that flag from each
 * request. The handler hands the flag to the server's current session and returns the session's
 * status text. When no session exists, it answers with a preparing response in the NO_SESSION
 * state.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.ProfilerMcpServer
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import io.modelcontextprotocol.spec.McpSchema.JsonSchema
import io.modelcontextprotocol.spec.McpSchema.Tool

class CheckStatusTool {

    companion object {
        const val CHECK_STATUS_TOOL: String = "check_status"
        const val STOP_RECORDING: String = "stopRecording"
    }

    fun toSpecification(): SyncToolSpecification {
        val tool: Tool = Tool
            .builder()
            .name(CHECK_STATUS_TOOL)
            .description(
                "Check the status of a profiling session and discover which subsystems were recorded." +
                        " Can be used to stop recording." +
                        " When the data is ready provides information about the recorded subsystems" +
                        " (e.g. cpu, jdbc, http_client)."
            )
            .inputSchema(
                JsonSchema(
                    "object", mapOf(
                        STOP_RECORDING to mapOf(
                            "type" to "boolean",
                            "description" to "Optionally request the recording to be stopped now."
                        )
                    ), listOf(), false, mapOf(), mapOf()
                )
            )
            .build()
        return ProfilerMcpServer.createToolSpecification(tool) { request: CallToolRequest ->
            val stop: Boolean = request.booleanArg(STOP_RECORDING)
            // The session is read when each call arrives, not when the specification is built, so
            // a session started later is seen; with none, toJson(0, null) renders the NO_SESSION
            // response.
            ProfilerMcpServer.session?.statusText(stop)
                ?: ToolResponse.forPreparing(SessionState.NO_SESSION).toJson(0, null)
        }
    }
}
