/*
 * Connects the profiler frontend to an IDE plugin over a socket on the loopback address and
 * carries commands both ways. connectToIde starts a daemon thread that does the capability
 * handshake and then runs readCommands for the life of the connection. Data requests are answered
 * on that thread by the session's data request handler. All other commands are posted to the Swing
 * event thread and routed to handlers that open sessions, load snapshots, show dialogs or change
 * recording. sessionFrames ties each session id to its window, and requestQueues lets a blocking
 * request wait for the ResponseCommand that the reader thread dispatches.
 */
package com.zendeno.frontend.datarequest

import com.welneria.framework.gui.BaseFrame
import com.welneria.framework.gui.ProgressDialog
import com.welneria.framework.util.ArgumentParser
import com.zendeno.config.ConfigManager
import com.zendeno.config.SessionConfig
import com.zendeno.config.filter.FilterType
import com.zendeno.config.filter.PackageFilter
import com.zendeno.config.jvm.Jre
import com.zendeno.config.session.SessionType
import com.zendeno.core.config.SessionClosedException
import com.zendeno.frontend.FrontendApplication
import com.zendeno.frontend.MainWindow
import com.zendeno.frontend.MessageDialogs
import com.zendeno.frontend.FrontendMessages
import com.zendeno.frontend.settings.FrontendException
import com.zendeno.frontend.common.jvm.validation.JvmValidationTask
import com.zendeno.frontend.windows.FrameSession
import com.zendeno.frontend.views.AnalysisViewHolder
import com.zendeno.frontend.graph.MethodGraphView
import com.zendeno.integrations.dispatch.CommandSerializer
import com.zendeno.integrations.communication.ErrorReporter
import com.zendeno.integrations.dispatch.SerializerException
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
import com.zendeno.integrations.listener.IntegrationSettings
import com.zendeno.integrations.util.FocusHelper
import com.zendeno.integrations.util.IdeActivation
import com.zendeno.integrations.util.ProcessUtil
import com.zendeno.integrations.util.XWindowActivation

import java.awt.EventQueue
import java.awt.Frame
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.swing.SwingUtilities

