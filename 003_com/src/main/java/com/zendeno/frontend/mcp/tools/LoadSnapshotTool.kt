/*
 * Handles the load_snapshot tool call by checking the snapshot path and an optional baseline path,
 * then starting a file-backed session through ProfilerMcpServer.startSession. The reply is the new
 * session's status text. The tool description tells clients to poll check_status until the session
 * reports DATA_READY. Both paths pass the same absolute-path and file checks before any session is
 * created.
 */
package com.zendeno.frontend.mcp.tools

import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.ProfilerMcpServer.createToolSpecification
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema
import java.io.File

class LoadSnapshotTool {
    companion object {
        const val TOOL_NAME = "load_snapshot"
        const val BASELINE_FILE_PATH_KEY = "baselineFilePath"
    }

    fun createToolSpecification() =
        McpSchema.Tool.builder()
            .name(TOOL_NAME)
            .description(
                "Load an existing .jps, .hprof, or .jfr file for analysis. " +
                        "You must call check_status to check the loading progress " +
                        "and - after this returns '${SessionState.DATA_READY}' - retrieve data with the get_* tools."
            )
            .inputSchema(
                McpSchema.JsonSchema(
                    "object",
                    mapOf(
                        "filePath" to mapOf(
                            "type" to "string",
                            "description" to "The absolute path to the snapshot file"
                        ),
                        BASELINE_FILE_PATH_KEY to mapOf(
                            "type" to "string",
                            "description" to "An optional baseline snapshot for performance comparisons"
                        )
                    ),
                    listOf("filePath"),
                    false,
                    emptyMap<String, Object>(),
                    emptyMap<String, Object>()
                )
            )
            .build()
            .let { createToolSpecification(it, ::handleCall) }

    private fun handleCall(exchange: McpSyncServerExchange, request: McpSchema.CallToolRequest): String {
        return loadSnapshot(request)
    }

    private fun loadSnapshot(request: McpSchema.CallToolRequest): String {
        val snapshotFile = resolveSnapshotFile(request.requireStringArg("filePath"))
        // A baseline path passes the same checks as filePath, so a relative or missing baseline
        // fails the call before any session starts.
        val baselineFilePath = request.stringArg(BASELINE_FILE_PATH_KEY)?.let(::resolveSnapshotFile)

        // A comparison needs matching extensions, and both must be jps or jfr. So a.jfr with b.jfr
        // passes, a.jps with b.jfr fails, and two .hprof files fail. A name with no dot yields the
        // whole name as its extension, so it is also rejected.
        if (baselineFilePath != null && (baselineFilePath.name.substringAfterLast(".") != snapshotFile.name.substringAfterLast(
                "."
            ) || snapshotFile.name.substringAfterLast(".") !in listOf("jps", "jfr"))
        ) {
            throw MissingArgumentException("Only two .jps or two .jfr snapshot can be compared.")
        }

        // The second argument is true only when no baseline was given.
        val fileSnapshotSession = ProfilerMcpServer.startSession { sessionId ->
            SnapshotSession.FileSnapshotSession(
                sessionId,
                baselineFilePath == null,
                snapshotFile,
                baselineFilePath
            )
        }
        // false marks this as a status query, not a stop request.
        return fileSnapshotSession.statusText(false)
    }

    @Throws(MissingArgumentException::class)
    private fun resolveSnapshotFile(snapshotFile: String): File = File(snapshotFile).let {
        // Relative paths are rejected first. Directories and missing paths then fail isFile. For
        // example, "data.jps" gives "data.jps is not absolute".
        if (!it.isAbsolute) {
            throw MissingArgumentException("$it is not absolute")
        } else if (!it.isFile) {
            throw MissingArgumentException("$it not found")
        }
        it
    }
}
