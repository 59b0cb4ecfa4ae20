/*
 * Keeps the live profiling sessions and owns the SessionController that exchanges commands through
 * a CommandTransport. registerSession stamps a command with the session's id, connects and sends
 * it, and tracks the session only if the send succeeds; removeSession clears its method graph and
 * sends a cleanup command. Controller callbacks look sessions up by id, mostly on the UI thread
 * through invokeLater, and do nothing for ids not in the map. Method graph data goes both to the
 * project's GraphManager, tagged with the session id, and to the session's viewer. Closing a
 * project removes its sessions before ProjectCleaner runs.
 */
package com.zendeno.integrations.idea

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.callbacks.SessionIdListener
import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.CleanupFrontendSessionCommand
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.FrontendViewKey
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.commands.ShowFrontendWindowCommand
import com.zendeno.integrations.connection.ConnectionSettings
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.idea.graph.AppliedGraph
import com.zendeno.integrations.idea.graph.GraphManager
import com.zendeno.integrations.idea.source.SourceRoots
import com.zendeno.integrations.session.SessionController
import com.zendeno.integrations.session.SessionSettings

@Instrumented
class SessionManager {

    /**
     * Built once in init; every outgoing command and every incoming callback in this class passes
     * through it.
     */
    val controller: SessionController

    /**
     * Keyed by sessionId and filled only by registerSession, so a session whose registering send
     * failed is never looked up.
     */
    private val sessions = mutableMapOf<String, ProfilingSession>()

    val allSessions: Iterable<ProfilingSession>
        get() = sessions.values

    companion object {
        fun getInstance(): SessionManager {
            return ServiceManager.getService(SessionManager::class.java)
        }

        /**
         * Resolves the service on each access, so it always reads the current controller's
         * settings.
         */
        val settings: SessionSettings
            get() = getInstance().controller.sessionSettings()
    }

    init {
        controller = SessionController(
                CommandTransport(),
                SourceRoots,
                null,
                LogSink,
                object : SessionIdListener {
                    // Runs on the UI thread; for a known id the session is reset first and only
                    // then given a ReadyCallback.
                    override fun onSessionId(sessionId: String) {
                        ApplicationManager.getApplication().invokeLater {
                            getSessionById(sessionId)?.let { session ->
                                session.reset()
                                session.onReady(ReadyCallback(session))
                            }
                        }
                    }
                },
                { sessionId ->
                    ApplicationManager.getApplication().invokeLater {
                        // Recording is started only while the settings report it as not enabled.
                        if (!settings.isRecordingEnabled) {
                            getSessionById(sessionId)?.startRecording()
                        }
                    }
                },
                { sessionId ->
                    ApplicationManager.getApplication().invokeLater {
                        getSessionById(sessionId)?.stopRecording()
                    }
                },
                {
                    // Drops every tracked session at once, without the graph clearing or cleanup
                    // command that removeSession does.
                    sessions.clear()
                },
                { command ->
                    val session = getSessionById(command.sessionId)
                    // Unlike most callbacks this one is not wrapped in invokeLater, which is why
                    // updateMethodGraph defers its own viewer update.
                    when (command) {
                        is DataCommand.MethodGraphDataCommand -> updateMethodGraph(command)
                        is DataCommand.ClearMethodGraphDataCommand -> session?.let {
                            clearMethodGraph(it)
                        }
                        is DataCommand.ProbeNameDataCommand -> session?.viewer?.updateProbeNames(command.data as MutableList<String>)
                        is DataCommand.ErrorDataCommand -> {
                            val notification = Notification(
                                "ZendeNo error",
                                "An error occurred in ZendeNo",
                                command.data,
                                NotificationType.ERROR
                            )
                            // When the session id is unknown the project is null, so the
                            // notification is not tied to any project.
                            notification.notify(session?.project)
                        }
                    }
                },
                { command ->
                    ApplicationManager.getApplication().invokeLater {
                        val session = getSessionById(command.sessionId)
                        session?.viewer?.syncRecordings(command)
                    }
                },
                { sessionId ->
                    ApplicationManager.getApplication().invokeLater {
                        getSessionById(sessionId)?.refreshProbes()
                    }
                },
                { command ->
                    ApplicationManager.getApplication().invokeLater {
                        getSessionById(command.sessionId)?.let { session ->
                            session.project?.let { project ->
                                HeapDumpImporter.importSnapshot(
                                    command.snapshotFile,
                                    project,
                                    command.customizeHeapAnalysisOptions,
                                    command.deobfuscate,
                                    true
                                )
                            }
                        }
                    }
                }
        )
        val application = ApplicationManager.getApplication()
        application.messageBus.connect().subscribe(
            ProjectManager.TOPIC,
            object : ProjectManagerListener {
                override fun projectClosing(project: Project) {
                    // Sessions are removed while the project is still open, so clearMethodGraph
                    // can still reach its GraphManager before ProjectCleaner runs.
                    closeSessionsForProject(project)
                    ProjectCleaner.clean(project)
                }
            }
        )
    }

