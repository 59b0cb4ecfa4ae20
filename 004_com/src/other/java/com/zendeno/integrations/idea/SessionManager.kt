/*
 * Keeps the profiler sessions known to the IDE in a map keyed by session id and routes every event
 * from the profiler bridge to the matching session. A session enters the map only when sendCommand
 * sends a command for it successfully. It leaves the map through removeSession, when its project
 * closes, or when the bridge disconnects and the whole map is cleared. Most callbacks do their
 * work on the UI thread through invokeLater, while onData, onDisconnected and
 * onProfiledPackagesRequest run on the thread the bridge calls them from. Method graph data
 * becomes the project's current graph, tagged with the session id so that only that session can
 * clear it.
 */
package com.zendeno.integrations.idea

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.zendeno.annotations.IntegrationTag
import com.zendeno.integrations.bridge.BridgeLogging
import com.zendeno.integrations.bridge.BridgeSettings
import com.zendeno.integrations.bridge.ProfilerBridge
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
import com.zendeno.integrations.idea.graph.AppliedGraph
import com.zendeno.integrations.idea.graph.GraphManager
import com.zendeno.integrations.idea.source.SourceNavigator

@IntegrationTag
class SessionManager
{
    // The third bridge callback is left at its default value.
    val bridge = ProfilerBridge({ message, e ->
        PluginLog.logError(message, e)
        // The error is logged right away, and the notification is queued with invokeLater so that
        // it is shown on the UI thread.
        ApplicationManager.getApplication().invokeLater(ErrorNotification(message, e))
    }, { navigationCommand -> SourceNavigator.navigate(navigationCommand) }, onProfilingCommand = { profilingCommandId -> ApplicationManager.getApplication().invokeLater(ProfilingCommandTask(profilingCommandId)) }, onSessionStarted = { sessionId ->
        ApplicationManager.getApplication().invokeLater {
            // An id missing from the map, because it was never registered or was already removed,
            // makes the event a no-op.
            getSession(sessionId)?.let {
                it.onStarted()
                // Both steps run in the same UI task, and onStarted always runs before
                // SessionCallback is handed to runWhenReady.
                it.runWhenReady(SessionCallback(it))
            }
        }
    }, onShowSession = { sessionId -> ApplicationManager.getApplication().invokeLater { if (!getSettings().isFrontendDisabled()) getSession(sessionId)?.requestFocus() } }, onSessionStopped = { sessionId -> ApplicationManager.getApplication().invokeLater { getSession(sessionId)?.onStopped() } }, onDisconnected = { sessions.clear() }, onData = { command ->
        val session = getSession(command.sessionId)

        when (command) {
            is MethodGraphDataCommand     -> handleMethodGraphData(command)
            is ClearMethodGraphDataCommand -> if (session != null) {
                // This resets the project's current graph only if that graph belongs to this
                // session, and unknown sessions are ignored.
                clearMethodGraph(session)
            }

            is ProbeNameDataCommand       -> session?.frontend?.setProbeNames(command.data)

            is ErrorDataCommand           -> Notification("ZendeNo error", "An error occurred in ZendeNo", command.data, NotificationType.ERROR).notify(session?.project)
        }
    }, onSyncRecordings = {
        ApplicationManager.getApplication().invokeLater {
            // Recording syncs for unknown sessions are dropped.
            getSession(it.sessionId)?.frontend?.syncRecordings(it)
        }
    }, onSessionUpdated = { sessionId -> ApplicationManager.getApplication().invokeLater { getSession(sessionId)?.onUpdated() } }, onCreateHprofSession = { command ->
        ApplicationManager.getApplication().invokeLater {
            getSession(command.sessionId)?.let {
                it.project?.let {
                    // The snapshot is opened only when the session is known and has a project;
                    // otherwise the command does nothing.
                    HeapSnapshotOpener.open(command.snapshotFile, it, command.customizeHeapAnalysisOptions, command.deobfuscate, true)
                }
            }
        }
    }, onProfiledPackagesRequest = { command ->
        getSession(command.sessionId)?.project?.let {
            // This runs on the bridge's calling thread, not through invokeLater, and an unknown
            // session or null project yields an empty list.
            ProfiledPackages.collect(it)
        } ?: emptyList()
    })

