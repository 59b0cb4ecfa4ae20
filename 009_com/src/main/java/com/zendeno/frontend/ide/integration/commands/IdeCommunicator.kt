/*
 * Connects the profiler frontend to an IDE plugin over either a websocket or a plain socket on the
 * loopback address, and turns IDE commands into frontend sessions. start launches a coroutine that
 * opens the channel, runs the handshake that yields the IDE's capabilities, then loops reading
 * commands. Data requests are answered on that coroutine through the session's data handler, while
 * every other command is passed to the Swing event thread and dispatched by type to start, attach,
 * load, close or update a session. Sessions are tracked by session ID in a synchronized map of
 * weak frame references, and a lookup returns a frame only while it still shows that session.
 * Outgoing commands go through sendCommand, and blocking requests are paired with their responses
 * through a single-slot queue keyed by request ID.
 */
package com.zendeno.frontend.ide.integration.commands

import com.welneria.framework.gui.AppFrame
import com.welneria.framework.gui.BackgroundTask
import com.welneria.framework.util.StringUtils
import com.zendeno.filter.model.FilterConfig
import com.zendeno.filter.model.FilterRuleType
import com.zendeno.frontend.FrontendApplication
import com.zendeno.frontend.FrontendFrame
import com.zendeno.frontend.FrontendMessages
import com.zendeno.frontend.Resources
import com.zendeno.frontend.dialogs.JvmLookupException
import com.zendeno.frontend.dialogs.jvm.validation.JvmValidationTask
import com.zendeno.frontend.sections.cpu.graph.CallGraphView
import com.zendeno.frontend.sections.CpuView
import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.AttachProfilingCommand
import com.zendeno.integrations.commands.BlockingRequestCommand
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
import com.zendeno.integrations.commands.ProfiledPackagesRequestCommand
import com.zendeno.integrations.commands.ProfilingCommand
import com.zendeno.integrations.commands.RemoteProfilingCommand
import com.zendeno.integrations.commands.ResponseCommand
import com.zendeno.integrations.commands.SetProbeRecordingCommand
import com.zendeno.integrations.commands.SetRecordingCommand
import com.zendeno.integrations.commands.ShowAnalysisCommand
import com.zendeno.integrations.commands.ShowErrorCommand
import com.zendeno.integrations.commands.ShowFrontendWindowCommand
import com.zendeno.integrations.commands.ShowIDECommand
import com.zendeno.integrations.commands.ShutdownCommand
import com.zendeno.integrations.commands.SwitchToSnapshotCommand
import com.zendeno.integrations.commands.WindowHandleCommand
import com.zendeno.integrations.data.FilePath
import com.zendeno.integrations.util.FilePathConverter
import com.zendeno.integrations.util.ForegroundActivator
import com.zendeno.integrations.util.InstallationFinder
import com.zendeno.integrations.util.WindowActivator
import com.zendeno.integrations.util.XWindowActivation
import com.zendeno.integrations.getCurrentPid
import com.zendeno.integrations.isLinux
import com.zendeno.integrations.isMac
import com.zendeno.integrations.isWindows
import com.zendeno.integrations.serialization.Channel2
import com.zendeno.integrations.serialization.ErrorLog
import com.zendeno.integrations.serialization.IdeConnection
import com.zendeno.integrations.serialization.ProtocolMismatchException
import com.zendeno.integrations.serialization.SocketConnection
import com.zendeno.model.Configuration
import com.zendeno.model.SessionConfig
import com.zendeno.model.jvm.JvmHome
import com.zendeno.profiling.options.SessionType
import com.zendeno.core.source.SourceSessionException

import java.awt.EventQueue
import java.awt.Frame
import java.awt.Window
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.Socket
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.swing.JOptionPane
import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * preferCurrentWindow is read and then cleared by the first frontendFor call, so it affects only
 * the first session opened. protocolVersion only gates whether Linux window IDs are reported back
 * in registerSession.
 */
