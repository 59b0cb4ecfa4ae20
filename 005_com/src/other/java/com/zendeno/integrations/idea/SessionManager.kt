/*
 * Keeps the IDE's registry of profiling sessions, keyed by session id, and owns the connection
 * through which commands go out and handlers are called back. A session enters the map only after
 * its start command is sent successfully. It leaves the map on removal or when its project closes,
 * and removal also drops its applied call graph and sends a frontend cleanup command. Incoming
 * graph, probe-name and error data are routed to the session named in each command. Callers reach
 * the single instance as an IDE service.
 */
package com.zendeno.integrations.idea

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerAdapter
import com.zendeno.annotations.Marker
import com.zendeno.integrations.client.IntegrationConnection
import com.zendeno.integrations.client.SessionBackend
import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.CleanupFrontendSessionCommand
import com.zendeno.integrations.commands.DataCommand.ClearMethodGraphDataCommand
import com.zendeno.integrations.commands.DataCommand.ErrorDataCommand
import com.zendeno.integrations.commands.DataCommand.MethodGraphDataCommand
import com.zendeno.integrations.commands.DataCommand.ProbeNameDataCommand
import com.zendeno.integrations.commands.FrontendViewKey
import com.zendeno.integrations.commands.GraphConfiguration.CpuConfiguration
import com.zendeno.integrations.commands.ShowFrontendWindowCommand
import com.zendeno.integrations.config.IntegrationConfig
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.idea.graph.CallGraph
import com.zendeno.integrations.idea.graph.GraphManager
import com.zendeno.integrations.idea.source.SourceProvider

@Marker
class SessionManager {

    /**
     * The handlers receive this manager and look sessions up through it. The map-clearing lambda
     * empties the registry without clearing graphs or sending cleanup commands.
     */
    val connection = IntegrationConnection(SessionTransport(), SourceProvider, null, IdeServices,

            SessionReadyHandler(this), SessionManagerClosure3(this), SessionManagerClosure4(this),

            { sessionMap.clear() },

            { command ->
                val session = getSession(command.sessionId)
                // The session is looked up once for all branches. Graph data is passed on even for
                // an unknown session, because handleMethodGraphData does its own lookup. The clear
                // branch skips unknown sessions, and an error notification is still shown with a
                // null project.
                when (command) {
                    is MethodGraphDataCommand -> handleMethodGraphData(command)
                    is ClearMethodGraphDataCommand -> if (session != null) clearMethodGraph(session)
                    is ProbeNameDataCommand -> {
                        session?.components?.updateProbeNames(command.data)
                    }
                    is ErrorDataCommand -> Notification("ZendeNo error",
                            "An error occurred in ZendeNo", command.data, NotificationType.ERROR).notify(session?.project)
                }
            },

            SessionManagerClosure7(this), SessionManagerClosure8(this),

            HprofSessionHandler(this))

    /**
     * Keyed by ProfilingSession.id and read and written without any locking.
     */
    private val sessionMap = mutableMapOf<String, ProfilingSession>()

    init {
        // When a project closes, its sessions are removed first, then ProjectSessionCleaner runs.
        ProjectManager.getInstance().addProjectManagerListener(object : ProjectManagerAdapter() {
            override fun projectClosing(project: Project) {
                closeProjectSessions(project)
                ProjectSessionCleaner.cleanUp(project)
            }
        })
    }

    fun getSession(id: String) = sessionMap[id]

    fun getSessions(): Iterable<ProfilingSession> = sessionMap.values

    /**
     * Stamps the command with the session id and applies the current config before sending. The
     * session is stored only if send reports success, so a failed send leaves the map unchanged
     * and returns false. Registering an id again replaces the earlier entry.
     */
    fun registerSession(command: AbstractProfilingCommand, session: ProfilingSession): Boolean {
        command.sessionId = session.id
        connection.configure(IntegrationConfig.current())
        return if (connection.send(command)) {
            sessionMap[session.id] = session
            true
        }  else false
    }

    /**
     * filterValues builds a new map first, so removeSession can modify sessionMap while its keys
     * are iterated.
     */
    fun closeProjectSessions(project: Project) = sessionMap.filterValues { it.project == project }.keys.forEach(this::removeSession)

    fun removeSession(id: String) {
        // Unknown or already removed ids do nothing, so removing an id twice sends the cleanup
        // command only once.
        val session = sessionMap.remove(id)
        if (session != null) {
            clearMethodGraph(session)
            connection.send(CleanupFrontendSessionCommand(id))
        }
    }

    fun showFrontendWindow(id: String, key: FrontendViewKey? = null) {
        connection.send(ShowFrontendWindowCommand(id, key))
    }

    /**
     * The data is cast before the session check. For a known session, the graph becomes the
     * project's current call graph, tagged with the session id, and the session keeps the CPU
     * configuration. Showing the graph in the frontend is deferred to the event queue.
     */
    fun handleMethodGraphData(command: MethodGraphDataCommand) {
        val graph = getMethodGraph(command)
        val session = getSession(command.sessionId)
        if (session != null) {
            val graphManager = GraphManager.getInstance(session.project)
            graphManager.graph = CallGraph(graph, getCpuConfiguration(command), session.id)
            session.cpuConfiguration = getCpuConfiguration(command)
            ApplicationManager.getApplication().invokeLater {
                session.components.frontend().showGraph(graph.nodes, getCpuConfiguration(command))
            }
        }
    }

    fun clearMethodGraph(session: ProfilingSession) {
        val graphManager = GraphManager.getInstance(session.project)
        // Only a graph this session produced is cleared. For example, removing session "A" leaves
        // a graph tagged "B" in place.
        if (session.id == graphManager.graph?.id) {
            graphManager.graph = null
        }
    }

    /**
     * The cast checks only for MethodGraph; its element type is not verified.
     */
    private fun getMethodGraph(command: MethodGraphDataCommand) = command.data as MethodGraph<MethodDescriptor>

    /**
     * Throws ClassCastException if the configuration is not a CpuConfiguration.
     */
    private fun getCpuConfiguration(command: MethodGraphDataCommand) = command.graphConfiguration as CpuConfiguration

    companion object {

        /**
         * Fetched from the service manager on every access.
         */
        val instance: SessionManager
            get() = ServiceManager.getService(SessionManager::class.java)

        /**
         * Resolved through the service instance on every access.
         */
        val sessionBackend: SessionBackend
            get() = instance.connection.backend()

    }

}
