/*
 * Gives an MCP tool that hands a client a JVM option for recording a process that has not started
 * yet. When the tool is called, handleToolCall reads the optional delay and maximum duration.
 * buildJvmParameter then opens a PreparedSession through ProfilerMcpServer.startSession and asks
 * it for its snapshot file. The reply is a small JSON object with that option and a pointer to
 * check_status.
 */
package com.zendeno.frontend.mcp.session

import com.zendeno.probe.Platform as RemoteMachine
import com.zendeno.attach.AttachPaths
import com.zendeno.agent.AgentEnvironment as AgentLibraries
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import io.modelcontextprotocol.spec.McpSchema.JsonSchema
import io.modelcontextprotocol.spec.McpSchema.Tool
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.longArg
import java.io.File
import java.io.StringWriter

class PrepareProfilingTool {
    companion object {
        const val TOOL_NAME = "prepare_profiling"

        const val DELAY_KEY = "delay"
        const val MAX_DURATION_KEY = "maximumDuration"

        const val JVM_PARAMETER_KEY = "jvmParameter"
    }

    /**
     * Each call starts a new session, so every tool call gets its own snapshot path. The result
     * has the form -agentpath:<bin dir><separator><relative library path>=record=<snapshot file>.
     */
    private fun buildJvmParameter(delay: Long, maxDuration: Long): String {
        val preparedSession = ProfilerMcpServer.startSession { id -> PreparedSession(id, delay, maxDuration) }

        val snapshotFile = preparedSession.getSnapshotFile()

        val agentPath = AttachPaths.getBinDir()

        val remoteMachine = RemoteMachine.current()

        return "-agentpath:$agentPath${File.separator}" + AgentLibraries.getRelativeLibraryPath() + "=record=${snapshotFile}"
    }

    fun toolSpecification(): SyncToolSpecification {
        // Both properties are optional, since the required list is empty. The description embeds
        // the enabled subsystem names as they are when the spec is built.
        val prepareProfilingTool = Tool.builder()
            .name(TOOL_NAME)
            .description("Prepare a profiling session by retrieving a JVM parameter to be added to a Java process call to record performance data with stack traces for the following subsystems: "
                    + ProfilerMcpServer.getEnabledSubsystemNames() +
                ". The result is a JSON object containing a 'jvmParameter' to be added (quoted) to the Java process at startup. Call check_status to check the availability of data.")
            .inputSchema(
                JsonSchema("object",
                mapOf(
                    DELAY_KEY to mapOf("type" to "integer", "description" to "An optional recording delay in seconds measured from the jvm start."),
                    MAX_DURATION_KEY to mapOf("type" to "integer", "description" to "An optional maximum recording duration in seconds. If not specified, data will be saved at JVM termination or when check_status is called with 'stopRecording: true'."),
                ),
                listOf(),
                false,
                mapOf(),
                mapOf()))
            .build()

        return ProfilerMcpServer.createToolSpecification(prepareProfilingTool, ::handleToolCall)
    }

    private fun handleToolCall(exchange: McpSyncServerExchange, request: CallToolRequest): String {
        // A missing argument becomes 0. In PreparedSession a duration of 0 makes the status
        // messages report no time limit.
        val delay = request.longArg(DELAY_KEY) ?: 0
        val maxDuration = request.longArg(MAX_DURATION_KEY) ?: 0

        val writer = StringWriter()
        // use closes the generator before writer.toString() is read, so the JSON is flushed into
        // the writer first.
        ProfilerMcpServer.jsonMapper.createGenerator(writer).use { jsonGenerator ->
            jsonGenerator.writeStartObject()
            jsonGenerator.writeStringProperty(JVM_PARAMETER_KEY, buildJvmParameter(delay, maxDuration))
            jsonGenerator.writeStringProperty("suggestedNextTools", "check_status")
            jsonGenerator.writeEndObject()
        }
        return writer.toString()
    }
}
