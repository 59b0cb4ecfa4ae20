/*
 * Connects to a local IDE plugin over a loopback socket and links the commands it exchanges with
 * the profiler's frontend windows. A daemon thread does the handshake, stores the returned
 * capabilities, and then reads commands in an endless loop. Data requests are dispatched on that
 * reader thread; every other command is handled later on the Swing event thread. Outgoing commands
 * go through writeCommand, and each session id is mapped to its window so that later commands for
 * that session can find it. Blocking requests are paired with their responses by request id
 * through one-slot queues.
 */
package com.zendeno.frontend.ide

import com.welneria.framework.gui.ApplicationFrame
import com.welneria.framework.gui.ProgressRunner
import com.welneria.framework.text.CommandLineUtil
import com.zendeno.config.ConfigRegistry
import com.zendeno.config.SessionConfig
import com.zendeno.config.session.AttachMode
import com.zendeno.config.filter.FilterType
import com.zendeno.config.filter.FilterRule
import com.zendeno.config.jvm.JvmInfo
import com.zendeno.core.jfr.SessionTimeoutException
import com.zendeno.frontend.DialogUtil
import com.zendeno.frontend.FrontendApplication
import com.zendeno.frontend.FrontendWindow
import com.zendeno.frontend.FrontendMessages
import com.zendeno.frontend.graph.MethodGraphView
import com.zendeno.frontend.view.ViewProvider
import com.zendeno.frontend.settings.jvm.validation.JvmChecker
import com.zendeno.frontend.tags.JvmNotUsableException
import com.zendeno.integrations.agentpath.PathNormalizer
import com.zendeno.integrations.protocol.CommandLogger
import com.zendeno.integrations.serialization.IdeSerializer
import com.zendeno.integrations.serialization.ConnectionInitException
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
import com.zendeno.integrations.commands.ProfiledPackagesResponseCommand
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
import com.zendeno.integrations.util.ActivationHelper
import com.zendeno.integrations.util.Pid
import com.zendeno.integrations.util.IdeLockUtil
import com.zendeno.integrations.util.XWindowActivation
import java.awt.EventQueue
import java.awt.Frame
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

/**
 * preferencesCurrentFrame is a one-shot flag: selectFrame reads it for the first window selection
 * and then clears it, so later profiling commands fall back to the last window.
 */
