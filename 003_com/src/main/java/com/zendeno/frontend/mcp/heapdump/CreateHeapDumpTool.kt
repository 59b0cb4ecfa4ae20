/*
 * Registers an MCP tool that starts a heap dump of a JVM and returns that task's status text right
 * away. `toolSpecification` builds the tool from `TargetResolver`'s property schemas, with no
 * required field, and passes `execute` to `ProfilerMcpServer.createToolSpecification`. `execute`
 * lets `TargetResolver` read the request and call one of two task factories. Loading then goes on
 * in the background, and clients poll `check_status` before calling `get_heap_data`.
 */
package com.zendeno.frontend.mcp.heapdump

import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.SessionState
import com.zendeno.frontend.mcp.tools.TargetResolver
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema

class CreateHeapDumpTool {
    companion object {
        const val TOOL_NAME = "create_heap_dump"
    }

    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        val tool = io.modelcontextprotocol.spec.McpSchema.Tool.builder()
            .name(TOOL_NAME)
            .description(
                "Dump the heap of a locally running JVM or of a JVM inside a Docker container to an HPROF file "
                        + "and load it for analysis. You must call check_status to check the loading progress "
                        + "and - after this returns '${SessionState.DATA_READY}' - retrieve data with " +
                        "${HeapDataTool.TOOL_NAME}. You can use list_jvms to discover JVMs."
            )
            .inputSchema(
                io.modelcontextprotocol.spec.McpSchema.JsonSchema(
                    "object",
                    TargetResolver.propertySchemas,
                    emptyList<String>(),
                    false,
                    emptyMap<String?, Any?>(),
                    emptyMap<String?, Any?>()
                )
            )
            .build()

        return ProfilerMcpServer.createToolSpecification(tool, this::execute)
    }

    private fun execute(exchange: McpSyncServerExchange, request: McpSchema.CallToolRequest): String {
        // The two-argument factory gets only an id and an optional pid. The three-argument one
        // also gets a container name or id and builds the container-based `HeapDumpTask`.
        val task = TargetResolver.resolveTarget(
            request,
            { id, pid -> HeapDumpTask2(id, pid) },
            { id, container, pid -> HeapDumpTask(id, container, pid) })
        // Returns the non-detailed status at once, without waiting for the dump to finish.
        return task.statusText(false)
    }
}
