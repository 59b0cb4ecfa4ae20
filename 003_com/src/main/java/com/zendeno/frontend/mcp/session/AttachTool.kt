/*
 * Defines the MCP tool that attaches to a running JVM, either a local one or one inside a
 * container, and answers with the new session's status text. createSpec builds the tool
 * description and input schema, then registers handleCall through
 * ProfilerMcpServer.createToolSpecification. handleCall passes constructor references for
 * StartRecordingTool and ContainerSession to TargetResolver.resolveTarget and renders whichever
 * session it returns.
 */
package com.zendeno.frontend.mcp.session

import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.TargetResolver
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema
import kotlin.collections.emptyList
import kotlin.collections.emptyMap

class AttachTool {
    fun createSpec(): McpServerFeatures.SyncToolSpecification {
        // The subsystem list is read once, when the spec is built, so later changes to the enabled
        // subsystems do not show up in the description.
        val tool = McpSchema.Tool.builder()
            .name(TOOL_NAME)
            .description(
                "Attach to a running JVM by PID or to a JVM inside a Docker container. Records performance data for the following " +
                        "subsystems: ${ProfilerMcpServer.getEnabledSubsystemNames()} until check_status is called with 'stopRecording: true'. " +
                        "You can use list_jvms to discover JVMs."
            )
            .inputSchema(
                McpSchema.JsonSchema(
                    "object",
                    TargetResolver.propertySchemas,
                    emptyList(),
                    false,
                    emptyMap(),
                    emptyMap(),
                )
            )
            .build()

        return ProfilerMcpServer.createToolSpecification(tool) { request: McpSchema.CallToolRequest ->
            handleCall(request)
        }
    }

    private fun handleCall(request: McpSchema.CallToolRequest): String {
        val sessionId = TargetResolver.resolveTarget(request, ::StartRecordingTool, ::ContainerSession)
        // resolveTarget must return a RecordingSession here, because this cast throws
        // ClassCastException for any other type.
        val session = sessionId as RecordingSession
        return session.statusText(false)
    }

    companion object {
        const val TOOL_NAME = "attach"
    }
}