class IdeCommunicator(
    private val port: Int,
    reuseWindowAtStart: Boolean,
    private val serializer: CommandSerializer
) {
    /**
     * Holds default values until the handshake in connectToIde replaces it, so the supports*
     * properties report those defaults before a connection exists.
     */
    private var capabilities = Capabilities()
    /**
     * Written from the event thread by registerFrame and read from the reader thread for data
     * requests, hence the synchronized map. Weak references let a closed window be collected,
     * after which lookups yield null.
     */
    private val sessionFrames: MutableMap<String, WeakReference<MainWindow?>> = Collections.synchronizedMap(HashMap())
    /**
     * Handed to the data request handler so it can run requests without blocking the reader loop.
     */
    private val executors: ExecutorService = Executors.newCachedThreadPool()
    /**
     * True only until the first call to obtainFrame, which clears it unconditionally.
     */
    private var reuseWindow = reuseWindowAtStart
    /**
     * Maps a request id to a one-slot queue; an entry exists only while sendBlockingRequest is
     * waiting on it.
     */
    private val requestQueues = ConcurrentHashMap<Int, ArrayBlockingQueue<ResponseCommand?>>()

    val supportsSourceNavigation: Boolean
        get() = capabilities.isSourceNavigation

    val supportsBytecodeNavigation: Boolean
        get() = capabilities.isBytecodeNavigation

    val supportsDataHandler: Boolean
        get() = capabilities.isDataHandler

    val supportsProfiledPackages: Boolean
        get() = capabilities.isProfiledPackagesCalculator

    /**
     * Returns at once; the connection runs on its own daemon thread, so it never keeps the JVM
     * alive. getByName(null) yields the loopback address. readCommands loops until an exception
     * ends it, and the use block then closes the socket. A SerializerException from the handshake
     * or from reading shows the version mismatch dialog; any other exception is only printed.
     */
    fun connectToIde() {
        val thread = Thread({
            try {
                Socket(
                    InetAddress.getByName(null),
                    port
                ).use { socket ->
                    capabilities = serializer.initFromZendeNo(socket)
                    readCommands()
                }
            } catch (exception: SerializerException) {
                showVersionMismatch()
            } catch (e: Exception) {
                e.printStackTrace(System.err)
            }
        }, "IDE communicator [port $port]")
        // Priority 5 equals Thread.NORM_PRIORITY.
        thread.priority = 5
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Runs on the communicator thread, not the event thread, and anchors the dialog to the active
     * frame's window when there is one.
     */
    private fun showVersionMismatch() {
        val application = FrontendApplication.getInstance()
        MessageDialogs.showDetailedMessage(
            application.getActiveFrame()?.getPersistentFrame(), FrontendMessages.getMessage("ide.plugin.version.mismatch.alert"),
            FrontendMessages.getText(
                "ide.plugin.version.mismatch.message",
                "The plugin version of the IDE integration does not match with\nthe version of ZendeNo. Please update the IDE Integration\nby choosing \"Session->IDE integrations\" from the main menu."
            ),
            0
        )
    }

    /**
     * The IDE process is activated before the command is sent, so the IDE can take focus when it
     * handles the request.
     */
    fun showIde(profilingCommand: AbstractProfilingCommand) {
        activateIde()
        sendCommand(ShowIDECommand(profilingCommand.sessionId))
    }

    fun sendNavigation(
        packageName: String,
        className: String,
        lineNumber: Int,
        methodNavigation: Boolean,
        methodName: String?,
        parameterTypes: Array<String>?,
        methodSignature: String?,
        profilingCommand: AbstractProfilingCommand,
        bytecodeNavigation: Boolean
    ) {
        activateIde()
        sendCommand(
            NavigationCommand(
                packageName, className, lineNumber, methodNavigation, methodName, parameterTypes, methodSignature,
                profilingCommand.sessionId, bytecodeNavigation
            )
        )
    }

    /**
     * Uses the IDE pid received in the handshake; the completion callback does nothing.
     */
    private fun activateIde() {
        IdeActivation.activate(capabilities.idePid) { }
    }

    fun sendDataCommand(dataCommand: DataCommand<*>) {
        sendCommand(dataCommand)
    }

    /**
     * Used from both the reader thread and the event thread. A write failure is passed to
     * ErrorReporter and not rethrown, so callers carry on as if the command had gone out.
     */
    fun sendCommand(command: Command) {
        if (debugIde) {
            System.err.println(String.format("write command %s", command))
        }
        try {
            serializer.writeCommand(command)
        } catch (exception: Exception) {
            ErrorReporter.report(exception)
        }
    }

    fun cancel(profilingCommand: AbstractProfilingCommand) {
        sendCommand(CancelCommand(profilingCommand.sessionId))
    }

    fun switchToSnapshot(profilingCommand: AbstractProfilingCommand) {
        sendCommand(SwitchToSnapshotCommand(profilingCommand.sessionId))
    }

    /**
     * Local disconnect: closes or resets the window, forgets the session and tells the IDE.
     */
    fun disconnect(profilingCommand: AbstractProfilingCommand) {
        disconnectSession(profilingCommand.sessionId)
    }

    fun cleanup(profilingCommand: AbstractProfilingCommand) {
        sendCommand(CleanupCommand(profilingCommand.sessionId))
    }

    fun shutdown() {
        sendCommand(ShutdownCommand())
    }

    /**
     * Passed straight to the serializer; no command is sent from here.
     */
    fun invalidateClassCache(ids: Collection<Long>) {
        serializer.invalidateClassCache(ids)
    }

    fun createHprofSession(
        profilingCommand: AbstractProfilingCommand, file: File,
        openInNewWindow: Boolean, deleteAfterLoading: Boolean
    ) {
        sendCommand(CreateHprofSessionCommand(profilingCommand.sessionId, file, openInNewWindow, deleteAfterLoading))
    }

    /**
     * closeFrame finds the window through sessionFrames, so it must run before the entry is
     * removed; with the order reversed, the window would never be closed.
     */
    private fun disconnectSession(sessionId: String) {
        closeFrame(sessionId)
        sessionFrames.remove(sessionId)
        sendCommand(DisconnectedCommand(sessionId))
    }

    /**
     * Exits only when readCommand throws, and the exception propagates to connectToIde. Data
     * requests are served on this thread; everything else is handed to the event thread in arrival
     * order.
     */
    private fun readCommands() {
        while (true) {
            val command = serializer.readCommand()
            if (debugIde) {
                System.err.println(String.format("read command %s", command))
            }
            if (command is DataRequestCommand) {
                // An unknown session, a collected window or a window now showing another session
                // all yield null, and the IDE is told the session is gone.
                val frame = getFrame(command)
                if (frame == null) {
                    disconnectSession(command.sessionId)
                } else {
                    val dataRequestHandler = frame.getProfilingSession()?.getDataRequestHandler()
                    if (dataRequestHandler == null) {
                        disconnectSession(command.sessionId)
                    } else {
                        try {
                            // Each result is stamped with the request's session id and request id,
                            // so the IDE can match replies to requests even when the executor
                            // produces them asynchronously.
                            dataRequestHandler.handle(command, executors) { dataCommand: DataCommand<*> ->
                                dataCommand.sessionId = command.sessionId
                                dataCommand.requestId = command.requestId
                                sendCommand(
                                    dataCommand
                                )
                            }
                        } catch (exception: SessionClosedException) {
                            disconnectSession(command.sessionId)
                        } catch (e: Exception) {
                            sendCommand(
                                DataCommand.ErrorDataCommand(
                                    command.sessionId, command.requestId,
                                    e.toString()
                                )
                            )
                            e.printStackTrace()
                        }
                    }
                }
            } else if (command != null) {
                // Profiling commands get the frontend pid at once, before the event-thread work
                // starts.
                if (command is AbstractProfilingCommand) {
                    sendCommand(PidCommand(ProcessUtil.getPid()))
                }
                val finalCommand = command
                SwingUtilities.invokeLater {
                    // Checked on the command's runtime class; only annotated command types bring
                    // their window forward before handling.
                    if (finalCommand.javaClass.isAnnotationPresent(NeedsWindowActivation::class.java)) {
                        bringToFront(
                            finalCommand
                        )
                    }
                    // The first matching branch wins and there is no else branch, so command types
                    // not listed are ignored.
                    when (finalCommand) {
                        is ProfilingCommand -> handleProfiling(finalCommand)
                        is RemoteProfilingCommand -> handleRemoteProfiling((finalCommand))
                        is LoadSnapshotCommand -> handleLoadSnapshot((finalCommand))
                        is AttachProfilingCommand -> handleAttach((finalCommand))
                        is ShowErrorCommand -> handleShowError((finalCommand))
                        is CleanupFrontendSessionCommand -> closeFrame((finalCommand.sessionId))
                        is SetRecordingCommand -> handleSetRecording((finalCommand))
                        is SetProbeRecordingCommand -> handleSetProbeRecording((finalCommand))
                        is ShowAnalysisCommand -> handleShowAnalysis((finalCommand))
                        is ShowFrontendWindowCommand -> handleShowFrontendWindow((finalCommand))
                        is ResponseCommand -> handleResponse((finalCommand))
                    }
                }
            }
        }
    }

    /**
     * createLaunchConfig returns null for an unusable Java home, and openSession then does
     * nothing.
     */
    private fun handleProfiling(profilingCommand: ProfilingCommand) {
        val sessionConfig = createLaunchConfig(profilingCommand)
        openSession(profilingCommand, sessionConfig)
    }

    private fun handleRemoteProfiling(remoteProfilingCommand: RemoteProfilingCommand) {
        val sessionConfig = createRemoteConfig(remoteProfilingCommand)
        if (debugIde) {
            System.err.println(
                ("Remote profiling command for host "
                        + remoteProfilingCommand.host + ", port " + remoteProfilingCommand.port)
            )
        }
        openSession(remoteProfilingCommand, sessionConfig)
    }

    /**
     * An attach session needs only its type and the opened-from-IDE flag; everything else comes
     * from the command in startSession.
     */
    private fun handleAttach(attachProfilingCommand: AttachProfilingCommand) {
        var sessionConfig: SessionConfig? = SessionConfig()
        sessionConfig!!.setSessionType(SessionType.LOCAL_ATTACH)
        sessionConfig!!.setOpenedFromIde(true)
        openSession(attachProfilingCommand, sessionConfig)
    }

    /**
     * A null config is ignored. A null window from startSession makes registerFrame cancel the
     * command in the IDE. The recording control is told the session started only after the window
     * is registered and reported as connected.
     */
    private fun openSession(abstractProfilingCommand: AbstractProfilingCommand, sessionConfig: SessionConfig?) {
        if (sessionConfig != null) {
            val frame = obtainFrame(abstractProfilingCommand).startSession(sessionConfig, abstractProfilingCommand, this)
            registerFrame(abstractProfilingCommand, frame)
            if (frame != null) {
                val recordingControl = frame.getRecordingControl()
                if (recordingControl != null) {
                    recordingControl.onSessionStarted()
                }
            }
        }
    }

    private fun handleLoadSnapshot(loadSnapshotCommand: LoadSnapshotCommand) {
        val frame = obtainFrame(loadSnapshotCommand).loadSnapshot(loadSnapshotCommand, this)
        registerFrame(loadSnapshotCommand, frame)
    }

    /**
     * Picks the window for a new session. Example: for the first command reuseWindow is true, so
     * the active frame is used even if isNewWindow is set. For later commands, isNewWindow forces
     * a new frame; otherwise a reusable frame is used when one exists and isReusable is true, and
     * a new one is created when not.
     */
    private fun obtainFrame(abstractProfilingCommand: AbstractProfilingCommand): MainWindow {
        val application = FrontendApplication.getInstance()
        var frame: MainWindow?
        // only the first session may take over the active window
        frame = if (reuseWindow) {
            application.getActiveFrame()
        } else {
            application.getReusableFrame()
        }
        if ((!reuseWindow && abstractProfilingCommand.isNewWindow) || frame == null || !frame.isReusable()) {
            frame = application.createFrame(false)
        }
        // A view refresh for the chosen window is queued on the event queue, so it runs after the
        // current task.
        EventQueue.invokeLater(ViewRefreshRunnable(frame))
        reuseWindow = false
        return frame
    }

    /**
     * A registered session gets a map entry, a ConnectedCommand and a connected status. Without a
     * window the IDE receives a CancelCommand instead.
     */
    private fun registerFrame(command: AbstractProfilingCommand, frame: MainWindow?) {
        if (frame != null) {
            sessionFrames.put(command.sessionId, WeakReference(frame))
            sendCommand(ConnectedCommand(command.sessionId))
            frame.getConnectionStatus().setConnected()
        } else {
            cancel(command)
        }
    }

    /**
     * getWindow is null when no window is registered for the session.
     */
    private fun handleShowError(command: ShowErrorCommand) {
        MessageDialogs.showMessage(getWindow(command), command.message, null, 2)
    }

    /**
     * If the window, view context, analysis view or graph view is missing, the command is dropped
     * silently.
     */
    private fun handleShowAnalysis(command: ShowAnalysisCommand) {
        val frame: MainWindow? = getFrame(command)
        if (frame != null) {
            val frameContext = frame.getViewContext()
            if (frameContext != null) {
                val holder = frameContext.getView(AnalysisViewHolder::class.java)
                if (holder != null) {
                    val graphView = holder.getMethodGraphView()
                    graphView?.showAnalysis(command)
                }
            }
        }
    }

    /**
     * On X Window systems activate alone is followed by an extra activation of the window. Only
     * METHOD_GRAPH switches the visible view.
     */
    private fun handleShowFrontendWindow(command: ShowFrontendWindowCommand) {
        val frame = getFrame(command)
        if (frame != null) {
            frame.activate()
            val window = frame.getPersistentFrame()
            if (IntegrationSettings.isXWindowSystem() && (window != null)) {
                XWindowActivation.setActive(window) { }
            }
            val frontendViewKey = command.frontendViewKey
            if (frontendViewKey != null) {
                when (frontendViewKey) {
                    FrontendViewKey.METHOD_GRAPH -> {
                        val clz = MethodGraphView::class.java
                        val frameContext = frame.getViewContext()
                        if (frameContext != null) {
                            val scope = frameContext.getViewSwitcher()
                            scope?.showView(clz)
                        }
                    }
                }
            }
        }
    }

    /**
     * If no request is waiting for this id, because it finished or never existed, the response is
     * dropped. offer never blocks, and a second response while the slot is full is rejected.
     */
    private fun handleResponse(responseCommand: ResponseCommand) {
        val arrayBlockingQueue = requestQueues[responseCommand.requestId]
        arrayBlockingQueue?.offer(responseCommand)
    }

    /**
     * Windows already closing are skipped. When this is the only window, it stays open with its
     * session cleared and the start center shown; otherwise the window is closed.
     */
    private fun closeFrame(sessionId: String) {
        val frame = getFrameForSession(sessionId)
        if (frame != null && !frame.isClosing()) {
            frame.stopSession()
            val application = FrontendApplication.getInstance()
            if (application.getFrames().size == 1) {
                frame.clearSession()
                frame.showStartCenter()
            } else {
                FrontendApplication.getInstance().closeFrame(frame as FrameSession?, true)
            }
        }
    }

    private fun handleSetRecording(setRecordingCommand: SetRecordingCommand) {
        getFrame(setRecordingCommand)?.getRecordingControl()?.setRecording(setRecordingCommand)
    }

    private fun handleSetProbeRecording(setProbeRecordingCommand: SetProbeRecordingCommand) {
        getFrame(setProbeRecordingCommand)?.getRecordingControl()?.setProbeRecording(setProbeRecordingCommand)
    }

    /**
     * An iconified window is restored first, because toFront alone does not deiconify it.
     */
    private fun bringToFront(command: Command) {
        FocusHelper.allowActivation()
        val window = getWindow(command)
        if (window != null) {
            if (window.getFrameState() == Frame.ICONIFIED) {
                window.setState(Frame.NORMAL)
            }
            window.toFront()
        }
    }

    /**
     * The Java home is resolved first; if that fails, the user sees a dialog naming the directory
     * and no session is created.
     */
    private fun createLaunchConfig(profilingCommand: ProfilingCommand): SessionConfig? {
        val jvmConfigurationId = findJavaHome(profilingCommand.javaHome)
        if (jvmConfigurationId == null) {
            MessageDialogs.showMessage(
                getWindow(profilingCommand), FrontendMessages.getMessage("ide.jvm.config.error.alert"),
                FrontendMessages.buildText("ide.jvm.config.error.message", "The directory {0}\nis not a usable Java home directory.")
                    .format(profilingCommand.javaHome), 0
            )
            return null
        }
        val sessionConfig = SessionConfig()
        sessionConfig.setOpenedFromIde(true)
        sessionConfig.setName(profilingCommand.sessionName)
        sessionConfig.setSourcePath(profilingCommand.sourcePath.map { file: File? -> file.toString() })
        sessionConfig.setClassPath(profilingCommand.classPath.map { file: File? -> file.toString() })
        sessionConfig.setMainClass(profilingCommand.mainClassOrJar)
        sessionConfig.setArguments(profilingCommand.arguments)
        // Besides returning the VM parameters, this adds library path entries to sessionConfig, so
        // it must run on the same config object that is returned.
        sessionConfig.setVmArguments(buildJvmArguments(profilingCommand.jvmArguments, sessionConfig))
        // Without a working directory from the IDE, the session is flagged to use the startup
        // working directory.
        if (profilingCommand.workingDirectory == null) {
            sessionConfig.setStartupWorkingDirectory(true)
        } else {
            sessionConfig.setStartupWorkingDirectory(false)
            sessionConfig.setWorkingDirectory(profilingCommand.workingDirectory.toString())
        }
        sessionConfig.setJvmConfigurationId(jvmConfigurationId)
        return sessionConfig
    }

    private fun createRemoteConfig(command: RemoteProfilingCommand): SessionConfig? {
        val sessionConfig = SessionConfig()
        sessionConfig.setOpenedFromIde(true)
        sessionConfig.setSessionType(SessionType.REMOTE_ATTACH)
        sessionConfig.setName(command.sessionName)
        sessionConfig.setSourcePath(command.sourcePath.map { file: File? -> file.toString() })
        sessionConfig.setClassPath(command.classPath.map { file: File? -> file.toString() })
        sessionConfig.setPort(command.port)
        // The host name is set only when the command carries one; otherwise whatever SessionConfig
        // holds is kept.
        if (command.host != null) {
            sessionConfig.setHostName(command.host)
        }
        return sessionConfig
    }

    /**
     * Example on Unix: "-Xmx1g -Djava.library.path=/a:/b" adds "/a" and "/b" to the list from
     * getLibraryPath and returns "-Xmx1g". The other arguments are rejoined with single spaces in
     * their original order.
     */
    private fun buildJvmArguments(jvmArguments: String?, sessionConfig: SessionConfig?): String {
        val arguments = ArrayList<String>()
        ArgumentParser.splitArguments(arguments, jvmArguments)
        val remainingArguments = ArrayList<String>()
        for (argument in arguments) {
            // library path entries go to the session's library path instead of the VM parameters
            if (argument.startsWith(libraryPathPrefix)) {
                val substring = argument.substring(libraryPathPrefix.length)
                val libraryPath = sessionConfig!!.getLibraryPath()
                libraryPath.addAll(substring.split(File.pathSeparator))
            } else {
                remainingArguments.add(argument)
            }
        }
        return remainingArguments.joinToString(separator = " "){ argument: String? -> argument!! }
    }

    /**
     * Finds or registers a JVM configuration. Canonical paths are compared, so links and relative
     * forms of the same directory match an existing entry. A configuration whose path cannot be
     * canonicalized is skipped. With no match, a new configuration gets the next id, is added, and
     * the config is saved. An invalid directory or an I/O error gives null.
     */
    private fun findJavaHome(javaHome: File?): String? {
        val app = ConfigManager.getInstance()
        val generalSettings = app.getGeneralSettings()
        val jvmConfigurations = generalSettings.getJvmConfigurations()
        try {
            val canonicalFile: File? = javaHome!!.canonicalFile
            for (jvmConfiguration in jvmConfigurations) {
                try {
                    if (canonicalFile == File(jvmConfiguration.getJavaHome()).canonicalFile) {
                        return jvmConfiguration.getId()
                    }
                } catch (ignored: IOException) {
                }
            }
            return try {
                val createJvmConfig: Jre = createJvmConfig(javaHome)
                createJvmConfig.setId(app.nextJvmConfigurationId())
                jvmConfigurations.add(createJvmConfig)
                app.saveConfig()
                createJvmConfig.getId()
            } catch (exception: FrontendException) {
                null
            }
        } catch (exception: IOException) {
            return null
        }
    }

    /**
     * Example: for /opt/jdk/jre it first tries /opt/jdk as the Java home and returns it if valid.
     * Otherwise the directory itself must exist and validate, or a FrontendException with a
     * not-found or not-usable message is thrown.
     */
    private fun createJvmConfig(file: File?): Jre {
        val jre = Jre()
        if (file!!.name.equals("jre", ignoreCase = true)) {
            jre.setJavaHome(file.parentFile?.toString())
            if (validateJvm(jre).isValid()) {
                return jre
            }
        }
        if (!file.isDirectory) {
            throw FrontendException(FrontendMessages.getMessage("ide.jvm.not.found", file))
        }
        jre.setJavaHome(file.toString())
        if (validateJvm(jre).isValid()) {
            return jre
        }
        throw FrontendException(FrontendMessages.getMessage("ide.jvm.not.usable", file))
    }

    /**
     * Runs the validation on the calling thread, which here is the event thread, and waits for it
     * to finish.
     */
    private fun validateJvm(jre: Jre): JvmValidationTask {
        val jvmValidationTask = JvmValidationTask(jre, false)
        jvmValidationTask.run()
        return jvmValidationTask
    }

    private fun getWindow(command: Command): BaseFrame? {
        val frame = getFrame(command)
        return frame?.getPersistentFrame()
    }

    private fun getFrame(command: Command): MainWindow? {
        return getFrameForSession(command.sessionId)
    }

    /**
     * The window must still be running the same session. A window that was reused for a later
     * session is not returned for the older id.
     */
    private fun getFrameForSession(sessionId: String?): MainWindow? {
        val frame: MainWindow? = sessionFrames[sessionId]?.get()
        return if (frame != null && (frame.getProfilingCommand()?.sessionId == sessionId)) frame else null
    }

    /**
     * The queue is registered before sending, so a reply that arrives quickly still finds it. take
     * waits without a timeout, and the finally block removes the entry on success, interruption or
     * failure. A reply of another type fails the cast with ClassCastException.
     */
    private fun <R : ResponseCommand?> sendBlockingRequest(blockingRequestCommand: BlockingRequestCommand<R>): R {
        val arrayBlockingQueue = ArrayBlockingQueue<ResponseCommand?>(1)
        val requestId = blockingRequestCommand.requestId
        requestQueues.put(requestId, arrayBlockingQueue)
        try {
            sendCommand(blockingRequestCommand)
            return blockingRequestCommand.responseClass.cast(arrayBlockingQueue.take())
        } finally {
            requestQueues.remove(requestId)
        }
    }

    /**
     * Without the capability, or when the request yields null, the result is an empty list. Each
     * package name from the IDE becomes a PROFILED filter, and the request runs under a progress
     * dialog.
     */
    fun getProfiledPackages(profilingCommand: AbstractProfilingCommand): List<PackageFilter> {
        if (supportsProfiledPackages) {
            return ProgressDialog.runWithProgress(
                FrontendMessages.getMessage("calculating.profiled.packages.label"),
                BaseFrame.getFocusedFrame()
            ) {
                requestProfiledPackages(
                    profilingCommand
                )
            }?.map { obj: String? ->
                PackageFilter(FilterType.PROFILED, obj!!)
            } ?: listOf()
        }
        return listOf()
    }

    /**
     * A null response is turned into an empty list.
     */
    private fun requestProfiledPackages(profilingCommand: AbstractProfilingCommand): List<String> {
        return sendBlockingRequest(ProfiledPackagesRequestCommand(profilingCommand.sessionId)).let {
            it?.profiledPackages
        } ?: emptyList()
    }

    companion object {
        /**
         * Read once when the class loads. When true, every command sent or read is logged to
         * standard error.
         */
        private val debugIde: Boolean = java.lang.Boolean.getBoolean("zendeno.debugIde")
        private val libraryPathPrefix = "-Djava.library.path="
    }
}
