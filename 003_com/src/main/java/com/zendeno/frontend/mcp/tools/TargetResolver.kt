package com.zendeno.frontend.mcp.tools

import com.zendeno.attach.AttachableVm
import com.zendeno.attach.VmProvider
import com.zendeno.frontend.mcp.ProfilerMcpServer
import io.modelcontextprotocol.spec.McpSchema

/**
 * Resolves the common tool parameters `pid` and `containerNameOrId` and
 * creates the appropriate session via callbacks.
 */
object TargetResolver {

    const val PID_KEY = "pid"
    const val CONTAINER_KEY = "containerNameOrId"

    const val DISCOVERY_HINT = "You can use ${ListJvmsTool.TOOL_NAME} to discover JVMs."

    /** JSON schema property definitions for `pid` and `containerNameOrId`. */
    val propertySchemas: Map<String, Map<String, String>> = mapOf(
        PID_KEY to mapOf(
            "type" to "integer",
            "description" to "The PID of a local JVM process, or the container PID (NSpid) of a JVM inside the specified container. " +
                    "If a container is specified and this is omitted, the topmost JVM in the container is used."
        ),
        CONTAINER_KEY to mapOf(
            "type" to "string",
            "description" to "The name or ID of a Docker container. When specified, profiling attaches to a JVM inside this container."
        )
    )

    /**
     * Resolves the target from the request parameters and calls the matching
     * creator. [createFnContainer] is invoked if a container is given, otherwise
     * [createFnLocal] is invoked if a pid is given; if neither is given, an error is thrown.
     */
    fun <T : SnapshotSession> resolveTarget(
        request: McpSchema.CallToolRequest,
        createFnLocal: (sessionId: Int, pid: Long) -> T,
        createFnContainer: (sessionId: Int, containerNameOrId: String, pid: Long?) -> T
    ): T {
        // Both arguments are read before the session starts, so a missing target is detected
        // inside the session factory.
        val processId = request.longArg(PID_KEY)
        val containerNameOrId = request.stringArg(CONTAINER_KEY)

        return ProfilerMcpServer.startSession { sessionId ->
            if (containerNameOrId.isNullOrEmpty()) {
                // Without a container, a pid of 0 is treated like a missing pid.
                if (processId == null || processId == 0L) {
                    throw MissingArgumentException("Must supply either a pid or a containerNameOrId.")
                }
                createFnLocal(sessionId, processId)
            } else {
                // With a container the pid may be null, leaving JVM selection to the container
                // creator.
                createFnContainer(sessionId, containerNameOrId, processId)
            }
        }
    }

    /**
     * Matches by PID converted to Int, so a Long value outside Int range wraps and could match the
     * wrong PID.
     */
    fun findJvmByPid(pid: Long): AttachableVm? = VmProvider.listAllVms(VmProvider.SessionScope.ALL_SESSIONS).map { AttachableVm.create(it) }
        .filterIsInstance<AttachableVm>()
        .find { it.getId() == pid.toInt() }

    /**
     * A dead process means the PID was wrong; a live one means attaching itself failed.
     */
    fun pidError(processId: Long?): ToolResponse = if (RecordingSession.isProcessDead(processId)) {
        ToolResponse.forPreparing(SessionState.ERROR, "Could not find the PID $processId")
    } else {
        ToolResponse.forPreparing(SessionState.ERROR, "Cannot attach to PID $processId")
    }

    /**
     * The order decides which single message is reported when several conflicts apply; null means
     * the JVM can be attached to.
     */
    fun protocolConflictMessage(jvm: AttachableVm): String? = when {
        !jvm.isProtocolCompatible() -> "Another version of ZendeNo is connected."
        jvm.isOffline() -> "The JVM is already profiled in offline mode."
        jvm.isConnectedToGui() -> "Another UI is already connected to the profiling agent."
        else -> null
    }
}