class IdeCommunicator(
    private val port: Int,
    private var preferencesCurrentFrame: Boolean,
    private val serializer: IdeSerializer,
) {

    /**
     * This holds the default Capabilities() until the handshake in runCommunicator replaces it, so
     * the supports* queries and the IDE pid used by checkIdeSessionLock return default values
     * before then.
     */
    private var capabilities: Capabilities = Capabilities()

    fun startCommunicatorThread() {
        val thread = Thread(::runCommunicator, "IDE communicator [port $port]")
        thread.priority = Thread.NORM_PRIORITY
        // A daemon thread does not keep the JVM alive, because the reader loop below never returns
        // on its own.
        thread.isDaemon = true
        thread.start()
    }

    private fun runCommunicator() {
        try {
            // InetAddress.getByName(null) resolves to the loopback address, so only a plugin on
            // the same machine can be reached; use closes the socket once reading stops with an
            // exception.
            Socket(InetAddress.getByName(null), port).use { socket ->
                capabilities = serializer.initFromZendeNo(socket)
                // readCommands never returns normally, so the socket stays open until a read or
                // handshake failure throws out of this block.
                readCommands()
            }
        } catch (_: ConnectionInitException) {
            showPluginVersionMismatch()
        } catch (e: Exception) {
            e.printStackTrace(System.err)
        }
    }

    /**
     * Displays an alert message box when the connection to the IDE integration plugin
     * could not be initialized because the plugin version does not match.
     */
    private fun showPluginVersionMismatch() {
        // With no active window, the alert is shown without a parent frame.
        val activeWindow = FrontendApplication.instance().activeWindow
        DialogUtil.showAlert(
            activeWindow?.frame,
            FrontendMessages.getMessage(
                "ide.plugin.version.mismatch.alert",
            ),
            FrontendMessages.getText(
                "ide.plugin.version.mismatch.message",
                "The plugin version of the IDE integration does not match with\n" +
                        "the version of ZendeNo. Please update the IDE Integration\n" +
                        "by choosing \"Session->IDE integrations\" from the main menu."
            ),
            JOptionPane.ERROR_MESSAGE
        )
    }

    fun showIde(profilingCommand: AbstractProfilingCommand) {
        // The write is made only after runUnderLock, keyed by the pid reported in the handshake,
        // has returned.
        checkIdeSessionLock()
        writeCommand(ShowIDECommand(profilingCommand.sessionId))
    }

    fun navigateToSource(
        packageName: String,
        className: String,
        lineNumber: Int,
        isInnerClass: Boolean,
        extension: String?,
        sourcePath: Array<String>?,
        moduleName: String?,
        profilingCommand: AbstractProfilingCommand,
        navigateToSource: Boolean,
    ) {
        checkIdeSessionLock()
        writeCommand(
            NavigationCommand(
                packageName,
                className,
                lineNumber,
                isInnerClass,
                extension,
                sourcePath,
                moduleName,
                profilingCommand.sessionId,
                navigateToSource
            )
        )
    }

    private fun checkIdeSessionLock() {
        // The block is empty, so the lock is taken and released only to wait on it; no work
        // happens while it is held.
        IdeLockUtil.runUnderLock(capabilities.idePid) {
        }
    }

    fun sendDataCommand(dataCommand: DataCommand<*>) {
        writeCommand(dataCommand)
    }

    /**
     * Callers on any thread use this, and it never throws, so a failed write is only logged and
     * the caller cannot see it.
     */
    fun writeCommand(command: Command) {
        // debugIde comes from the zendeno.debugIde system property and is read once, when the
        // class loads.
        if (debugIde) {
            System.err.println("write command $command")
        }

        try {
            serializer.writeCommand(command)
        } catch (e: Exception) {
            CommandLogger.logThrowable(e)
        }
    }

    fun cancel(profilingCommand: AbstractProfilingCommand) {
        writeCommand(CancelCommand(profilingCommand.sessionId))
    }

    fun switchToSnapshot(profilingCommand: AbstractProfilingCommand) {
        writeCommand(SwitchToSnapshotCommand(profilingCommand.sessionId))
    }

    fun disconnect(profilingCommand: AbstractProfilingCommand) {
        disconnectSession(profilingCommand.sessionId)
    }

    fun cleanup(profilingCommand: AbstractProfilingCommand) {
        writeCommand(CleanupCommand(profilingCommand.sessionId))
    }

    fun shutdown() {
        writeCommand(ShutdownCommand())
    }

    /**
     * The call goes straight to the serializer and writes nothing to the socket here.
     */
    fun invalidateClassCache(classIds: Collection<Long>) {
        serializer.invalidateClassCache(classIds)
    }

    fun createHprofSession(
        profilingCommand: AbstractProfilingCommand,
        hprofFile: File,
        update: Boolean,
        compress: Boolean,
    ) {
        writeCommand(
            CreateHprofSessionCommand(
                profilingCommand.sessionId,
                hprofFile,
                update,
                compress
            )
        )
    }

    /**
     * The window must be closed before the mapping is removed, because closeSession finds the
     * window through sessionIdToFrame; reversing the two would leave the window open.
     */
    private fun disconnectSession(sessionId: String) {
        closeSession(sessionId, false)
        sessionIdToFrame.remove(sessionId)
        // The IDE is told last, after the local window and the mapping are gone.
        writeCommand(DisconnectedCommand(sessionId))
    }

    /**
     * Runs on the communicator thread and ends only when readCommand throws.
     */
    private fun readCommands() {
        while (true) {
            val command = serializer.readCommand()
            if (debugIde) {
                System.err.println("read command $command")
            }
            // Data requests are served here on the reader thread, not on the Swing thread, and the
            // dispatcher gets the thread pool and a CommandSessionCopier bound to this
            // communicator.
            if (command is DataRequestCommand) {
                val frontend = findFrameForCommand(command)
                // There is no dispatcher when the session has no window, the window has been
                // collected or reused, or the window has no session; each of these cases
                // disconnects the session.
                val dispatcher = frontend?.session?.let { it.dispatcher }
                if (dispatcher != null) {
                    try {
                        dispatcher.dispatch(command, executors, CommandSessionCopier(command, this))
                    } catch (_: SessionTimeoutException) {
                        disconnectSession(command.sessionId)
                    } catch (e: Exception) {
                        // Any other failure is answered with an error that carries the request id,
                        // so the plugin can match it to the request it sent.
                        writeCommand(
                            DataCommand.ErrorDataCommand(
                                command.sessionId,
                                command.requestId,
                                e.toString()
                            )
                        )
                        e.printStackTrace()
                    }
                } else {
                    disconnectSession(command.sessionId)
                }
            } else {
                // A null read is skipped and the loop reads again.
                if (command == null) continue

                if (command is AbstractProfilingCommand) {
                    // Report the PID before the profiling command is handled.
                    writeCommand(PidCommand(Pid))
                }

                // Commands are queued to the event thread in the order they were read, so they are
                // handled in that order.
                SwingUtilities.invokeLater {
                    // The IDE window is raised first for command classes marked with
                    // NeedsWindowActivation, before the command's own handling runs.
                    if (command.javaClass.isAnnotationPresent(NeedsWindowActivation::class.java)) {
                        activateIdeWindow(command)
                    }
                    // The when has no else branch, so command types not listed here are dropped
                    // without notice.
                    when (command) {
                        is ProfilingCommand -> profile(command)
                        is RemoteProfilingCommand -> profileRemote(command)
                        is LoadSnapshotCommand -> loadSnapshot(command)
                        is AttachProfilingCommand -> attachProfiling(command)
                        is ShowErrorCommand -> showError(command)
                        is CleanupFrontendSessionCommand -> closeSession(command.sessionId, true)
                        is SetRecordingCommand -> setRecording(command)
                        is SetProbeRecordingCommand -> setProbeRecording(command)
                        is ShowAnalysisCommand -> showAnalysis(command)
                        is ShowFrontendWindowCommand -> showFrontendWindow(command)
                        is ResponseCommand -> deliverResponse(command)
                    }
                }
            }
        }
    }

    private fun profile(profilingCommand: ProfilingCommand) {
        // config is null when the Java home could not be resolved; the dialog has already been
        // shown, and connectSession then does nothing.
        val config = buildProfilingConfig(profilingCommand)
        connectSession(profilingCommand, config)
    }

    private fun profileRemote(profilingCommand: RemoteProfilingCommand) {
        val config = buildRemoteConfig(profilingCommand)

        if (debugIde) {
            System.err.println(
                "Remote profiling command for host " + profilingCommand.host
                        + ", port " + profilingCommand.port
            )
        }

        connectSession(profilingCommand, config)
    }

    private fun attachProfiling(attachProfilingCommand: AttachProfilingCommand) {
        // A local attach needs only the mode and the IDE flag; everything else keeps the
        // SessionConfig defaults.
        val config = SessionConfig()
        config.attachMode = AttachMode.LOCAL_ATTACH
        config.ideIntegration = true
        connectSession(attachProfilingCommand, config)
    }

    /**
     * The order is: pick or create a window, connect it, register the session against the window
     * and tell the IDE, then start the window's controller.
     */
    private fun connectSession(command: AbstractProfilingCommand, config: SessionConfig?) {
        if (config != null) {
            val frontend = selectFrame(command)
            val controller = frontend.connect(config, command, this)
            registerFrame(command, controller)
            // connect may return null; registerFrame then raises the IDE window, and there is no
            // controller to start.
            if (controller != null) {
                controller.controller?.start()
            }
        }
    }

    private fun loadSnapshot(command: LoadSnapshotCommand) {
        val frontend = selectFrame(command)
        // No controller is started here, unlike connectSession.
        val controller = frontend.loadSnapshot(command, this)
        registerFrame(command, controller)
    }

    /**
     * Example: with the flag set and an available active window, that window is reused even if the
     * command asks for a new window. With the flag clear, the last window is reused only when the
     * command does not ask for a new window and that window is available; otherwise a new window
     * is created.
     */
    private fun selectFrame(command: AbstractProfilingCommand): FrontendWindow {
        val application = FrontendApplication.instance()
        val previous = if (preferencesCurrentFrame) application.activeWindow else application.lastWindow
        // Reuse the previous window unless a new window was requested or the previous one cannot be used
        val frontendWindow = if ((preferencesCurrentFrame || !command.isNewWindow) && previous != null && previous.isAvailable()) {
            previous
        } else {
            application.createWindow(false)
        }

        // Raising the window is queued for later, so it runs after the current event has been
        // handled.
        EventQueue.invokeLater { frontendWindow.bringToFront() }
        // Clearing the flag here means only the first selection after construction prefers the
        // active window.
        preferencesCurrentFrame = false

        return frontendWindow
    }

    private fun registerFrame(command: AbstractProfilingCommand, result: FrontendWindow?) {
        if (result != null) {
            // A WeakReference keeps the map from holding a closed window in memory;
            // findFrameBySession treats a cleared reference as no window.
            sessionIdToFrame[command.sessionId] = WeakReference(result)
            writeCommand(ConnectedCommand(command.sessionId))
            // The IDE is sent ConnectedCommand before the window's session state is marked
            // connected.
            result.sessionState.markConnected()
        } else {
            // No window was produced, so focus goes back to the IDE side.
            activateIdeWindow(command)
        }
    }

    private fun showError(command: ShowErrorCommand) {
        // findIdeWindow may return null, and the dialog then has no parent.
        DialogUtil.showDialog(
            findIdeWindow(command),
            command.message,
            null,
            JOptionPane.WARNING_MESSAGE
        )
    }

    private fun showAnalysis(command: ShowAnalysisCommand) {
        val frame = findFrameForCommand(command)
        // Each step is null-safe, so a missing window, view container, provider or graph means the
        // command is ignored.
        val methodGraphView = frame?.viewContainer?.findProvider(ViewProvider::class.java)?.graph
        methodGraphView?.display(command)
    }

    private fun showFrontendWindow(command: ShowFrontendWindowCommand) {
        val frame = findFrameForCommand(command)
        if (frame != null) {
            frame.bringToFront()
            val jFrame = frame.frame
            // The extra activation runs only when PathNormalizer asks for it and the window has a
            // frame; the callback is empty.
            if (PathNormalizer.needsWindowActivation() && jFrame != null) {
                XWindowActivation.setActive(jFrame) {
                }
            }

            val frontendViewKey = command.frontendViewKey
            if (frontendViewKey != null) {
                // METHOD_GRAPH is the only key handled, and it selects the method graph tab.
                when (frontendViewKey) {
                    FrontendViewKey.METHOD_GRAPH -> {
                        frame.viewContainer?.tabSelector?.select(MethodGraphView::class.java)
                    }
                }
            }
        }
    }

    /**
     * Runs on the Swing thread and hands the response to the thread blocked in
     * sendBlockingRequest.
     */
    private fun deliverResponse(responseCommand: ResponseCommand) {
        val requestId = responseCommand.requestId
        val arrayBlockingQueue = requestQueues[requestId]
        // A response whose request id has no waiting queue (unknown, or already removed) is
        // dropped.
        if (arrayBlockingQueue != null) {
            // The queue holds one item and offer does not block, so a second response for the same
            // id is dropped.
            arrayBlockingQueue.offer(responseCommand)
        }
    }

    /**
     * frontendSessionClosed is true only for CleanupFrontendSessionCommand, and false when
     * disconnectSession calls this.
     */
    private fun closeSession(sessionId: String, frontendSessionClosed: Boolean) {
        val frame = findFrameBySession(sessionId)
        // Windows that are already disposed, or that no longer belong to this session, are
        // skipped.
        if (frame != null && !frame.isDisposed) {
            frame.beginClose()
            // Example: with three windows and a session closed from the frontend, the application
            // closes the whole window. With one window, or when called from disconnectSession, the
            // window is only hidden and disposed.
            if (FrontendApplication.instance().windows.size != 1 && frontendSessionClosed) {
                FrontendApplication.instance().closeWindow(frame, true)
            } else {
                frame.hide()
                frame.dispose()
            }
        }
    }

    private fun setRecording(command: SetRecordingCommand) {
        val frame = findFrameForCommand(command)
        // This is a no-op when the session has no window or the window has no controller.
        frame?.controller?.setRecording(command)
    }

    private fun setProbeRecording(command: SetProbeRecordingCommand) {
        val frame = findFrameForCommand(command)
        // Same lookup as setRecording, with the same no-op cases.
        frame?.controller?.setProbeRecording(command)
    }

    private fun activateIdeWindow(command: Command) {
        // Runs even when no IDE window is found for the command.
        ActivationHelper.activate()
        val ideWindow = findIdeWindow(command)
        if (ideWindow != null) {
            // A minimized window is restored first, because toFront alone does not restore it.
            if (ideWindow.frameState() == Frame.ICONIFIED) {
                ideWindow.setState(Frame.NORMAL)
            }

            ideWindow.toFront()
        }
    }

    /**
     * Returns null after showing a dialog when the Java home cannot be resolved; in that case no
     * other field is read from the command.
     */
    private fun buildProfilingConfig(profilingCommand: ProfilingCommand): SessionConfig? {
        val javaHome = resolveJavaHome(profilingCommand.javaHome)
        if (javaHome == null) {
            displayInvalidJavaHomeDialog(profilingCommand)
            return null
        } else {
            val sessionConfig = SessionConfig()
            sessionConfig.ideIntegration = true
            sessionConfig.sessionName = profilingCommand.sessionName
            // Source and class path entries are turned into strings with toString.
            sessionConfig.sourcePath = profilingCommand.sourcePath.map { it.toString() }
            sessionConfig.classPath = profilingCommand.classPath.map { it.toString() }
            sessionConfig.mainClassOrJar = profilingCommand.mainClassOrJar
            sessionConfig.arguments = profilingCommand.arguments
            // applyJvmArguments also adds entries to sessionConfig.libraryPaths, so it must run on
            // this config before the config is returned.
            sessionConfig.jvmArguments = applyJvmArguments(profilingCommand.jvmArguments, sessionConfig)
            // A null working directory means the session uses its default working directory.
            if (profilingCommand.workingDirectory == null) {
                sessionConfig.useDefaultWorkingDirectory = true
            } else {
                sessionConfig.useDefaultWorkingDirectory = false
                sessionConfig.workingDirectory = profilingCommand.workingDirectory.toString()
            }

            // This is the id of a registered JVM, as returned by resolveJavaHome, not the
            // directory path.
            sessionConfig.javaHome = javaHome
            return sessionConfig
        }
    }

    private fun displayInvalidJavaHomeDialog(profilingCommand: ProfilingCommand) {
        DialogUtil.showDialog(
            findIdeWindow(profilingCommand),
            FrontendMessages.getMessage("ide.jvm.config.error.alert"),
            FrontendMessages.buildText("ide.jvm.config.error.message", "The directory {0}\nis not a usable Java home directory.")
                .format(profilingCommand.javaHome),
            JOptionPane.ERROR_MESSAGE
        )
    }

    /**
     * No Java home check is needed here; the remote target's host and port come from the command.
     */
    private fun buildRemoteConfig(profilingCommand: RemoteProfilingCommand): SessionConfig {
        val sessionConfig = SessionConfig()
        sessionConfig.ideIntegration = true
        sessionConfig.attachMode = AttachMode.REMOTE_ATTACH
        sessionConfig.sessionName = profilingCommand.sessionName
        sessionConfig.sourcePath = profilingCommand.sourcePath.map { it.toString() }
        sessionConfig.classPath = profilingCommand.classPath.map { it.toString() }
        sessionConfig.port = profilingCommand.port

        val host = profilingCommand.host
        // When the command gives no host, the host is left at the SessionConfig default.
        if (host != null) {
            sessionConfig.host = host
        }

        return sessionConfig
    }

    /**
     * Example: if splitting gives -Xmx1g, -Djava.library.path=/a:/b and -Dfoo=x y on a system
     * whose path separator is a colon, then /a and /b are added to libraryPaths and the result is
     * -Xmx1g "-Dfoo=x y". Each library-path argument adds to the list; it does not replace what is
     * already there.
     */
    private fun applyJvmArguments(jvmArgs: String, config: SessionConfig): String {
        val jvmArguments = arrayListOf<String>()
        CommandLineUtil.splitArguments(jvmArguments, jvmArgs)

        val filteredArguments = ArrayList<String>()

        for (arg in jvmArguments) {
            if (arg.startsWith(LIBRARY_PATH_PREFIX)) {
                val value = arg.substring(LIBRARY_PATH_PREFIX.length)
                config.libraryPaths.addAll(value.split(File.pathSeparator))
            } else {
                filteredArguments.add(arg)
            }
        }

        // Only arguments that contain a space are re-quoted when the kept arguments are joined
        // back into one string.
        return filteredArguments.joinToString(" ") { argument ->
            if (argument.contains(' ')) "\"$argument\"" else argument
        }
    }

    /**
     * Changes the registry as a side effect: an unknown but usable directory is added as a new JVM
     * and the registry is saved. An IOException while canonicalizing the given directory gives
     * null.
     */
    private fun resolveJavaHome(javaHomeFile: File): String? {
        try {
            val canonical = javaHomeFile.canonicalFile
            val configRegistry = ConfigRegistry.instance()
            val jvms = configRegistry.jvmSettings.jvms

            for (jvm in jvms) {
                try {
                    // Canonical paths are compared, so links and relative forms of the same
                    // directory match the existing entry.
                    if (canonical == File(jvm.path).canonicalFile){
                        return jvm.id
                    }
                } catch (_: IOException) {
                    continue
                }
            }

            return try {
                val jvmInfo = createJvmInfo(javaHomeFile)
                jvmInfo.applyDefaults(configRegistry.defaults)
                jvms.add(jvmInfo)
                configRegistry.save()
                jvmInfo.id
            } catch (_: JvmNotUsableException) {
                null
            }
        } catch (_: IOException) {
            return null
        }
    }

    @Throws(JvmNotUsableException::class)
    private fun createJvmInfo(file: File): JvmInfo {
        val jvmInfo = JvmInfo()
        // Example: for /opt/jdk/jre the parent /opt/jdk is tried first. If it does not validate,
        // the same JvmInfo is reused and its path is overwritten with /opt/jdk/jre for the checks
        // below.
        if (file.name.equals("jre", ignoreCase = true)) {
            jvmInfo.path = file.parentFile?.toString()
            if (validateJvm(jvmInfo).isValid) {
                return jvmInfo
            }
        }

        // A missing path or a plain file fails here, before any validation is run.
        if (!file.isDirectory) {
            throw JvmNotUsableException(FrontendMessages.getMessage("ide.jvm.not.found", file))
        }

        jvmInfo.path = file.toString()
        if (validateJvm(jvmInfo).isValid) {
            return jvmInfo
        } else {
            throw JvmNotUsableException(FrontendMessages.getMessage("ide.jvm.not.usable", file))
        }
    }

    private fun validateJvm(jvmInfo: JvmInfo): JvmChecker {
        val jvmChecker = JvmChecker(jvmInfo, false)
        // run is called directly, so the check runs on the caller's thread and has finished before
        // the checker is returned.
        jvmChecker.run()
        return jvmChecker
    }

    private fun findIdeWindow(command: Command): ApplicationFrame? =
        findFrameForCommand(command)?.frame

    private fun findFrameForCommand(command: Command): FrontendWindow? {
        val sessionId = command.sessionId
        return findFrameBySession(sessionId)
    }

    /**
     * A window matches only if the mapping exists, the window has not been collected, and its
     * current command still has this session id. Example: a window registered for s1 and later
     * reused for s2 gives null for s1.
     */
    private fun findFrameBySession(sessionId: String) =
        sessionIdToFrame[sessionId]?.let { ref ->
            ref.get()?.let { frame ->
                frame.takeIf {  it.currentCommand?.sessionId == sessionId }
            }
        }

    /**
     * Blocks the calling thread until deliverResponse offers a matching response; there is no
     * timeout.
     */
    private fun <R : ResponseCommand> sendBlockingRequest(blockingRequest: BlockingRequestCommand<R>): R {
        val queue = ArrayBlockingQueue<ResponseCommand>(1)

        val requestId = blockingRequest.requestId
        // The queue is registered before the request is written, so a fast reply finds it instead
        // of being dropped by deliverResponse.
        requestQueues[requestId] = queue

        try {
            writeCommand(blockingRequest)
            val response = queue.take()
            // Class.cast throws ClassCastException if the response is not of the requested class.
            return blockingRequest.responseClass.cast(response)
        } finally {
            // The queue is removed on every path, including an interrupted take, so a late
            // response for this id is dropped.
            requestQueues.remove(requestId)
        }
    }

    fun getProfiledPackages(profilingCommand: AbstractProfilingCommand): List<FilterRule> {
        // Without the capability from the handshake, no request is sent and the list is empty.
        if (supportsProfiledPackages()) {
            val packageList = ProgressRunner.runWithProgress(
                FrontendMessages.getMessage("calculating.profiled.packages.label"),
                ApplicationFrame.getActiveFrame(),
                { requestProfiledPackages(profilingCommand) }
            )

            // A null result gives an empty list; each package name becomes a PROFILED filter rule.
            return packageList?.map { FilterRule(FilterType.PROFILED, it) } ?: listOf()
        } else {
            return listOf()
        }
    }

    private fun requestProfiledPackages(profilingCommand: AbstractProfilingCommand): List<String> {
        val responseCommand: ProfiledPackagesResponseCommand? = sendBlockingRequest(ProfiledPackagesRequestCommand(profilingCommand.sessionId))
        return responseCommand?.profiledPackages ?: listOf()
    }

    fun supportsSourceNavigation(): Boolean {
        // All four queries below read flags from the capabilities received in the handshake.
        return capabilities.isSourceNavigation
    }

    fun supportsBytecodeNavigation(): Boolean {
        return capabilities.isBytecodeNavigation
    }

    fun supportsDataHandler(): Boolean {
        return capabilities.isDataHandler
    }

    fun supportsProfiledPackages(): Boolean {
        return capabilities.isProfiledPackagesCalculator
    }

    companion object {
        /**
         * Boolean.getBoolean is true only when the property is set to the string true, ignoring
         * case.
         */
        private val debugIde = java.lang.Boolean.getBoolean("zendeno.debugIde")
        /**
         * Arguments with this prefix are taken out of the JVM arguments, and their values are
         * split on File.pathSeparator into libraryPaths.
         */
        private const val LIBRARY_PATH_PREFIX = "-Djava.library.path="
    }

    /**
     * Synchronized because the Swing thread writes it in registerFrame, while the reader thread
     * reads it and removes entries on the data-request path.
     */
    private val sessionIdToFrame: MutableMap<String?, WeakReference<FrontendWindow>?> =
        Collections.synchronizedMap(HashMap<String?, WeakReference<FrontendWindow>?>())
    /**
     * The pool grows as needed; it is passed to the session dispatchers that serve data requests.
     */
    private val executors: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Keys are request ids. sendBlockingRequest callers add and remove entries, and the Swing
     * thread reads them in deliverResponse.
     */
    private val requestQueues = ConcurrentHashMap<Int, ArrayBlockingQueue<ResponseCommand>>()

}
