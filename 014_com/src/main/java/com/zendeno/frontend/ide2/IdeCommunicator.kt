/*
 * Connects the profiler frontend to an IDE plugin over a local socket and carries commands in both
 * directions. A daemon thread connects, lets the serializer perform the handshake that yields the
 * IDE's capabilities, then reads commands in an endless loop. Data requests are answered by the
 * owning session's command bridge using a shared thread pool. All other commands are handed to the
 * Swing event thread, where they start or attach sessions, load snapshots, show errors or change
 * recording. Frames are tracked by session id through weak references and are only returned while
 * they still show that id.
 */
package com.zendeno.frontend.ide2

import com.welneria.framework.gui.CascadingFrame
import com.welneria.framework.util.StringUtils
import com.zendeno.core.data.DataUnavailableException
import com.zendeno.export.JreInstall
import com.zendeno.frontend.FrontendApplication
import com.zendeno.frontend.IconLoader
import com.zendeno.frontend.SessionFrame
import com.zendeno.frontend.views.cpu.callgraph.CallGraphPanel
import com.zendeno.frontend.session.jvm.validation.JvmValidator
import com.zendeno.frontend.session.ConfigurationException
import com.zendeno.frontend.views.ProfilerWindow
import com.zendeno.frontend.views2.CpuView
import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.AttachProfilingCommand
import com.zendeno.integrations.commands.CancelCommand
import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.CleanupCommand
import com.zendeno.integrations.commands.CleanupFrontendSessionCommand
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.ConnectedCommand
import com.zendeno.integrations.commands.CreateHprofSessionCommand
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.DisconnectedCommand
import com.zendeno.integrations.commands.FrontendViewKey
import com.zendeno.integrations.commands.LoadSnapshotCommand
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.commands.NeedsWindowActivation
import com.zendeno.integrations.commands.PidCommand
import com.zendeno.integrations.commands.ProfilingCommand
import com.zendeno.integrations.commands.RemoteProfilingCommand
import com.zendeno.integrations.commands.SetProbeRecordingCommand
import com.zendeno.integrations.commands.SetRecordingCommand
import com.zendeno.integrations.commands.ShowAnalysisCommand
import com.zendeno.integrations.commands.ShowErrorCommand
import com.zendeno.integrations.commands.ShowFrontendWindowCommand
import com.zendeno.integrations.commands.ShowIDECommand
import com.zendeno.integrations.commands.ShutdownCommand
import com.zendeno.integrations.commands.SwitchToSnapshotCommand
import com.zendeno.integrations.serialization.IdeConnection
import com.zendeno.integrations.serialization.IdeConnection2
import com.zendeno.integrations.serialization.ProtocolMismatchException
import com.zendeno.integrations.util.MacAppActivator
import com.zendeno.integrations.util.NativeWindows
import com.zendeno.integrations.util.ProcessIdUtil
import com.zendeno.launch.SessionType
import com.zendeno.settings.ProfilerConfig
import com.zendeno.settings.SessionConfig

import java.awt.EventQueue
import java.awt.Frame
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.Socket
import java.util.ArrayList
import java.util.Collection
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.Executors

import javax.swing.SwingUtilities

/**
 * preferMainFrame only affects the first frame selection, because selectFrame clears it;
 * serializer carries every read and write on the IDE connection.
 */
class IdeCommunicator(private val port: Int, private var preferMainFrame: Boolean, private val serializer: IdeConnection2) {
    /**
     * Synchronized because the communicator thread reads and removes entries while the event
     * thread adds them. Weak references let a closed frame be collected without an explicit
     * removal.
     */
    private val sessions = Collections.synchronizedMap(HashMap<String, WeakReference<SessionFrame>>())
    /**
     * Holds defaults until the handshake in startCommunicatorThread replaces it, so the queries
     * below and the IDE pid reflect the IDE only after connecting.
     */
    private var capabilities: Capabilities = Capabilities()
    /**
     * Cached pool handed to each command bridge when it answers a data request.
     */
    private val executors = Executors.newCachedThreadPool()

    public fun isSourceNavigation() = capabilities.isSourceNavigation()
    public fun isBytecodeNavigation() = capabilities.isBytecodeNavigation()
    public fun isDataHandler() = capabilities.isDataHandler()

