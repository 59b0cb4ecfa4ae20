/*
 * Finds a container through a Docker client and works with the JVMs inside it. The constructor
 * resolves the container by name or id. listJvms installs the agent into that container before
 * listing, and findJvm, attachJvm and saveDump build on those listings. Docker output lines go to
 * the server's info log, and lookup failures surface as AttachException. The companion object
 * builds ToolResponse values for the attaching, not-found and error cases.
 */
package com.zendeno.frontend.mcp.tools

import com.install4j.api.context.DefaultUnattendedProgressInterface
import com.install4j.runtime.installer.helper.content.Downloader
import com.zendeno.remote.RemoteMachine
import com.zendeno.attach.AttachableVm
import com.zendeno.frontend.docker.AgentInstaller.AgentDownloadListener
import com.zendeno.frontend.docker.AgentInstaller.AttachPhase
import com.zendeno.frontend.docker.AttachFailure
import com.zendeno.frontend.docker.ContainerFilter
import com.zendeno.frontend.docker.ContainerRuntime
import com.zendeno.frontend.docker.DockerClient
import com.zendeno.frontend.docker.DockerContainer
import com.zendeno.frontend.mcp.ProfilerMcpServer
import java.io.File
import java.io.IOException

internal class ContainerAttacher(containerNameOrId: String) {
    /**
     * Download listener that ignores progress, returns the failing URL unchanged on a download
     * error and creates downloaders with an unattended progress interface.
     */
    class DownloadCallback : AgentDownloadListener {
        override fun onProgress(phase: AttachPhase, bytesDownloaded: Long, totalBytes: Long): Unit = Unit
        override fun onDownloadError(url: String, file: File, machine: RemoteMachine): String = url
        override fun createDownloader(): Downloader = Downloader(3, DefaultUnattendedProgressInterface())
    }

    private val dockerClient = DockerClient(ContainerRuntime.DOCKER) { line: String ->
        ProfilerMcpServer.logInfo("docker output: $line")
    }

    private val container: DockerContainer

    /**
     * One listener instance is shared by agent installation and dumps.
     */
    private val listener: DownloadCallback = DownloadCallback()

    init {
        container = try {
            val allContainers = dockerClient.listContainers(ContainerFilter.ALL).filterIsInstance<DockerContainer>()
            // An exact name or id match wins; otherwise a unique id prefix is accepted
            allContainers.find { it.displayName == containerNameOrId || it.id == containerNameOrId }
                ?: allContainers
                    .filter { it.id.startsWith(containerNameOrId) }
                    .let { matches ->
                        if (matches.size > 1) {
                            // Example: with ids abc123 and abc456, the prefix abc matches both and
                            // fails here, while abc1 picks the first.
                            throw AttachException("ID prefix '$containerNameOrId' matches more than one container")
                        }
                        // No prefix match gives null, which falls through to the not-found error
                        // below.
                        matches.firstOrNull()
                    }
                ?: throw AttachException("Cannot find container with name or id '$containerNameOrId'")
        } catch (e: AttachFailure) {
            // Only AttachFailure is caught here, so the AttachExceptions thrown above pass through
            // unchanged; a null errorMessage becomes an empty message.
            throw AttachException(e.errorMessage ?: "")
        }
    }

    @Throws(IOException::class)
    fun getConnection() = dockerClient.connection()

    fun listJvms(): List<AttachableVm> {
        // The agent is installed on every call, before the listing, so each findJvm lookup
        // installs it again.
        dockerClient.installAgent(container, listener)
        return dockerClient.listJvms(false) { false }.filterIsInstance<AttachableVm>()
    }

    // Without a pid, the JVM with the lowest pid is chosen
    fun findJvm(pid: Long?): AttachableVm? {
        return if (pid != null) {
            // Returns null when no listed JVM has this pid, which callers can turn into
            // notFoundError.
            listJvms().find { it.pid.toLong() == pid }
        } else {
            listJvms().minByOrNull { it.pid }
        }
    }

    fun attachJvm(jvm: AttachableVm) = dockerClient.attachCommand(jvm, "")

    fun saveDump(jvm: AttachableVm, file: File) = dockerClient.dumpJvm(jvm, file, false, listener)

    companion object {
        // A single prebuilt response in the ATTACHING state, shared by every use.
        val attachingError: ToolResponse = ToolResponse.forCheckStatus(
            SessionState.ATTACHING,
            "The profiler is currently attaching to the containerized JVM."
        )

        fun notFoundError(containerName: String, pid: Long?): ToolResponse {
            return if (pid != null) {
                ToolResponse.forPreparing(
                    SessionState.ERROR,
                    "Cannot find a attachable JVM with NSpid $pid in container '$containerName'"
                )
            } else {
                ToolResponse.forPreparing(
                    SessionState.ERROR,
                    "Cannot find a attachable JVM in container '$containerName'"
                )
            }
        }

        fun fromException(e: Exception): ToolResponse {
            ProfilerMcpServer.logError(e)
            // AttachFailure contributes its errorMessage, which prints as null in the text when
            // absent; other exceptions use toString, which includes the class name.
            val message: String? = if (e is AttachFailure) e.errorMessage else e.toString()
            return ToolResponse.forPreparing(
                SessionState.ERROR,
                "An error occurred while attaching to the containerized JVM: $message"
            )
        }
    }
}
