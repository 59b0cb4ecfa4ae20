/*
 * Links this profiler frontend to an IDE plugin over a loopback socket on a given port. start
 * launches a daemon thread that connects, stores the capabilities returned by the handshake, and
 * then reads commands in an endless loop. Data requests are answered on that reader thread through
 * the session's graph request handler. All other commands are queued onto the Swing event thread,
 * where handlers start profiling, load snapshots, show errors, change recording and deliver
 * responses. Sessions map IDs to frontend windows through weak references, and blocking requests
 * wait on one-slot queues keyed by request ID until the matching response arrives.
 */
package com.zendeno.frontend.descriptors

import com.welneria.framework.gui.BaseFrame
import com.welneria.framework.gui.WaitDialogs
import com.welneria.framework.listener.ListUtil
import com.zendeno.core.base.SessionClosedException
import com.zendeno.filter.FilterConfig
import com.zendeno.filter.FilterRuleType
import com.zendeno.frontend.Dialogs
import com.zendeno.frontend.FrontendApplication
import com.zendeno.frontend.FrontendContext
import com.zendeno.frontend.FrontendMessages
import com.zendeno.frontend.callgraph.CallGraphView
import com.zendeno.frontend.panels.FrontendException
import com.zendeno.frontend.sections.CpuView
import com.zendeno.frontend.sections.RecordingManager
import com.zendeno.frontend.panels.settings.jvm.JvmVersionChecker
import com.zendeno.integrations.agent.AgentSupport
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
import com.zendeno.integrations.ide.Connection2
import com.zendeno.integrations.ide.IdeConnectionException
import com.zendeno.integrations.ide.IdeErrorReporter
import com.zendeno.integrations.util.CommandLineQuoter
import com.zendeno.integrations.util.ProcessIds
import com.zendeno.integrations.util.WindowActivationHelper
import com.zendeno.integrations.util.XWindowActivation
import com.zendeno.config.ConfigManager
import com.zendeno.settings.SessionConfig2
import com.zendeno.settings2.SessionType
import com.zendeno.settings3.Jre

import java.awt.EventQueue
import java.awt.Window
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

class IdeCommunicator {
  /**
   * Holds default Capabilities until runCommunicator replaces it with the handshake result, so the
   * supports methods report those defaults if they are called before the connection is made.
   */
  private var capabilities: Capabilities = Capabilities()
  /**
   * Synchronized because registerSession writes it on the event thread while the reader thread
   * reads it for data requests; weak references let a closed window be collected even while its
   * entry remains.
   */
  private val sessionFrontends: MutableMap<String, WeakReference<FrontendContext>> =
    Collections.synchronizedMap(HashMap())
  /**
   * Passed to graph request handlers so they can answer data requests without blocking the reader
   * loop.
   */
  private val executor: ExecutorService = Executors.newCachedThreadPool()
  private val port: Int
  /**
   * Read only by getOrCreateFrontend, which clears it after the first window is chosen, so only
   * the first session started here can favour the current window.
   */
  private var preferCurrentWindow: Boolean
  private val channel: Connection2
  /**
   * Concurrent because sendRequest registers and removes queues on the caller's thread while
   * handleResponse reads them on the event thread.
   */
  private val responseQueues: ConcurrentHashMap<Int, ArrayBlockingQueue<ResponseCommand>> =
    ConcurrentHashMap()

  fun supportsSourceNavigation(): Boolean {
    return capabilities.isSourceNavigation
  }

  fun supportsBytecodeNavigation(): Boolean {
    return capabilities.isBytecodeNavigation
  }

  fun supportsDataHandler(): Boolean {
    return capabilities.isDataHandler
  }

  /**
   * getProfiledPackages checks this before asking the IDE; without it, the result is an empty
   * list.
   */
  fun supportsProfiledPackagesCalculator(): Boolean {
    return capabilities.isProfiledPackagesCalculator
  }

  /**
   * Must be called once, after construction; the constructor does not connect. As a daemon thread
   * it does not keep the JVM alive, and it ends only when the reader loop throws.
   */
  fun start() {
    val thread = Thread({ runCommunicator(this) }, "IDE communicator [port $port]")
    thread.priority = Thread.NORM_PRIORITY
    thread.isDaemon = true
    thread.start()
  }