class IdeCommunicator(
    private val port: Int,
    private var preferCurrentWindow: Boolean,
    private val protocolVersion: Int,
    private val connection: IdeConnection
) {
    companion object {
        /**
         * Set by the system property zendeno.debugIde; when true, trace lines for connection
         * setup, reads, writes and window activation go to standard error.
         */
        private val DEBUG: Boolean = java.lang.Boolean.getBoolean("zendeno.debugIde")
        private const val LIBRARY_PATH_PREFIX = "-Djava.library.path="
    }

    /**
     * Holds the default-constructed value until the handshake in start replaces it, so the
     * supports* queries and activateWindow see defaults before then.
     */
    private var capabilities: Capabilities = Capabilities()
    /**
     * Maps session ID to its frame. The references are weak, so a frame that is gone yields null,
     * and findSession also checks that the frame still shows that session.
     */
    private val sessionWindows: MutableMap<String, WeakReference<FrontendFrame>> =
        Collections.synchronizedMap(HashMap())
    /**
     * Passed to data request handlers in readCommands, which run their work on it.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * SupervisorJob keeps a failing child from cancelling the scope. The port in the coroutine
     * name tells communicators apart when several are running.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("IDE communicator [port $port]")
    )
    /**
     * Request ID mapped to the one-slot queue that sendAndAwait blocks on; handleResponse fills
     * it.
     */
    private val pendingResponses = ConcurrentHashMap<Int, ArrayBlockingQueue<ResponseCommand>>()

    /**
     * These four answers come from the IDE's handshake capabilities and reflect defaults until
     * start has connected.
     */
    fun supportsSourceNavigation(): Boolean = capabilities.isSourceNavigation
    fun supportsBytecodeNavigation(): Boolean = capabilities.isBytecodeNavigation
    fun supportsDataHandler(): Boolean = capabilities.isDataHandler
    fun supportsProfiledPackages(): Boolean = capabilities.isProfiledPackagesCalculator

    /**
     * Returns at once. The launched coroutine owns the whole connection lifetime, and no commands
     * are read unless this is called.
     */
    fun start() {
        scope.launch {
            try {
                // The handshake has to finish before readCommands so that capabilities are set
                // before any command is handled.
                capabilities = connection.handshake(openConnection())
                if (DEBUG) {
                    System.err.println("Capabilities $capabilities")
                }
                readCommands()
            } catch (ignored: ProtocolMismatchException) {
                showVersionMismatchAlert()
            } catch (ignored: EOFException) {
                // the IDE has closed the connection
            } catch (e: Exception) {
                e.printStackTrace(System.err)
            }
            if (DEBUG) {
                System.err.println("IDE communicator shutdown")
            }
        }
    }

    /**
     * Chooses the transport from the connection's websocket flag; both branches connect to the
     * given port.
     */
    private fun openConnection(): Channel2 {
        return if (connection.isWebSocket) {
            if (DEBUG) {
                System.err.println("Websocket connection")
            }
            WebSocketConnector(port).connect()
        } else {
            if (DEBUG) {
                System.err.println("Socket connection")
            }
            // InetAddress.getByName(null) gives the loopback address, so the plain socket only
            // reaches the local machine.
            SocketConnection(Socket(InetAddress.getByName(null), port))
        }
    }

    private fun showVersionMismatchAlert() {
        // The alert is parented to the active session's frame, or gets no parent when there is no
        // active session.
        val mainFrame = FrontendApplication.getInstance().activeSession
        Resources.showAlert(
            mainFrame?.appFrame,
            FrontendMessages.getMessage("ide.plugin.version.mismatch.alert"),
            FrontendMessages.getText(
                "ide.plugin.version.mismatch.message",
                "The plugin version of the IDE integration does not match with\n" +
                    "the version of ZendeNo. Please update the IDE Integration\n" +
                    "by choosing \"Session->IDE integrations\" from the main menu."
            ),
            JOptionPane.ERROR_MESSAGE
        )
    }

    fun showIde(mainFrame: FrontendFrame) {
        // The IDE window is activated before the show command is sent, so it can come to the
        // foreground when the command arrives.
        activateWindow(mainFrame)
        sendCommand(ShowIDECommand(mainFrame.sessionConfig.sessionId))
    }

    /**
     * A null methodParameters becomes an empty array and a null sourceFileName becomes an empty
     * string, so NavigationCommand always receives non-null values.
     */
    fun navigate(
        className: String,
        packageName: String,
        lineNumber: Int,
        showBytecode: Boolean,
        methodName: String?,
        methodParameters: Array<String>?,
        sourceFileName: String?,
        mainFrame: FrontendFrame,
        useCompressedProjectPath: Boolean
    ) {
        activateWindow(mainFrame)
        sendCommand(
            NavigationCommand(
                className,
                packageName,
                lineNumber,
                showBytecode,
                methodName,
                methodParameters ?: emptyArray(),
                sourceFileName ?: "",
                mainFrame.sessionConfig.sessionId,
                useCompressedProjectPath
            )
        )
    }

    /**
     * On Windows and macOS the IDE is activated by its process ID from the handshake. On other
     * systems it is activated by the X window handle that registerSession stored on the frame, and
     * a handle of 0 means none was recorded, so nothing happens.
     */
    private fun activateWindow(mainFrame: FrontendFrame) {
        val idePid = capabilities.idePid
        if (isWindows()) {
            WindowActivator.activate(idePid) { DEBUG }
        } else if (isMac()) {
            if (DEBUG) {
                System.err.println("Activate PID $idePid")
            }
            ForegroundActivator.activateIfAllowed(idePid) { DEBUG }
        } else if (mainFrame.windowHandle != 0L) {
            XWindowActivation.setActive(mainFrame.windowHandle) { DEBUG }
        }
    }

    fun sendData(command: DataCommand) {
        sendCommand(command)
    }

    /**
     * Write failures are logged through ErrorLog and swallowed, so no caller of this method sees
     * an exception from the connection.
     */
    fun sendCommand(command: Command) {
        if (DEBUG) {
            System.err.println("write command $command")
        }
        try {
            connection.write(command)
        } catch (e: Exception) {
            ErrorLog.log(e)
        }
    }

    fun cancel(command: AbstractProfilingCommand) {
        sendCommand(CancelCommand(command.sessionId))
    }

    fun switchToSnapshot(command: AbstractProfilingCommand) {
        sendCommand(SwitchToSnapshotCommand(command.sessionId))
    }

    /**
     * Unlike the neighbouring methods, this also closes the frontend side through disconnect
     * before telling the IDE.
     */
    fun detach(command: AbstractProfilingCommand) {
        disconnect(command.sessionId)
    }

    fun cleanup(command: AbstractProfilingCommand) {
        sendCommand(CleanupCommand(command.sessionId))
    }

    fun shutdown() {
        sendCommand(ShutdownCommand())
    }

    fun getScope(): CoroutineScope = scope

    /**
     * This goes straight to the connection instead of through sendCommand, so any write exception
     * reaches the caller.
     */
    fun sendWindowHandles(windows: Collection<Long>) {
        connection.sendWindowHandles(windows)
    }

    fun openHeapDump(command: AbstractProfilingCommand, file: File, deobfuscate: Boolean, directHprof: Boolean) {
        sendCommand(CreateHprofSessionCommand(command.sessionId, FilePath(file.path), deobfuscate, directHprof))
    }

    /**
     * Passing false to closeSession makes it hide and dispose the frame rather than going through
     * the application's closeFrame. The map entry is removed before DisconnectedCommand is sent.
     */
    private fun disconnect(sessionId: String) {
        closeSession(sessionId, false)
        sessionWindows.remove(sessionId)
        sendCommand(DisconnectedCommand(sessionId))
    }

    /**
     * The loop has no exit of its own. It ends only when readCommand throws, which start catches,
     * and null commands are skipped.
     */
    private suspend fun readCommands() {
        while (true) {
            val command = connection.readCommand()
            if (DEBUG) {
                System.err.println("read command $command")
            }
            // Data requests are handled here on the reading coroutine without a hop to the event
            // thread; the handler runs on the executor and delivers results through forwardData.
            if (command is DataRequestCommand) {
                val mainFrame = sessionFor(command)
                val handler = mainFrame?.sessionController?.createDataRequestHandler()
                if (handler != null) {
                    try {
                        handler.handle(command, executor) { resultCommand ->
                            forwardData(command, resultCommand)
                        }
                    } catch (e: SourceSessionException) {
                        disconnect(command.sessionId)
                    } catch (e: Exception) {
                        sendCommand(
                            DataCommand.ErrorDataCommand(
                                command.sessionId,
                                command.requestId,
                                e.toString()
                            )
                        )
                        e.printStackTrace()
                    }
                } else {
                    // If there is no live frame for the session, or the frame has no handler, the
                    // IDE is told the session is disconnected.
                    disconnect(command.sessionId)
                }
            } else if (command != null) {
                if (command is AbstractProfilingCommand) {
                    // Profiling commands are answered with this process's PID at once, before the
                    // session is created on the event thread.
                    sendCommand(PidCommand(getCurrentPid()))
                }
                // Dispatch touches Swing frames and dialogs, so it is queued on the event thread.
                SwingUtilities.invokeLater { dispatchCommand(command) }
            }
        }
    }

    private fun forwardData(command: Command, resultCommand: DataCommand) {
        // The session and request IDs are copied from the request so the IDE can match the result
        // to it. The cast holds because the only caller is the data request branch of
        // readCommands.
        resultCommand.sessionId = (command as DataRequestCommand).sessionId
        resultCommand.requestId = command.requestId
        sendCommand(resultCommand)
    }

    /**
     * Runs on the event thread. Window activation happens first for any command that asks for it,
     * then only the first matching type branch runs, and commands of any other type are ignored.
     */
    private fun dispatchCommand(command: Command) {
        if (command is NeedsWindowActivation) {
            bringToFront(command)
        }
        if (command is ProfilingCommand) {
            startProfiling(command)
        } else if (command is RemoteProfilingCommand) {
            startRemoteProfiling(command)
        } else if (command is LoadSnapshotCommand) {
            loadSnapshot(command)
        } else if (command is AttachProfilingCommand) {
            attachProfiler(command)
        } else if (command is ShowErrorCommand) {
            showError(command)
        } else if (command is CleanupFrontendSessionCommand) {
            closeSession(command.sessionId, true)
        } else if (command is SetRecordingCommand) {
            setRecording(command)
        } else if (command is SetProbeRecordingCommand) {
            setProbeRecording(command)
        } else if (command is ShowAnalysisCommand) {
            showAnalysis(command)
        } else if (command is ShowFrontendWindowCommand) {
            showFrontendWindow(command)
        } else if (command is ResponseCommand) {
            handleResponse(command)
        }
    }

    private fun startProfiling(command: ProfilingCommand) {
        // buildLaunchConfig returns null after showing an error when the Java home is unusable,
        // and runProfiling then does nothing.
        val config = buildLaunchConfig(command)
        runProfiling(command, config)
    }

    private fun startRemoteProfiling(command: RemoteProfilingCommand) {
        val config = buildRemoteConfig(command)
        if (DEBUG) {
            System.err.println(
                "Remote profiling command for host " + command.host +
                    ", port " + command.port + " session ID " + command.sessionId
            )
        }
        runProfiling(command, config)
    }

    private fun attachProfiler(command: AttachProfilingCommand) {
        // A local attach session only carries the name, source path and class path from the
        // command.
        val config = SessionConfig()
        config.sessionType = SessionType.LOCAL_ATTACH
        config.isEnabled = true
        applySessionFields(config, command)
        runProfiling(command, config)
    }

    /**
     * If startSession returns null, registerSession sends a CancelCommand for the session. The
     * probe recording controller is activated only for a frame that was created.
     */
    private fun runProfiling(command: AbstractProfilingCommand, config: SessionConfig?) {
        if (config != null) {
            val mainFrame = frontendFor(command).startSession(config, command, this)
            registerSession(command, mainFrame)
            if (mainFrame != null) {
                val probeRecordingController = mainFrame.probeRecordingController
                probeRecordingController?.activate()
            }
        }
    }

    private fun loadSnapshot(command: LoadSnapshotCommand) {
        // Snapshot frames are registered in the same way as live sessions, so later commands for
        // this session ID find them.
        val mainFrame = frontendFor(command).openSnapshot(
            File(command.snapshotFile.path),
            command.customizeHeapAnalysisOptions,
            command.deobfuscate,
            command.directHprof,
            command,
            this
        )
        registerSession(command, mainFrame)
    }

    /**
     * With preferCurrentWindow true the active session is reused even when isNewWindow is set.
     * After that call the flag is false, so later commands reuse the most recent session unless
     * they ask for a new window. A new session is also created when no frame exists or the chosen
     * one reports it is not usable.
     */
    private fun frontendFor(command: AbstractProfilingCommand): FrontendFrame {
        val application = FrontendApplication.getInstance()
        var mainFrame = if (preferCurrentWindow) application.activeSession else application.findLatestSession()
        // reuse the existing frame unless a new window is requested or the frame cannot take a session
        if ((!preferCurrentWindow && command.isNewWindow) || mainFrame == null || !mainFrame.isUsable) {
            mainFrame = application.createSession(false)
        }
        // The lambda below captures this val because mainFrame is a var.
        val frame = mainFrame
        EventQueue.invokeLater { frame.bringToFront() }
        preferCurrentWindow = false
        return mainFrame!!
    }

    /**
     * The frame is put in sessionWindows before ConnectedCommand is sent, so follow-up commands
     * from the IDE can find it. With protocol version 100 or higher on Linux, the frame's X window
     * ID is also sent to the IDE.
     */
    private fun registerSession(command: AbstractProfilingCommand, mainFrame: FrontendFrame?) {
        if (mainFrame != null) {
            sessionWindows[command.sessionId] = WeakReference(mainFrame)
            sendCommand(ConnectedCommand(command.sessionId))
            mainFrame.statusBar.reset()
            val handle = command.windowHandle
            if (handle != null) {
                // Stored so that activateWindow can raise this window on systems other than
                // Windows and macOS.
                mainFrame.windowHandle = handle
            }
            if (protocolVersion >= 100) {
                val windowId = if (isLinux()) {
                    XWindowActivation.getWindowId(mainFrame.appFrame) { DEBUG }
                } else {
                    null
                }
                if (windowId != null) {
                    sendCommand(WindowHandleCommand(command.sessionId, windowId))
                }
            }
        } else {
            // When no frame was created, the IDE is told to cancel the session.
            cancel(command)
        }
    }

    private fun showError(command: ShowErrorCommand) {
        // The message is parented to the session's window if there is one, otherwise to whichever
        // window is active.
        Resources.showMessage(
            windowOrDefault(command),
            command.message,
            null,
            JOptionPane.WARNING_MESSAGE
        )
    }

    /**
     * Each step is guarded, so the command does nothing when the session, its panel, the CPU view
     * or the call graph view is missing.
     */
    private fun showAnalysis(command: ShowAnalysisCommand) {
        val mainFrame = sessionFor(command)
        if (mainFrame != null) {
            val sessionPanel = mainFrame.sessionPanel
            if (sessionPanel != null) {
                val cpuView = sessionPanel.findView(CpuView::class.java)
                if (cpuView != null) {
                    val callGraphView = cpuView.callGraphView
                    callGraphView?.showAnalysis(command)
                }
            }
        }
    }

    private fun showFrontendWindow(command: ShowFrontendWindowCommand) {
        val mainFrame = sessionFor(command)
        if (mainFrame != null) {
            mainFrame.bringToFront()
            val appFrame = mainFrame.appFrame
            // Extra X window activation is done only on Linux and only when the connection is not
            // local.
            if (InstallationFinder.isLinux() && appFrame != null && !connection.isLocal) {
                XWindowActivation.setActive(appFrame) { DEBUG }
            }
            val key = command.frontendViewKey
            if (key != null) {
                // The when has no else branch, so a new FrontendViewKey value needs its own branch
                // here before this compiles.
                val viewClass = when (key) {
                    FrontendViewKey.METHOD_GRAPH -> CallGraphView::class.java
                }
                val registry = mainFrame.sessionPanel?.viewRegistry
                registry?.show(viewClass)
            }
        }
    }

    private fun handleResponse(command: ResponseCommand) {
        // If no caller is waiting on the request ID, or its one-slot queue already holds a
        // response, offer does not add the command and it is dropped.
        pendingResponses[command.requestId]?.offer(command)
    }

    /**
     * A frame that is missing or already unusable is left alone. Otherwise, with one open session
     * or a call not made from the event thread, the frame is hidden and disposed. For example, a
     * cleanup command with three sessions open goes through closeFrame.
     */
    private fun closeSession(sessionId: String, inGUIThread: Boolean) {
        val mainFrame = findSession(sessionId)
        if (mainFrame != null && !mainFrame.isUnusable) {
            mainFrame.clearSession()
            if (FrontendApplication.getInstance().allSessions.size == 1 || !inGUIThread) {
                mainFrame.hideMainPanel()
                mainFrame.dispose()
            } else {
                FrontendApplication.getInstance().closeFrame(mainFrame, true)
            }
        }
    }

    private fun setRecording(command: SetRecordingCommand) {
        val mainFrame = sessionFor(command)
        if (mainFrame != null) {
            val probeRecordingController = mainFrame.probeRecordingController
            probeRecordingController?.setRecording(command)
        }
    }

    private fun setProbeRecording(command: SetProbeRecordingCommand) {
        val mainFrame = sessionFor(command)
        if (mainFrame != null) {
            val probeRecordingController = mainFrame.probeRecordingController
            probeRecordingController?.setProbeRecording(command.probeName, command.enabled)
        }
    }

    /**
     * An iconified frame is first restored to normal, because toFront alone does not restore it.
     */
    private fun bringToFront(command: Command) {
        val appFrame = windowFor(command)
        if (appFrame != null) {
            if (appFrame.frameState() == Frame.ICONIFIED) {
                appFrame.state = Frame.NORMAL
            }
            appFrame.toFront()
        }
    }

    /**
     * The Java home is resolved first. If that fails, an error is shown and null is returned, and
     * no config is built.
     */
    private fun buildLaunchConfig(command: ProfilingCommand): SessionConfig? {
        val javaHome = findJvmHome(File(command.javaHome.path))
        if (javaHome == null) {
            Resources.showMessage(
                windowOrDefault(command),
                FrontendMessages.getMessage("ide.jvm.config.error.alert"),
                FrontendMessages.buildText(
                    "ide.jvm.config.error.message",
                    "The directory {0}\nis not a usable Java home directory."
                ).format(command.javaHome),
                JOptionPane.ERROR_MESSAGE
            )
            return null
        }
        val config = SessionConfig()
        config.isEnabled = true
        config.sessionName = command.sessionName
        config.sourcePath = FilePathConverter.toPathStrings(command.sourcePath)
        config.classPath = FilePathConverter.toPathStrings(command.classPath)
        config.mainClassOrJar = command.mainClassOrJar
        config.arguments = command.arguments
        // This also adds any library path entries to config.libraryPaths as a side effect.
        config.jvmArguments = applyJvmArguments(command.jvmArguments, config)
        // When the command has no working directory, the session uses the default one.
        if (command.workingDirectory == null) {
            config.useDefaultWorkingDir = true
        } else {
            config.useDefaultWorkingDir = false
            config.workingDirectory = command.workingDirectory.toString()
        }
        config.javaHome = javaHome
        return config
    }

    private fun buildRemoteConfig(command: RemoteProfilingCommand): SessionConfig {
        val config = SessionConfig()
        config.isEnabled = true
        config.sessionType = SessionType.REMOTE_ATTACH
        applySessionFields(config, command)
        config.port = command.port
        // The host is set only when the command gives one, otherwise SessionConfig keeps its own
        // value.
        if (command.host != null) {
            config.host = command.host
        }
        return config
    }

    private fun applySessionFields(config: SessionConfig, command: AbstractProfilingCommand) {
        config.sessionName = command.sessionName
        config.sourcePath = FilePathConverter.toPathStrings(command.sourcePath)
        config.classPath = FilePathConverter.toPathStrings(command.classPath)
    }

    // moves -Djava.library.path entries into the library paths and quotes the remaining arguments
    private fun applyJvmArguments(jvmArguments: String, config: SessionConfig): String {
        // For tokens -Xmx1g and -Djava.library.path=/a:/b on a system whose path separator is a
        // colon, libraryPaths gains /a and /b and the result is "-Xmx1g" with its quotes.
        val rawArguments: MutableList<String> = ArrayList()
        StringUtils.addTokens(rawArguments, jvmArguments)
        val arguments = ArrayList<String>()
        for (s in rawArguments) {
            if (s.startsWith(LIBRARY_PATH_PREFIX)) {
                val value = s.substring(LIBRARY_PATH_PREFIX.length)
                config.libraryPaths.addAll(value.split(File.pathSeparator))
            } else {
                arguments.add(s)
            }
        }
        // Each remaining argument is wrapped in double quotes and joined with single spaces, so no
        // arguments give an empty string.
        return arguments.joinToString(separator = " ") { argument -> "\"$argument\"" }
    }

    /**
     * The canonical path is compared with each configured JVM home, and an entry whose canonical
     * path cannot be read is skipped. An unknown directory is validated, stamped with the
     * configuration ID, appended and saved. The result is null if the input cannot be
     * canonicalised or fails validation.
     */
    private fun findJvmHome(file: File): String? {
        try {
            val canonicalFile: File = file.canonicalFile
            val configuration: Configuration = Configuration.getInstance()
            val jvmHomeList: MutableList<JvmHome> = configuration.jvmSettings.jvmHomes
            for (jvmHome: JvmHome in jvmHomeList) {
                try {
                    if (canonicalFile == File(jvmHome.path).canonicalFile) {
                        return jvmHome.javaHome
                    }
                } catch (ignored: IOException) {
                }
            }
            // not configured yet, add it to the configured JVMs
            return try {
                // The configuration is saved immediately, so later commands that name the same
                // directory match the loop above.
                val jvmHome: JvmHome = createJvmHome(file)
                jvmHome.configId = configuration.configId
                jvmHomeList.add(jvmHome)
                configuration.save()
                jvmHome.javaHome
            } catch (ignored: JvmLookupException) {
                null
            }
        } catch (ignored: IOException) {
            return null
        }
    }

    /**
     * A directory named jre, in any case, is first tried through its parent. For /opt/jdk/jre,
     * /opt/jdk is validated first, and if that fails /opt/jdk/jre itself is checked. A path that
     * is not a directory or fails validation throws JvmLookupException.
     */
    private fun createJvmHome(file: File): JvmHome {
        val jvmHome = JvmHome()
        if (file.name.equals("jre", ignoreCase = true)) {
            val parentFile = file.parentFile
            jvmHome.path = parentFile?.toString()
            if (validateJvmHome(jvmHome).isValid) {
                return jvmHome
            }
        }
        if (!file.isDirectory) {
            throw JvmLookupException(FrontendMessages.getMessage("ide.jvm.not.found", file))
        }
        jvmHome.path = file.toString()
        if (validateJvmHome(jvmHome).isValid) {
            return jvmHome
        }
        throw JvmLookupException(FrontendMessages.getMessage("ide.jvm.not.usable", file))
    }

    /**
     * The validation task runs synchronously on the calling thread, which on this path is the
     * event thread.
     */
    private fun validateJvmHome(jvmHome: JvmHome): JvmValidationTask {
        val task = JvmValidationTask(jvmHome, false)
        task.run()
        return task
    }

    private fun windowFor(command: Command): AppFrame? {
        val mainFrame = sessionFor(command)
        return mainFrame?.appFrame
    }

    private fun windowOrDefault(command: Command): Window {
        val appFrame = windowFor(command)
        return appFrame ?: AppFrame.findActiveWindow()
    }

    private fun sessionFor(command: Command): FrontendFrame? {
        return findSession(command.sessionId)
    }

    private fun findSession(sessionId: String): FrontendFrame? {
        // The weak reference may be cleared, and the frame may show a different session by now, so
        // both are checked.
        val mainFrame = sessionWindows[sessionId]?.get()
        // the frame may show another session by now
        val candidateSessionId = mainFrame?.sessionConfig?.sessionId
        return if (candidateSessionId != null && candidateSessionId == sessionId) mainFrame else null
    }

    /**
     * The queue is registered before the command is sent so that a fast response is not missed.
     * take blocks until handleResponse, which runs on the event thread, offers the response, so
     * calling this on that thread would block its own delivery. The finally block removes the
     * entry in every case.
     */
    private fun <R : ResponseCommand> sendAndAwait(command: BlockingRequestCommand<R>): R {
        val queue = ArrayBlockingQueue<ResponseCommand>(1)
        val requestId = command.requestId
        pendingResponses[requestId] = queue
        try {
            sendCommand(command)
            // The cast throws ClassCastException if the response is not of the request's declared
            // response class.
            return command.responseClass.java.cast(queue.take())
        } finally {
            pendingResponses.remove(requestId)
        }
    }

    /**
     * An empty list comes back when the IDE lacks this capability or the background task returns
     * null. Otherwise each package name becomes a PROFILED filter rule.
     */
    fun profiledPackages(command: AbstractProfilingCommand): List<FilterConfig> {
        return if (supportsProfiledPackages()) {
            // The blocking request runs as a background task with progress, so the event thread
            // stays free to deliver the response.
            val packages = BackgroundTask.runWithProgress<List<String>>(
                FrontendMessages.getMessage("calculating.profiled.packages.label"),
                AppFrame.findActiveWindow()
            ) { fetchProfiledPackages(command) }
            if (packages == null) emptyList()
            else packages.map { rule -> FilterConfig(FilterRuleType.PROFILED, rule) }
        } else emptyList()
    }

    private fun fetchProfiledPackages(command: AbstractProfilingCommand): List<String> {
        return sendAndAwait(ProfiledPackagesRequestCommand(command.sessionId))?.profiledPackages ?: emptyList()
    }
}
