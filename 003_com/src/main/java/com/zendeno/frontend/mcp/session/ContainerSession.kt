/*
 * Records from a JVM that runs inside a container. attach creates a ContainerAttacher and turns an
 * AttachException into an error status. finishRecording uses that client to find the JVM by
 * process id. It connects to an agent that is already listening, or attaches to obtain an address,
 * and then starts recording through the base class. It then hands over to the base class to save
 * the snapshot. Each step writes the status shared with the base class, and later steps run only
 * while that status is not closed.
 */
package com.zendeno.frontend.mcp.session

import com.welneria.net.remote.settings.ConnectionSettings
import com.zendeno.core.base.client.RemoteConnection as Connector
import com.zendeno.frontend.mcp.tools.AttachException
import com.zendeno.frontend.mcp.tools.ContainerAttacher
import com.zendeno.frontend.mcp.tools.SessionState
import com.zendeno.frontend.mcp.tools.TargetResolver
import com.zendeno.frontend.mcp.tools.ToolResponse
import com.zendeno.frontend.remote.RemoteConnections
import javax.net.SocketFactory
import kotlin.concurrent.withLock

/**
 * The session starts with ContainerAttacher.attachingError as its status until finishRecording
 * replaces it.
 */
internal class ContainerSession(id: Int, private val containerNameOrId: String, pid: Long?) : RecordingSession(id, pid, ContainerAttacher.attachingError) {
    private var dockerClient: ContainerAttacher? = null

    override fun attach() {
        try {
            dockerClient = ContainerAttacher(containerNameOrId)
        } catch (e: AttachException) {
            status = ToolResponse.forPreparing(SessionState.ERROR, e.userMessage)
        }
    }

    override fun finishRecording() {
        // If attach failed, the client is null and nothing is recorded or saved.
        val client = dockerClient ?: return
        try {
            val jvmDescriptor = client.findJvm(processId)
            val inSocket = ConnectionSettings(8849)
            // The container connection is used as transport; host and port are filled in below
            // from the descriptor or the attach result.
            inSocket.setTransport(client.connection)
            if (jvmDescriptor == null) {
                lock.withLock {
                    status = ContainerAttacher.notFoundError(containerNameOrId, processId)
                }
            } else {
                // A non-null reason means this JVM cannot be used, so an error status is set
                // instead of a connection.
                val reason = TargetResolver.protocolConflictMessage(jvmDescriptor)
                if (reason != null) {
                    lock.withLock { status = ToolResponse.forPreparing(SessionState.ERROR, reason) }
                } else if (jvmDescriptor.isAgentListening) {
                    inSocket.setHost(jvmDescriptor.host)
                    inSocket.setPort(jvmDescriptor.port)
                } else {
                    val address = client.attachJvm(jvmDescriptor)
                    inSocket.setHost(address.host)
                    inSocket.setPort(address.port)
                }
            }

            // Covers the not-found and conflict branches above, which set their status before this
            // check.
            if (!status.status.isClosed) {
                startRecording(
                    Connector.ConnectionSettings(
                        ConnectionSettings.DEFAULT_ADDRESS,
                        ConnectionSettings.SOCKET_FACTORY as SocketFactory,
                        -1,
                        RemoteConnections.toConnectionData(inSocket)
                    )
                )
            }
        } catch (e: Exception) {
            // Any failure from finding, attaching or starting is turned into a status by
            // ContainerAttacher.fromException.
            status = ContainerAttacher.fromException(e)
        }
        // The inherited step saves the snapshot. It blocks until a stop is requested or the
        // connection ends, so it is skipped once the status is closed.
        if (!status.status.isClosed) {
            super.finishRecording()
        }
    }
}