  /**
   * Called when the handshake throws IdeConnectionException; the dialog has no parent frame if no
   * window is current.
   */
  private fun showPluginVersionMismatch() {
    val window = FrontendApplication.instance.currentWindow
    Dialogs.showWarning(
      if (window == null) null else window.frame,
      FrontendMessages.getMessage("ide.plugin.version.mismatch.alert"),
      FrontendMessages.getText(
        "ide.plugin.version.mismatch.message",
        "The plugin version of the IDE integration does not match with\nthe version of ZendeNo. Please update the IDE Integration\nby choosing \"Session->IDE integrations\" from the main menu."
      ),
      0
    )
  }

  fun sendShowIde(command: AbstractProfilingCommand) {
    activateIde()
    sendCommand(ShowIDECommand(command.sessionId))
  }

  fun sendNavigation(
    fileName: String,
    packageName: String,
    lineNumber: Int,
    isBytecode: Boolean,
    classAnchor: String?,
    classNames: Array<String>?,
    selectedClassName: String?,
    profilingCommand: AbstractProfilingCommand,
    navigationPending: Boolean
  ) {
    activateIde()
    sendCommand(
      NavigationCommand(
        fileName,
        packageName,
        lineNumber,
        isBytecode,
        classAnchor,
        classNames,
        selectedClassName,
        profilingCommand.sessionId,
        navigationPending
      )
    )
  }

  private fun activateIde() {
    CommandLineQuoter.awaitProcess(capabilities.idePid) {}
  }

  fun sendDataCommand(command: DataCommand<*>) {
    sendCommand(command)
  }

  /**
   * Every outgoing command goes through here from both the reader and event threads. Write
   * failures go to IdeErrorReporter and are not rethrown, so callers cannot tell whether the
   * command was delivered.
   */
  fun sendCommand(command: Command) {
    if (DEBUG_IDE) {
      System.err.println("write command $command")
    }
    try {
      channel.writeCommand(command)
    } catch (e: Exception) {
      IdeErrorReporter.report(e)
    }
  }

  fun sendCancel(command: AbstractProfilingCommand) {
    sendCommand(CancelCommand(command.sessionId))
  }

  fun sendSwitchToSnapshot(command: AbstractProfilingCommand) {
    sendCommand(SwitchToSnapshotCommand(command.sessionId))
  }

  /**
   * Drops the session locally and also tells the IDE it is disconnected, through removeSession.
   */
  fun disconnectSession(command: AbstractProfilingCommand) {
    removeSession(command.sessionId)
  }

  fun sendCleanup(command: AbstractProfilingCommand) {
    sendCommand(CleanupCommand(command.sessionId))
  }

  fun sendShutdown() {
    sendCommand(ShutdownCommand())
  }

  fun invalidateClassCache(classIds: Collection<Long?>) {
    channel.invalidateClassCache(classIds)
  }

  fun sendCreateHprofSession(
    command: AbstractProfilingCommand,
    hprofFile: File,
    delete: Boolean,
    convert: Boolean
  ) {
    sendCommand(
      CreateHprofSessionCommand(
        command.sessionId,
        hprofFile,
        delete,
        convert
      )
    )
  }

  /**
   * The frontend must be disposed before the mapping is removed, because disposeFrontend finds it
   * through sessionFrontends; reversing these steps would leave the session open in its window.
   */
  private fun removeSession(sessionId: String) {
    disposeFrontend(sessionId, false)
    sessionFrontends.remove(sessionId)
    sendCommand(DisconnectedCommand(sessionId))
  }