    // Keyed by ProfilerSession.id and filled only by sendCommand.
    private val sessions = mutableMapOf<String, ProfilerSession>()

    init
    {
        // Bridge errors go both to the plugin log and to stderr.
        BridgeLogging.setErrorHandler { t ->

                        PluginLog.logError(t)
                        t.printStackTrace()
        }

        BridgeLogging.setMessageHandler { p ->
            PluginLog.getLogger().info(p)
                        System.err.println(p)
        }

        val busConnection = ApplicationManager.getApplication().messageBus.connect()

        busConnection.subscribe(ProjectManager.TOPIC, object : ProjectManagerListener
        {
            override fun projectClosing(project: Project)
            {
                // Sessions are removed, and their cleanup commands sent, before ProjectCleanup
                // runs for the closing project.
                closeProjectSessions(project)

                ProjectCleanup.onProjectClosing(project)
            }
        })
    }

    // Returns null for unknown ids, and every bridge callback relies on that to skip stale events.
    fun getSession(id: String) = sessions[id]
    // The values view reflects later additions and removals in the map.
    fun getSessionValues(): Iterable<ProfilerSession> = sessions.values

    fun sendCommand(command: AbstractProfilingCommand, session: ProfilerSession): Boolean
    {
        command.sessionId = session.id
        // The bridge is reconfigured from the current IntegrationConfig before every send, so
        // configuration changes apply to the next command.
        bridge.configure(IntegrationConfig.current())

        if (bridge.send(command))
        {
            // A failed send leaves the map untouched, so later bridge events for that id are
            // dropped, and a repeated id replaces the earlier session.
            sessions[session.id] = session
            return true
        }

        return false
    }

    fun closeProjectSessions(project: Project)
    {
        // filterValues builds a separate map first, so removeSession can change sessions during
        // this forEach.
        sessions.filterValues { it.project == project }.forEach { p -> removeSession(p.key) }
    }

    fun removeSession(id: String)
    {
        // Removing an unknown id does nothing; no graph is cleared and no cleanup command is sent.
        sessions.remove(id)?.let {
            clearMethodGraph(it)

            bridge.send(CleanupFrontendSessionCommand(id))
        }
    }

    fun showFrontendWindow(id: String, key: FrontendViewKey? = null)
    {
        // The id is sent without checking that the session is registered.
        bridge.send(ShowFrontendWindowCommand(id, key))
    }

    fun handleMethodGraphData(command: MethodGraphDataCommand)
    {
        val graph = getMethodGraph(command)
        val session = getSession(command.sessionId)

        if (session != null)
        {
            // The session id stored in AppliedGraph is what clearMethodGraph compares against
            // later.
            GraphManager.getInstance(session.project).currentGraph = AppliedGraph(graph, extractCpuConfiguration(command), session.id)
            session.applyCpuConfiguration(extractCpuConfiguration(command))
            // Only the graph view update is deferred to the UI thread; the graph and configuration
            // above are set immediately.
            ApplicationManager.getApplication().invokeLater { session.frontend.graphView.showGraph(graph.nodes, extractCpuConfiguration(command)) }
        }
    }

    fun clearMethodGraph(session: ProfilerSession)
    {
        val manager = GraphManager.getInstance(session.project)

        // For example, if the current graph was applied for session "A", clearing "B" keeps it and
        // clearing "A" sets it to null; a null current graph never matches.
        if (session.id == manager.currentGraph?.sessionId) manager.currentGraph = null
    }

    // Throws ClassCastException if the configuration is not a CpuConfiguration.
    private fun extractCpuConfiguration(command: MethodGraphDataCommand) = command.graphConfiguration as CpuConfiguration

    private fun getMethodGraph(command: MethodGraphDataCommand): MethodGraph<MethodDescriptor> = command.data as MethodGraph<MethodDescriptor>

    companion object
    {
        // The single SessionManager is obtained as an application service, so all callers share
        // one session map and bridge.
        fun getInstance(): SessionManager = ServiceManager.getService(SessionManager::class.java)

        fun getSettings(): BridgeSettings = getInstance().bridge.settings
    }
}
