/*
 * Attaches to an already running JVM, chosen by process ID, so recording can start in it. attach
 * resolves the JVM and rejects one that is already connected to the UI or carries an incompatible
 * agent. It loads the agent on a free port when none is present, then stores the connection in
 * attachResult. Each failure instead sets an ERROR status.
 */
package com.zendeno.frontend.mcp.session

import com.zendeno.core.comm.internal.AgentConnector
import com.zendeno.core.connection.attach.AttachConnection
import com.zendeno.attach.AttachFailedException
import com.zendeno.frontend.SessionSettingsFactory
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.SessionState
import com.zendeno.frontend.mcp.tools.TargetResolver
import com.zendeno.frontend.mcp.tools.ToolResponse

class StartRecordingTool(id: Int, pid: Long) : AttachRecordingSession(id,
    pid, ToolResponse.forCheckStatus( SessionState.RECORDING, "Recording has been started and will continue until the JVM terminates or until stopped with the check_status tool."),
    null) {
    override fun attach() {
        try {
            // processId!! throws if processId is unset, and the catch below turns that into an
            // ERROR status.
            val currentPid = processId!!
            val jvmTarget = TargetResolver.findJvmByPid(currentPid)
            if (jvmTarget == null) {
                status = TargetResolver.pidError(currentPid)
                return
            }

            if (jvmTarget.isConnectedToGui) {
                status = ToolResponse.forPreparing(SessionState.ERROR, "The PID $processId is being profiled by another session or the UI.")
                return
            }
            if (!jvmTarget.isProtocolCompatible) {
                status = ToolResponse.forPreparing(SessionState.ERROR, "An incompatible ZendeNo agent has been loaded in PID $processId.")
                return
            }

            val jvmPid: Int
            val listenPort: Int
            // Without an agent, a random free port is chosen and the agent is attached listening
            // on it. Otherwise the agent's existing profiling port is reused. Either way, the port
            // is what goes into pid.
            if (!jvmTarget.isAgentLoaded) {
                jvmPid = AgentConnector.findRandomFreePort()
                jvmTarget.attachHotspot(jvmPid, "")
                listenPort = jvmPid
            } else {
                jvmPid = jvmTarget.profilingPort
                listenPort = jvmTarget.profilingPort
            }
            pid = jvmPid

            val attachr = AttachConnection.AttachResult.create(SessionSettingsFactory.create(jvmOptions()), listenPort)
            attachResult = attachr
        } catch (e: Exception) {
            // Exceptions after a cancelled load, and AttachFailedException, are not logged, but
            // they still end in ERROR.
            if (!isLoadCancelled && e !is AttachFailedException) {
                ProfilerMcpServer.logError(e)
            }
            status = ToolResponse.forPreparing(SessionState.ERROR, "An error occurred during attach")
        }
        finally {
            // Runs on every path, including the early returns, so lastAccessNanos is refreshed
            // after each attach attempt.
            lastAccessNanos = System.nanoTime()
        }
    }
}
