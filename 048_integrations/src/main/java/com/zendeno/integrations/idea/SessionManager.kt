/*
 * Tracks active profiling sessions by name and relays messages between the IDE and the ZendeNo
 * process through an IdeSession router. A session enters the map only after its start command is
 * sent successfully. It leaves the map through closeSession, when its project closes, or when the
 * router reports shutdown. Incoming method graph data becomes the project's GraphManager index and
 * is then pushed to the session's graph panel on the event dispatch thread.
 */
package com.zendeno.integrations.idea

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.zendeno.annotations.PluginComponent
import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.CleanupFrontendSessionCommand
import com.zendeno.integrations.commands.DataCommand.ClearMethodGraphDataCommand
import com.zendeno.integrations.commands.DataCommand.ErrorDataCommand
import com.zendeno.integrations.commands.DataCommand.MethodGraphDataCommand
import com.zendeno.integrations.commands.DataCommand.ProbeNameDataCommand
import com.zendeno.integrations.commands.FrontendViewKey
import com.zendeno.integrations.commands.GraphConfiguration.CpuConfiguration
import com.zendeno.integrations.commands.ShowFrontendWindowCommand
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.idea.graph.GraphManager
import com.zendeno.integrations.idea.graph.MethodNodeIndex
import com.zendeno.integrations.idea.source.SourceNavigator
import com.zendeno.integrations.serialization.IdeSession
import com.zendeno.integrations.serialization.ZendeNoRelease
import com.zendeno.integrations.util.ZendeNoLocator
import com.zendeno.integrations.util.errorHandler
import com.zendeno.integrations.util.logHandler

/**
 * Manages profiling sessions and their communication with ZendeNo.
 */
@PluginComponent
class SessionManager {

    /**
     * Keyed by session name, so a second registration with the same name replaces the earlier
     * session.
     */
    private val sessions = mutableMapOf<String, ProfilerSession>()

    /**
     * The data handler resolves the session once, up front. Clear and probe-name data for unknown
     * sessions are dropped, but error notifications are still shown, with no project. Shutdown
     * only empties the map, skipping the graph clearing and cleanup command that closeSession
     * sends.
     */
    val router = IdeSession(
        navigationHandler = { SourceNavigator.navigateToCommand(it) },
        connectedHandler = {
        },
        errorHandler = { message, _ ->
            Logger.getInstance(SessionManager::class.java).debug(message)
        },
        disconnectedHandler = {
        },
        shutdownHandler = {
            sessions.clear()
        },
        dataHandler = {
            val session = findSession(it.sessionId)
            when (it) {
                is MethodGraphDataCommand -> handleMethodGraphData(it)
                is ClearMethodGraphDataCommand -> if (session != null) {
                    clearGraph(session)
                }
                is ProbeNameDataCommand -> session?.model?.updateProbeGroups(it.data)
                is ErrorDataCommand -> {
                    Notification(
                        "ZendeNo error",
                        "An error occurred in ZendeNo",
                        it.data,
                        NotificationType.ERROR
                    ).notify(session?.project)
                }
            }
        },
        createHprofSessionHandler = {
            ApplicationManager.getApplication().invokeLater {
                // The lookup runs on the event dispatch thread, so a session closed before then
                // loads nothing.
                findSession(it.sessionId)?.project?.let { project ->
                    loadSnapshot(it.snapshotFile, project, it.customizeHeapAnalysisOptions, it.deobfuscate, true)
                }
            }
        },
        profiledPackagesCalculator = { findSession(it.sessionId)?.project?.let { p -> getRootPackages(p) } ?: emptyList() },
    )

    init {
        // Replaces the no-op defaults of the global debug hooks in the util package.
        errorHandler = { it.printStackTrace() }
        logHandler = { println(it) }
        val application = ApplicationManager.getApplication()
        application.messageBus.connect().subscribe(ProjectManager.TOPIC, object : ProjectManagerListener {
            override fun projectClosing(project: Project) {
                // Sessions are closed before the project's panels are disposed.
                closeProjectSessions(project)
                disposeAllPanels(project)
            }
        })
    }

    fun findSession(id: String): ProfilerSession? = sessions[id]

    fun listSessions(): Iterable<ProfilerSession> {
        return sessions.values
    }

    /**
     * Stamps the command with the session name and refreshes the executable path before sending.
     * If sending fails, the session is not stored and false is returned.
     */
    fun registerSession(command: AbstractProfilingCommand, session: ProfilerSession): Boolean {
        command.sessionId = session.sessionName
        router.executablePath = ZendeNoLocator.getExecutablePath()
        return if (router.sendCommand(command)) {
            sessions[session.sessionName] = session
            true
        } else false
    }

    fun closeProjectSessions(project: Project) {
        // filterValues builds a separate map, so closeSession can remove entries from sessions
        // while this loop runs.
        sessions.filterValues { it.project == project }
            .forEach { (id, _) -> closeSession(id) }
    }

    fun closeSession(id: String) {
        // Unknown ids do nothing, so closing the same session twice sends the cleanup command only
        // once.
        sessions.remove(id)?.let { session ->
            clearGraph(session)
            router.send(CleanupFrontendSessionCommand(id))
        }
    }

    fun showFrontendWindow(id: String, selectedViewKey: FrontendViewKey? = null) {
        router.send(ShowFrontendWindowCommand(id, selectedViewKey))
    }

    fun handleMethodGraphData(command: MethodGraphDataCommand) {
        // The graph is extracted even when no session matches, but then nothing is updated.
        val graph = extractMethodGraph(command)
        findSession(command.sessionId)?.let { session ->
            GraphManager.getInstance(session.project)
                .index = MethodNodeIndex(graph, extractCpuConfiguration(command), session.sessionName)
            session.cpuConfiguration = extractCpuConfiguration(command)
            // The index was replaced immediately on the calling thread, while the panel update
            // waits in the event dispatch queue.
            ApplicationManager.getApplication().invokeLater {
                session.model.graphPanel.setGraphData(graph.nodes, extractCpuConfiguration(command))
            }
        }
    }

    fun clearGraph(session: ProfilerSession) {
        val manager = GraphManager.getInstance(session.project)
        // Drops the index only when it belongs to this session, so closing one session leaves
        // another session's graph in place.
        if (session.sessionName == manager.index?.sessionId) {
            manager.index = null
        }
    }

    private fun extractMethodGraph(command: MethodGraphDataCommand): MethodGraph<MethodDescriptor> {
        @Suppress("UNCHECKED_CAST")
        return command.data as MethodGraph<MethodDescriptor>
    }

    /**
     * Expects a CpuConfiguration, and any other graph configuration makes this cast throw.
     */
    private fun extractCpuConfiguration(command: MethodGraphDataCommand) = command.graphConfiguration as CpuConfiguration

    companion object {

        fun getInstance(): SessionManager = ServiceManager.getService(
            SessionManager::class.java
        )

        /**
         * Fetched from the router on every access through the service instance.
         */
        val versionInfo: ZendeNoRelease
            get() = getInstance().router.getConfig()

    }
}