  /**
   * Runs on the communicator thread and has no normal exit; only an exception from readCommand
   * ends it, which closes the socket in runCommunicator. Null commands are ignored.
   */
  private fun readCommands() {
    while (true) {
      val command: Command? = channel.readCommand()
      if (DEBUG_IDE) {
        System.err.println("read command $command")
      }
      // Data requests skip the event queue and run on this thread, handing the executor and a
      // forwarder to the session's handler.
      if (command is DataRequestCommand) {
        val frontend = findFrontendForCommand(command)
        val handler = if (frontend == null) null else frontend.eventBus?.graphRequestHandler
        if (handler != null) {
          try {
            handler.handle(command, executor, SessionRequestForwarder(command, this))
          } catch (e: SessionClosedException) {
            // A closed session is removed and the IDE is told it is disconnected.
            removeSession(command.sessionId)
          } catch (e: Exception) {
            // Any other failure is answered with the same request ID, so the IDE can match the
            // error to its request.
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
          // With no live frontend or no handler, the session is treated as gone.
          removeSession(command.sessionId)
        }
      } else if (command != null) {
        // Each profiling-type command is answered with this process's PID before it is handled.
        if (command is AbstractProfilingCommand) {
          sendCommand(PidCommand(ProcessIds.currentPid()))
        }
        // invokeLater runs tasks in order, so commands reach their handlers in the order they were
        // read.
        SwingUtilities.invokeLater { dispatchCommand(command, this) }
      }
    }
  }

  private fun handleProfiling(command: ProfilingCommand) {
    val config = createProfilingConfig(command)
    startProfiling(command, config)
  }

  private fun handleRemoteProfiling(command: RemoteProfilingCommand) {
    val config = createRemoteConfig(command)
    if (DEBUG_IDE) {
      System.err.println("Remote profiling command for host " + command.host + ", port " + command.port)
    }
    startProfiling(command, config)
  }

  private fun handleAttach(command: AttachProfilingCommand) {
    val config = SessionConfig2()
    config.setSessionType(SessionType.LOCAL_ATTACH)
    config.setEnabled(true)
    startProfiling(command, config)
  }

  /**
   * A null config means the JVM lookup failed and an error was already shown, so nothing starts. A
   * null session from startSession makes registerSession bring the window to front instead of
   * registering it; a started session then syncs its recording state to the agent.
   */
  private fun startProfiling(
    command: AbstractProfilingCommand,
    config: SessionConfig2?
  ) {
    if (config != null) {
      val frontend = getOrCreateFrontend(command)
      val session = frontend.startSession(config, command, this)
      registerSession(command, session)
      if (session != null) {
        val manager: RecordingManager? = session.recordingManager
        manager?.syncToAgent()
      }
    }
  }

  private fun handleLoadSnapshot(command: LoadSnapshotCommand) {
    val frontend = getOrCreateFrontend(command)
    val session = frontend.loadSnapshot(command, this)
    registerSession(command, session)
  }

  /**
   * Picks the window: with preferCurrentWindow it reuses the current window, or otherwise the
   * latest one when the command does not ask for a new window, creating a new one if that window
   * is null or not ready; a command with isNewWindow always gets a new window. For example, a
   * first command with the flag set and isNewWindow true still reuses a ready current window,
   * because the flag is tested first.
   */
  private fun getOrCreateFrontend(command: AbstractProfilingCommand): FrontendContext {
    val application = FrontendApplication.instance
    var frontend: FrontendContext? =
      if (preferCurrentWindow) application.currentWindow else application.latestWindow
    if (preferCurrentWindow || !command.isNewWindow) {
      if (frontend == null || !frontend.isReady) {
        frontend = application.createWindow(false)
      }
    } else {
      frontend = application.createWindow(false)
    }
    val finalFrontend = frontend
    // The wait cursor is shown later on the event queue, after this handler returns.
    EventQueue.invokeLater { showFrontendWindow(finalFrontend) }
    preferCurrentWindow = false
    return frontend!!
  }

  /**
   * Records a weak mapping from session ID to frontend, confirms the connection to the IDE, and
   * updates the window's connection state.
   */
  private fun registerSession(
    command: AbstractProfilingCommand,
    frontend: FrontendContext?
  ) {
    if (frontend != null) {
      sessionFrontends[command.sessionId] = WeakReference(frontend)
      sendCommand(ConnectedCommand(command.sessionId))
      frontend.connectionState.markConnected()
    } else {
      bringWindowToFront(command)
    }
  }

  /**
   * The dialog has no parent window when no frontend is found for the session.
   */
  private fun handleShowError(command: ShowErrorCommand) {
    Dialogs.showError(findFrontendWindow(command), command.message, null, 2)
  }

  /**
   * Does nothing if any link is missing: no frontend, no session panel, no CPU view or no call
   * graph view.
   */
  private fun handleShowAnalysis(command: ShowAnalysisCommand) {
    val frontend = findFrontendForCommand(command)
    if (frontend != null) {
      val panel = frontend.sessionPanel
      if (panel != null) {
        val index = panel.findViewFor(CpuView::class.java)
        if (index != null) {
          val graphView = index.callGraphView
          graphView?.showAnalysis(command)
        }
      }
    }
  }

  /**
   * On X11 the frame is explicitly activated. Only the METHOD_GRAPH key changes the tab, selecting
   * the call graph view.
   */
  private fun handleShowFrontendWindow(command: ShowFrontendWindowCommand) {
    val frontend = findFrontendForCommand(command)
    if (frontend != null) {
      frontend.showWaitCursor()
      val frame = frontend.frame
      if (AgentSupport.isX11Required() && frame != null) {
        XWindowActivation.setActive(frame as Window) {}
      }
      val viewKey = command.frontendViewKey
      if (viewKey != null) {
        when (viewKey) {
          FrontendViewKey.METHOD_GRAPH -> {
            val viewType: Class<*> = CallGraphView::class.java
            val panel = frontend.sessionPanel
            if (panel != null) {
              val tabs = panel.tabPage
              tabs?.selectTab(viewType)
            }
          }
        }
      }
    }
  }

  /**
   * A response with no registered queue, because its request has already finished or was never
   * sent here, is dropped. A second response for the same ID is also dropped, because offer fails
   * on the full one-slot queue.
   */
  private fun handleResponse(command: ResponseCommand) {
    val queue = responseQueues[command.requestId]
    queue?.offer(command)
  }

  /**
   * With close false, as from removeSession, the session is always closed and the view detached.
   * With close true, as from CleanupFrontendSessionCommand, that happens only when exactly one
   * snapshot window exists; otherwise the frontend goes to setState instead. A missing or disposed
   * frontend is skipped.
   */
  private fun disposeFrontend(sessionId: String, close: Boolean) {
    val frontend = findFrontendBySession(sessionId)
    if (frontend != null && !frontend.isDisposed) {
      frontend.refreshView()
      if ((FrontendApplication.instance.snapshotWindows.size == 1) || close == false) {
        frontend.closeSession()
        frontend.detachView()
      } else {
        FrontendApplication.instance.setState(frontend, true)
      }
    }
  }

  private fun handleSetRecording(command: SetRecordingCommand) {
    val frontend = findFrontendForCommand(command)
    if (frontend != null) {
      val manager = frontend.recordingManager
      manager?.onSetRecording(command)
    }
  }

  private fun handleSetProbeRecording(command: SetProbeRecordingCommand) {
    val frontend = findFrontendForCommand(command)
    if (frontend != null) {
      val manager = frontend.recordingManager
      manager?.onSetProbeRecording(command)
    }
  }

  /**
   * The frame is restored from iconified state before toFront, so a minimized window also becomes
   * visible.
   */
  private fun bringWindowToFront(command: Command) {
    WindowActivationHelper.activate()
    val frame = findFrontendWindow(command)
    if (frame != null) {
      if (frame.getFrameState() == java.awt.Frame.ICONIFIED) {
        frame.setState(java.awt.Frame.NORMAL)
      }
      frame.toFront()
    }
  }

  /**
   * Returns null after showing an error when the requested Java home is unusable. A null working
   * directory selects the default directory.
   */
  private fun createProfilingConfig(dataCommand: ProfilingCommand): SessionConfig2? {
    val jvmHome = findJvmHome(dataCommand.javaHome)
    if (jvmHome == null) {
      Dialogs.showError(
        findFrontendWindow(dataCommand),
        FrontendMessages.getMessage("ide.jvm.config.error.alert"),
        FrontendMessages.buildText(
          "ide.jvm.config.error.message",
          "The directory {0}\nis not a usable Java home directory."
        ).format(dataCommand.javaHome),
        0
      )
      return null
    }
    val profiling = SessionConfig2()
    profiling.setEnabled(true)
    profiling.setName(dataCommand.sessionName)
    profiling.setSourcePath(dataCommand.sourcePath.map { obj: File -> obj.toString() })
    profiling.setClassPath(dataCommand.classPath.map { obj: File -> obj.toString() })
    profiling.setMainClassOrJar(dataCommand.mainClassOrJar)
    profiling.setArguments(dataCommand.arguments)
    // The profiling config is passed in so library path entries go into its library paths rather
    // than into the argument string.
    profiling.setJvmArguments(buildJvmArguments(dataCommand.jvmArguments, profiling))
    val workingDir = dataCommand.workingDirectory
    if (workingDir == null) {
      profiling.setUseDefaultWorkingDirectory(true)
    } else {
      profiling.setUseDefaultWorkingDirectory(false)
      profiling.setWorkingDirectory(workingDir.toString())
    }
    profiling.setJavaHome(jvmHome)
    return profiling
  }

  /**
   * When the command has no host, the host is left at SessionConfig2's default.
   */
  private fun createRemoteConfig(remoteCommand: RemoteProfilingCommand): SessionConfig2? {
    val remote = SessionConfig2()
    remote.setEnabled(true)
    remote.setSessionType(SessionType.REMOTE_ATTACH)
    remote.setName(remoteCommand.sessionName)
    remote.setSourcePath(remoteCommand.sourcePath.map { obj: File -> obj.toString() })
    remote.setClassPath(remoteCommand.classPath.map { obj: File -> obj.toString() })
    remote.setPort(remoteCommand.port)
    val host = remoteCommand.host
    if (host != null) {
      remote.setHost(host)
    }
    return remote
  }

  /**
   * For lines "-Xmx1g", "-Djava.library.path=/a:/b" and "-Dx=a b" on Unix, /a and /b are added to
   * the config's library paths and the result is -Xmx1g "-Dx=a b".
   */
  private fun buildJvmArguments(jvmArgs: String?, profiling: SessionConfig2): String {
    val lines: MutableList<String> = ArrayList()
    ListUtil.addLines(lines, jvmArgs)
    val args: MutableList<String> =
      ArrayList()
    for (line in lines) {
      if (line.startsWith(JAVA_LIBRARY_PATH_ARG)) {
        val path = line.substring(JAVA_LIBRARY_PATH_ARG.length)
        profiling.getJavaLibraryPaths().addAll(path.split(File.pathSeparator))
      } else {
        args.add(line)
      }
    }
    // Arguments containing spaces are quoted before joining
    return args.joinToString(" ") { arg: String -> if (arg.contains(' ')) "\"" + arg + "\"" else arg }
  }

  /**
   * Compares the canonical requested home with each configured JRE path and returns that entry's
   * home directory on a match; entries whose path cannot be canonicalized are skipped. If none
   * match, it creates a new entry, gives it a fresh ID, adds it and saves the config
   * asynchronously. Null means the home could not be canonicalized or was not usable.
   */
  private fun findJvmHome(javaHome: File): String? {
    return try {
      val canonicalHome = javaHome.canonicalFile
      val config = ConfigManager.getInstance()
      val entries: MutableList<Jre> = config.globalSettings.jres
      for (entry in entries) {
        try {
          if (canonicalHome == File(
              entry.path
            ).canonicalFile
          ) {
            return entry.homeDir
          }
        } catch (e: IOException) {
          // Continue
        }
      }
      try {
        val entry: Jre = createJvmEntry(javaHome)
        entry.setId(config.newSessionId())
        entries.add(entry)
        config.saveAsync()
        entry.homeDir
      } catch (e: FrontendException) {
        // Give up
        null
      }
    } catch (e: IOException) {
      null
    }
  }

  /**
   * A directory named jre, in any case, is first tried as its parent: for /opt/jdk/jre it checks
   * /opt/jdk and then falls back to /opt/jdk/jre itself. A missing directory and a failed check
   * throw different messages.
   */
  private fun createJvmEntry(javaHome: File): Jre {
    val jvm = Jre()
    if (javaHome.name.equals("jre", true)) {
      // A JRE dir, check possible JRE parent location
      jvm.setPath(javaHome.parentFile?.toString())
      if (runJvmCheck(jvm).isUsable) return jvm
    }
    if (!javaHome.isDirectory) {
      throw FrontendException(FrontendMessages.getMessage("ide.jvm.not.found", javaHome))
    }
    jvm.setPath(javaHome.toString())
    if (runJvmCheck(jvm).isUsable) return jvm
    throw FrontendException(FrontendMessages.getMessage("ide.jvm.not.usable", javaHome))
  }

  /**
   * The check runs on the calling thread, which here is the event thread, before the result is
   * read.
   */
  private fun runJvmCheck(jre: Jre): JvmVersionChecker {
    val checker = JvmVersionChecker(jre, false)
    checker.run()
    return checker
  }

  private fun findFrontendWindow(command: Command): BaseFrame? {
    val frontend = findFrontendForCommand(command)
    return frontend?.frame
  }

  private fun findFrontendForCommand(command: Command): FrontendContext? {
    return findFrontendBySession(command.sessionId)
  }

  /**
   * Returns null when the reference was cleared or the window now hosts a different session, so a
   * stale mapping cannot route commands to the wrong window.
   */
  private fun findFrontendBySession(sessionId: String): FrontendContext? {
    val reference = sessionFrontends[sessionId]
    val frontend = if (reference == null) null else reference.get()
    val frontendSessionId = frontend?.session?.sessionId
    return if (frontendSessionId == sessionId) frontend else null
  }

  /**
   * The queue is registered before sending so that an early response is not lost. take waits with
   * no timeout. This must not be called on the event thread, because handleResponse runs there
   * through invokeLater and could never deliver the response. A response of a different class
   * fails the cast.
   */
  private fun <R : ResponseCommand?> sendRequest(command: BlockingRequestCommand<R>): R {
    val queue = ArrayBlockingQueue<ResponseCommand>(1)
    val requestId = command.requestId
    responseQueues[requestId] = queue
    try {
      sendCommand(command)
      return command.responseClass.cast(queue.take())
    } finally {
      responseQueues.remove(requestId)
    }
  }

  /**
   * Returns an empty list when the IDE lacks the calculator or returns null. Each pattern becomes
   * a PROFILED rule: for example, ["org.example.*"] yields one filter for that pattern.
   */
  fun getProfiledPackages(command: AbstractProfilingCommand): List<FilterConfig> {
    val result: List<FilterConfig>
    if (supportsProfiledPackagesCalculator()) {
      val packages: List<String>? =
        WaitDialogs.runCancellableWithMessageThrowing<List<String>?>(FrontendMessages.getMessage("calculating.profiled.packages.label"), BaseFrame.getActiveWindow()) { requestProfiledPackages(this, command) }
      if (packages != null) {
        result = packages.map { pattern -> FilterConfig(FilterRuleType.PROFILED, pattern) }
      } else {
        result = emptyList()
      }
    } else {
      result = emptyList()
    }
    return result
  }

  /**
   * Only stores its arguments; start must be called to connect.
   */
  constructor(port: Int, preferCurrentWindow: Boolean, channel: Connection2) {
    this.port = port
    this.preferCurrentWindow = preferCurrentWindow
    this.channel = channel
  }

  companion object {
    /**
     * Set with -Dzendeno.debugIde=true; every command read or written is then logged to stderr.
     */
    private val DEBUG_IDE: Boolean = java.lang.Boolean.getBoolean("zendeno.debugIde")
    private const val JAVA_LIBRARY_PATH_ARG = "-Djava.library.path="

    /**
     * The handshake must finish before commands are read, because it supplies the capabilities.
     * InetAddress.getByName(null) yields the loopback address, and the use block closes the socket
     * when the read loop throws. A version mismatch shows a warning; other failures are only
     * printed.
     */
    private fun runCommunicator(communicator: IdeCommunicator) {
      try {
        Socket(InetAddress.getByName(null), communicator.port).use { socket ->
          communicator.capabilities = communicator.channel.initFromZendeNo(socket)
          communicator.readCommands()
        }
      } catch (e: IdeConnectionException) {
        communicator.showPluginVersionMismatch()
      } catch (e: Exception) {
        e.printStackTrace(System.err)
      }
    }

    /**
     * Runs on the event thread. Commands whose class carries NeedsWindowActivation bring their
     * window forward before they are handled, and unknown command types are ignored.
     */
    private fun dispatchCommand(command: Command, communicator: IdeCommunicator) {
      if (command.javaClass.isAnnotationPresent(NeedsWindowActivation::class.java)) {
        communicator.bringWindowToFront(command)
      }
      when (command) {
        is ProfilingCommand -> communicator.handleProfiling(command)
        is RemoteProfilingCommand -> communicator.handleRemoteProfiling(command)
        is LoadSnapshotCommand -> communicator.handleLoadSnapshot(command)
        is AttachProfilingCommand -> communicator.handleAttach(command)
        is ShowErrorCommand -> communicator.handleShowError(command)
        is CleanupFrontendSessionCommand -> communicator.disposeFrontend(command.sessionId, true)
        is SetRecordingCommand -> communicator.handleSetRecording(command)
        is SetProbeRecordingCommand -> communicator.handleSetProbeRecording(command)
        is ShowAnalysisCommand -> communicator.handleShowAnalysis(command)
        is ShowFrontendWindowCommand -> communicator.handleShowFrontendWindow(command)
        is ResponseCommand -> communicator.handleResponse(command)
        else -> {}
      }
    }

    /**
     * Only shows the wait cursor on the chosen frontend.
     */
    private fun showFrontendWindow(frontend: FrontendContext?) {
      frontend?.showWaitCursor()
    }

    /**
     * A null response or null package list becomes an empty list.
     */
    private fun requestProfiledPackages(ideCommunicator: IdeCommunicator, command: AbstractProfilingCommand): List<String> {
      val response = ideCommunicator.sendRequest<ProfiledPackagesResponseCommand>(ProfiledPackagesRequestCommand(command.sessionId))
      return response?.profiledPackages ?: emptyList()
    }
  }
}