    fun getSessionById(id: String): ProfilingSession? {
        return sessions[id]
    }

    /**
     * Connects with the current settings on every call; if send returns false the map is left
     * unchanged and false is returned.
     */
    fun registerSession(command: AbstractProfilingCommand, session: ProfilingSession): Boolean {
        command.sessionId = session.sessionId
        controller.connect(ConnectionSettings.current())
        return if (controller.send(command)) {
            sessions[session.sessionId] = session
            true
        } else {
            false
        }
    }

    fun closeSessionsForProject(project: Project) {
        // filter builds a separate map, so removeSession can delete entries from sessions while
        // this loop iterates.
        sessions.filter { it.value.project == project }.forEach { removeSession(it.key) }
    }

    fun removeSession(id: String) {
        // An id that is not tracked is ignored, so no cleanup command is sent twice for the same
        // session.
        val session = sessions.remove(id)
        if (session != null) {
            clearMethodGraph(session)
            controller.send(CleanupFrontendSessionCommand(id) as Command<*>)
        }
    }

    fun showFrontendWindow(id: String, key: FrontendViewKey? = null) {
        // Sent without checking that the id belongs to a tracked session.
        controller.send(ShowFrontendWindowCommand(id, key) as Command<*>)
    }

    /**
     * The graph is stored in the project's GraphManager even when the viewer update later runs;
     * the cast helpers throw ClassCastException if the command carries other data types.
     */
    fun updateMethodGraph(command: DataCommand.MethodGraphDataCommand) {
        val graph = getMethodGraph(command)
        getSessionById(command.sessionId)?.let { session ->
            GraphManager.getInstance(session.project).graph =
                AppliedGraph(graph, getCpuConfiguration(command), session.sessionId)
            session.cpuConfiguration = getCpuConfiguration(command)
            // Only the viewer redraw is deferred to the UI thread; the GraphManager and
            // cpuConfiguration assignments happen on the calling thread.
            ApplicationManager.getApplication().invokeLater {
                val viewer = session.viewer
                viewer.graphView.updateGraph(graph.nodes, getCpuConfiguration(command))
            }
        }
    }

    fun clearMethodGraph(session: ProfilingSession) {
        val manager = GraphManager.getInstance(session.project)
        // Clears only a graph owned by this session: if the project's graph is tagged "B",
        // removing session "A" leaves it in place.
        if (session.sessionId == manager.graph?.sessionId) {
            manager.graph = null
        }
    }

    private fun getMethodGraph(command: DataCommand.MethodGraphDataCommand): MethodGraph<MethodDescriptor> {
        // Unchecked cast: only MethodGraph itself is checked at runtime, not its MethodDescriptor
        // type argument.
        return command.data as MethodGraph<MethodDescriptor>
    }

    private fun getCpuConfiguration(command: DataCommand.MethodGraphDataCommand): GraphConfiguration.CpuConfiguration {
        return command.graphConfiguration as GraphConfiguration.CpuConfiguration
    }
}