    /**
     * The handshake must finish before processIncomingCommands starts reading. The loop only ends
     * through an exception, which closes the socket via use; a protocol mismatch shows a dialog,
     * and any other failure is printed to stderr.
     */
    fun startCommunicatorThread() {
        val thread = Thread({
            try {
                // getByName(null) yields the loopback address, so only a listener on this machine
                // at the given port is reached.
                Socket(InetAddress.getByName(null), port).use { socket ->
                    capabilities = serializer.initFromZendeNo(socket)
                    processIncomingCommands()
                }
            } catch (e: ProtocolMismatchException) {
                showPluginMismatch()
            } catch (e: Exception) {
                e.printStackTrace(System.err)
            }
        }, "IDE communicator [port $port]")
        thread.priority = Thread.NORM_PRIORITY
        // Daemon, so a thread blocked in readCommand does not keep the JVM running.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Parents the error dialog on the active frame's window, or on nothing when no frame is
     * active.
     */
    private fun showPluginMismatch() {
        val application = FrontendApplication.getInstance()
        val activeFrame = application.activeFrame
        IconLoader.showError(activeFrame?.window, "Plugin version mismatch",
                "The plugin version of the IDE integration does not match with\n" +
                        "the version of ZendeNo. Please update the IDE Integration\n" +
                        "by choosing \"Session->IDE integrations\" from the main menu.", 0)
    }

    /**
     * Brings the IDE process forward before asking it to show itself for the command's session.
     */
    fun showIde(profilingCommand: AbstractProfilingCommand) {
        resetIdeState()
        sendCommand(ShowIDECommand(profilingCommand.getSessionId()))
    }

    /**
     * fileName, callStack and mainClass may be null and are passed on unchanged with the session
     * id.
     */
    fun sendNavigation(packageName: String, className: String, line: Int, showBytecode: Boolean,
                       fileName: String?, callStack: Array<String>?, mainClass: String?, profilingCommand: AbstractProfilingCommand,
                       openInNewWindow: Boolean) {
        resetIdeState()
        sendCommand(NavigationCommand(packageName, className, line, showBytecode, fileName,
            callStack, mainClass, profilingCommand.getSessionId(), openInNewWindow))
    }

    /**
     * Asks the OS to bring the IDE process, identified by the pid from the handshake, to the
     * foreground; the empty callback means nothing runs once that completes.
     */
    private fun resetIdeState() {
        NativeWindows.requestForeground(capabilities.getIdePid(), {})
    }

    fun sendDataCommand(dataCommand: DataCommand<*>) = sendCommand(dataCommand)

    /**
     * Write failures are logged and swallowed, so callers on any thread never see a broken
     * connection as an exception.
     */
    fun sendCommand(command: Command) {
        try {
            serializer.writeCommand(command)
        } catch (e: Exception) {
            IdeConnection.logException(e)
        }
    }

    fun cancel(profilingCommand: AbstractProfilingCommand) {
        sendCommand(CancelCommand(profilingCommand.getSessionId()))
    }

    fun switchToSnapshot(profilingCommand: AbstractProfilingCommand) {
        sendCommand(SwitchToSnapshotCommand(profilingCommand.getSessionId()))
    }

    /**
     * Closes the local window for the session and tells the IDE it is disconnected.
     */
    fun disconnect(profilingCommand: AbstractProfilingCommand) = disconnectSession(profilingCommand.getSessionId())

    fun cleanup(profilingCommand: AbstractProfilingCommand) {
        sendCommand(CleanupCommand(profilingCommand.getSessionId()))
    }

    fun shutdown() = sendCommand(ShutdownCommand())

    /**
     * Goes straight to the serializer rather than through sendCommand, so any exception it throws
     * reaches the caller.
     */
    fun invalidateClassCache(ids: Collection<Long>) = serializer.invalidateClassCache(ids)

    fun createHprofSession(profilingCommand: AbstractProfilingCommand, file: File, isSuspectReport: Boolean,
                           openInNewWindow: Boolean) {
        sendCommand(CreateHprofSessionCommand(profilingCommand.getSessionId(), file, isSuspectReport, openInNewWindow))
    }

    /**
     * The window must be closed before the map entry is removed, since closeSessionWindow finds
     * the frame through that map; the IDE is notified last.
     */
    private fun disconnectSession(sessionId: String) {
        closeSessionWindow(sessionId)
        sessions.remove(sessionId)
        sendCommand(DisconnectedCommand(sessionId))
    }

    /**
     * Runs on the communicator thread. Null commands are skipped; data requests are handled here,
     * while every other command is queued for the event thread.
     */
    private fun processIncomingCommands() {
        while (true) {
            val command = serializer.readCommand()
            if (command is DataRequestCommand) {
                val frame = sessionFor(command)
                val controller = frame?.controller
                val bridge = controller?.createCommandBridge()
                // A missing frame, controller or bridge means the session can no longer serve
                // data, so it is disconnected instead of answered.
                if (bridge == null) {
                    disconnectSession(command.getSessionId())
                } else {
                    try {
                        // Each reply is stamped with the request's session id and request id so
                        // the IDE can match it to its request.
                        bridge.dispatch(command, executors) { dataCommand ->
                            dataCommand.setSessionId(command.getSessionId())
                            dataCommand.setRequestId(command.getRequestId())
                            sendCommand(dataCommand)
                        }
                    } catch (e: DataUnavailableException) {
                        disconnectSession(command.getSessionId())
                    } catch (e: Exception) {
                        sendCommand(DataCommand.ErrorDataCommand(command.getSessionId(), command.getRequestId(), e.toString()))
                        e.printStackTrace()
                    }
                }
            } else if (command != null) {
                if (command is AbstractProfilingCommand) {
                    // The current process id is written on this thread before the handler is even
                    // queued, so it precedes anything the handler sends.
                    sendCommand(PidCommand(ProcessIdUtil.currentPid()))
                }
                SwingUtilities.invokeLater {
                    // Commands annotated NeedsWindowActivation first raise their session's window;
                    // command types not listed in the when below are ignored.
                    if (command.javaClass.isAnnotationPresent(NeedsWindowActivation::class.java)) {
                        activateWindow(command)
                    }
                    when (command) {
                        is ProfilingCommand -> launchProfiling(command)
                        is RemoteProfilingCommand -> launchRemoteProfiling(command)
                        is LoadSnapshotCommand -> loadSnapshot(command)
                        is AttachProfilingCommand -> attachProfiling(command)
                        is ShowErrorCommand -> showError(command)
                        is CleanupFrontendSessionCommand -> closeSessionWindow(command.getSessionId())
                        is SetRecordingCommand -> setRecording(command)
                        is SetProbeRecordingCommand -> setProbeRecording(command)
                        is ShowAnalysisCommand -> showAnalysis(command)
                        is ShowFrontendWindowCommand -> showFrontendWindow(command)
                    }
                }
            }
        }
    }

    private fun launchProfiling(command: ProfilingCommand) {
        // A null config means the Java home could not be used and a message was already shown;
        // runSession then does nothing.
        val config = buildProfilingConfig(command)
        runSession(command, config)
    }

    private fun launchRemoteProfiling(command: RemoteProfilingCommand) {
        val config = buildRemoteConfig(command)
        // The host and port are printed only when the zendeno.debugIde system property is true.
        if (isDebugIde)
            System.err.println("Remote profiling command for host ${command.getHost()}, port ${command.getPort()}")
        runSession(command, config)
    }

    private fun attachProfiling(command: AttachProfilingCommand) {
        // A local attach needs only its type and a fresh session id.
        val config = SessionConfig()
        config.setType(SessionType.LOCAL_ATTACH)
        config.updateSessionId(true)
        runSession(command, config)
    }

    /**
     * Does nothing for a null config. A null frame from createSession makes bindSession send a
     * cancel to the IDE.
     */
    private fun runSession(command: AbstractProfilingCommand, config: SessionConfig?) {
        config?.let {
            val newFrame = selectFrame(command).createSession(config, command, this)
            bindSession(command, newFrame)
            newFrame?.detailsPanel?.onSessionReady()
        }
    }

    private fun loadSnapshot(command: LoadSnapshotCommand) {
        val frame = selectFrame(command).openSnapshot(command, this)
        bindSession(command, frame)
    }

    /**
     * While preferMainFrame is set, the active frame is reused if it is reusable, even when a new
     * window was requested. Afterwards the most recent frame is reused only when the command does
     * not ask for a new window. Example: with the flag cleared and isNewWindow true, a new frame
     * is always created. Activation is queued on the event queue, and the flag is cleared on every
     * call.
     */
    private fun selectFrame(command: AbstractProfilingCommand): SessionFrame {
        val application = FrontendApplication.getInstance()
        val currentFrame = if (preferMainFrame) application.activeFrame else application.mostRecentFrame
        val frame =
            if ((preferMainFrame || !command.isNewWindow()) && currentFrame != null && currentFrame.isReusable())
                currentFrame
            else
                application.createFrame(false)
        EventQueue.invokeLater(FrameActivator(frame))
        preferMainFrame = false
        return frame
    }

    /**
     * A bound session is mapped by id, reported as connected and saved through the frame's save
     * action; a null frame results in a cancel being sent instead.
     */
    private fun bindSession(command: AbstractProfilingCommand, frame: SessionFrame?) {
        if (frame != null) {
            sessions[command.getSessionId()] = WeakReference(frame)
            sendCommand(ConnectedCommand(command.getSessionId()))
            frame.saveSessionAction.execute()
        } else {
            cancel(command)
        }
    }

    private fun showError(command: ShowErrorCommand) {
        // The parent window is null when the session is unknown.
        IconLoader.showMessage(windowFor(command), command.getMessage(), null, 2)
    }

    /**
     * Dropped silently if the session, its main panel, the CPU view or its call graph view is
     * missing.
     */
    private fun showAnalysis(command: ShowAnalysisCommand) {
        sessionFor(command)?.let { sessionFrame ->
            sessionFrame.mainPanel?.let { mainPane ->
                val cpuView = mainPane.findView(CpuView::class.java)
                cpuView?.callGraphView()?.handleAnalysis(command)
            }
        }
    }

    /**
     * Only the method graph key is handled; it activates the call graph panel in the session's
     * view pane.
     */
    private fun showFrontendWindow(command: ShowFrontendWindowCommand) {
        val frontendViewKey = command.getFrontendViewKey()
        frontendViewKey?.let {
            when (frontendViewKey) {
                FrontendViewKey.METHOD_GRAPH -> {
                    val viewClass = CallGraphPanel::class.java
                    sessionFor(command)?.let { sessionFrame ->
                        sessionFrame.mainPanel?.let { mainPane ->
                            mainPane.viewPane?.activateView(viewClass)
                        }
                    }
                }
            }
        }
    }

    /**
     * Frames that are still updating are left alone. Otherwise the temporary snapshot is deleted,
     * and when exactly one snapshot frame exists the frame is reset and kept open rather than
     * closed.
     */
    private fun closeSessionWindow(sessionId: String) {
        sessionById(sessionId)?.let { sessionFrame ->
            if (!sessionFrame.isUpdating()) {
                sessionFrame.deleteTempSnapshot()
                if (FrontendApplication.getInstance().allSnapshotFrames.size == 1) {
                    sessionFrame.refreshView()
                    sessionFrame.resetSessionState()
                } else {
                    FrontendApplication.getInstance().closeWindow(sessionFrame as ProfilerWindow, true)
                }
            }
        }
    }

    /**
     * Recording changes are applied only when the session's frame is still known.
     */
    private fun setRecording(command: SetRecordingCommand) {
        sessionFor(command)?.let { sessionFrame ->
            sessionFrame.detailsPanel?.applyRecording(command)
        }
    }

    private fun setProbeRecording(command: SetProbeRecordingCommand) {
        sessionFor(command)?.let { sessionFrame ->
            sessionFrame.detailsPanel?.applyProbeRecording(command)
        }
    }

    /**
     * Raises the application, restores an iconified window to normal and brings it to the front;
     * nothing happens to a window when the session is unknown.
     */
    private fun activateWindow(command: Command) {
        MacAppActivator.bringToForeground()
        val frame = windowFor(command)
        frame?.let {
            if (frame.frameState == Frame.ICONIFIED) {
                frame.state = Frame.NORMAL
            }
            frame.toFront()
        }
    }

    /**
     * The JVM is resolved first, so a bad Java home stops the build before any settings are filled
     * in.
     */
    private fun buildProfilingConfig(command: ProfilingCommand): SessionConfig? {
        val jvmId = findOrCreateJvm(command.getJavaHome())
        if (jvmId == null) {
            IconLoader.showMessage(windowFor(command), "JVM configuration error",
                    "The directory ${command.getJavaHome()}\n" +
                            "is not a usable Java home directory.", 0)
            return null
        }

        val config = SessionConfig()
        config.updateSessionId(true)
        config.setSessionName(command.getSessionName())
        config.setSourcePaths(command.getSourcePath().map { it.toString() })
        config.addFilterConfig(command.getClassPath().map { it.toString() })
        config.setMainClass(command.getMainClassOrJar())
        config.setArguments(command.getArguments())
        // buildJvmArguments also moves library path entries into this config, so it needs the
        // config built so far.
        config.setVmArguments(buildJvmArguments(command.getJvmArguments(), config))
        // Without a working directory from the IDE, the session is marked to use the startup
        // working directory instead.
        if (command.getWorkingDirectory() == null)
            config.setStartupWorkingDirectory(true)
        else {
            config.setStartupWorkingDirectory(false)
            config.setWorkingDirectory(command.getWorkingDirectory().toString())
        }
        config.setJvmConfigurationId(jvmId)
        return config
    }

    private fun buildRemoteConfig(command: RemoteProfilingCommand): SessionConfig {
        val config = SessionConfig()
        config.updateSessionId(true)
        config.setType(SessionType.REMOTE_ATTACH)
        config.setSessionName(command.getSessionName())
        config.setSourcePaths(command.getSourcePath().map { it.toString() })
        config.addFilterConfig(command.getClassPath().map { it.toString() })
        config.setPort(command.getPort())
        // The host is only set when given, otherwise the config's own default remains.
        if (command.getHost() != null)
            config.setHost(command.getHost())
        return config
    }

    /**
     * Example: with ':' as path separator, the tokens -Xmx1g, -Djava.library.path=/a:/b and
     * -Dname=a b add /a and /b to the library paths and yield -Xmx1g "-Dname=a b". Tokens
     * containing a space are wrapped in quotes when rejoined.
     */
    private fun buildJvmArguments(jvmArguments: String, config: SessionConfig): String {
        val tokens = ArrayList<String>()
        StringUtils.addTokens(tokens, jvmArguments)
        val args = ArrayList<String>()
        // library path arguments are moved into the session's library paths
        for (token in tokens)
            if (token.startsWith(libraryPathPrefix)) {
                val paths = token.substring(libraryPathPrefix.length)
                config.getLibraryPaths().addAll(paths.split(File.pathSeparator))
            } else
                args.add(token)
        return args.joinToString(" ", transform = { if (it.contains(' ')) "\"$it\"" else it })
    }

    /**
     * Compares canonical paths, so a differently written path to an already configured Java home
     * returns that configuration's key. Otherwise a new configuration is validated, given an id,
     * added to the list, saved asynchronously and returned. Null means the home could not be
     * canonicalized or validated.
     */
    private fun findOrCreateJvm(javaHome: File): String? {
        try {
            val resolvedJavaHome = javaHome.canonicalFile
            val config = ProfilerConfig.getInstance()
            val settingsStore = config.getSettingsStore()
            val jvms = settingsStore.getJvmConfigurations()
            for (jvmConfig in jvms) {
                try {
                    if (resolvedJavaHome == File(jvmConfig.getJavaHome()).canonicalFile)
                        return jvmConfig.getKey()
                } catch (ex: IOException) {
                    // ignore (malformed java home)
                }
            }

            try {
                val newJvm = createJvmConfig(javaHome)
                newJvm.setId(config.nextSessionId())
                jvms.add(newJvm)
                config.saveAsync()
                return newJvm.key
            } catch (ex: ConfigurationException) {
                return null
            }
        } catch (ex: IOException) {
            return null
        }
    }

    /**
     * For a directory named jre in any case, the parent is tried first. Example: /opt/jdk/jre is
     * first checked as /opt/jdk, and only if that fails is /opt/jdk/jre itself required to exist
     * and validate.
     */
    private fun createJvmConfig(javaHome: File): JreInstall {
        val config = JreInstall()
        if (javaHome.name.equals("jre", ignoreCase = true)) {
            config.setJavaHome(javaHome.parentFile?.toString())
            val validator = validateJvm(config)
            if (validator.isValid())
                return config
        }

        if (!javaHome.isDirectory)
            throw ConfigurationException("$javaHome cannot be found")
        config.setJavaHome(javaHome.toString())
        val validator = validateJvm(config)
        if (validator.isValid())
            return config
        else
            throw ConfigurationException("$javaHome is not a usable JVM")
    }

    /**
     * Validates quietly and returns the validator after run so callers can check isValid.
     */
    private fun validateJvm(config: JreInstall): JvmValidator {
        val validator = JvmValidator(config, false)
        validator.setQuiet(true)
        validator.run()
        return validator
    }

    private fun windowFor(command: Command): CascadingFrame? = sessionFor(command)?.window

    private fun sessionFor(command: Command): SessionFrame? = sessionById(command.getSessionId())

    /**
     * Returns null when the frame was collected or now shows a different session, so a reused
     * frame is never driven by an old session id.
     */
    private fun sessionById(sessionId: String): SessionFrame? {
        val sessionFrame = sessions[sessionId]?.get()
        // only return the frame if it still shows this session
        return if (sessionFrame?.getProfilingCommand()?.getSessionId() == sessionId)
            sessionFrame
        else
            null
    }

    companion object {
        /**
         * Read once, when the class is initialized.
         */
        private val isDebugIde = java.lang.Boolean.getBoolean("zendeno.debugIde")
        /**
         * JVM argument prefix whose value buildJvmArguments splits into library paths.
         */
        private const val libraryPathPrefix = "-Djava.library.path="
    }
}
