/*
 * Launches an external desktop executable, connects to it on a local port, relays profiling
 * commands to it and passes the commands it sends back to optional caller-supplied handlers. A
 * profiling command goes through connectAndSend, which first waits for a one-slot channel that
 * acts as a connection lock. It then either reuses the open ProfilerConnection or picks a port,
 * spawns the process and starts a communication coroutine. That coroutine connects through an
 * IdeConnection built from the executable's VersionInfo, sends the first command, loops in
 * receiveCommands until shutdown or error, and then disconnects. Data requests are matched to
 * their replies by request id in a map guarded by a mutex, and the remote pid plus per-session
 * window handles let outgoing commands bring windows forward.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.CancelCommand
import com.zendeno.integrations.commands.Capabilities
import com.zendeno.integrations.commands.CleanupCommand
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.ConnectedCommand
import com.zendeno.integrations.commands.CreateHprofSessionCommand
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.DisconnectedCommand
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.commands.NeedsWindowActivation
import com.zendeno.integrations.commands.PidCommand
import com.zendeno.integrations.commands.ProfiledPackagesRequestCommand
import com.zendeno.integrations.commands.ProfiledPackagesResponseCommand
import com.zendeno.integrations.commands.ShowErrorCommand
import com.zendeno.integrations.commands.ShowIDECommand
import com.zendeno.integrations.commands.ShutdownCommand
import com.zendeno.integrations.commands.SwitchToSnapshotCommand
import com.zendeno.integrations.commands.SyncRecordingsCommand
import com.zendeno.integrations.commands.WindowHandleCommand
import com.zendeno.integrations.IntegrationSupport
import com.zendeno.integrations.PathFiles

import io.ktor.util.collections.ConcurrentMap
import io.matthewnelson.kmp.process.Process
import io.matthewnelson.kmp.process.ProcessException
import io.matthewnelson.kmp.process.Stdio
import io.matthewnelson.kmp.process.changeDir

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

import kotlin.random.Random

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.io.files.Path

/**
 * Every handler except errorHandler is optional, and which ones are supplied decides the
 * Capabilities flags sent on connect. dispatcher backs the internal coroutine scope, while
 * executableLaunchScope runs the process monitors.
 */
class IdeCommunicator(
    private val errorHandler: (String, Throwable) -> Unit,
    private val navigationHandler: (suspend (NavigationCommand) -> Boolean)? = null,
    private val bytecodeNavigationHandler: (suspend (NavigationCommand) -> Boolean)? = null,
    private val cancelHandler: ((String) -> Unit)? = null,
    private val showIDEHandler: ((String) -> Unit)? = null,
    private val connectedHandler: ((String) -> Unit)? = null,
    private val disconnectedHandler: ((String) -> Unit)? = null,
    private val shutdownHandler: (() -> Unit)? = null,
    private val dataHandler: (suspend (DataCommand) -> Unit)? = null,
    private val syncRecordingsHandler: ((SyncRecordingsCommand) -> Unit)? = null,
    private val switchToSnapshotHandler: ((String) -> Unit)? = null,
    private val createHprofSessionHandler: ((CreateHprofSessionCommand) -> Unit)? = null,
    private val profiledPackagesCalculator: (suspend (ProfiledPackagesRequestCommand) -> List<String>)? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val executableLaunchScope: CoroutineScope = GlobalScope
) {
    /**
     * Setting the path also rebuilds executableInfo, which ensureSerializer later uses to create
     * the IdeConnection, so the path has to be set before the first profiling command.
     */
    var executablePath: String? = null
        set(path) {
            field = path
            executableInfo = VersionInfo(field)
        }

    /**
     * One-shot reply handlers keyed by request id; this is a plain HashMap, so every read and
     * write happens under connectionMutex.
     */
    private var requestHandlers: MutableMap<Int, suspend (DataCommand) -> Unit> = HashMap()

    /**
     * Guards requestHandlers and serializes data-request sends against reply dispatch and against
     * disconnect.
     */
    private val connectionMutex = Mutex()
    /**
     * runCleanupActions runs these actions and then drops them, so each registered action runs at
     * most once.
     */
    private val cleanupActions = ArrayList<() -> Unit>()
    /**
     * Set by the communication coroutine once connected and reset to null by disconnect;
     * connectAndSend treats null as the signal to launch the executable.
     */
    internal var connection: ProfilerConnection? = null

    /**
     * Replaced on each launch and after each disconnect, and read from several coroutines, hence
     * the volatile marker.
     */
    @kotlin.concurrent.Volatile
    private var ideSerializer: IdeConnection? = null

    var executableInfo: VersionInfo = VersionInfo(null)
        private set

    /**
     * Remote process id from the last PidCommand, 0 until one arrives; it is passed to window
     * activation.
     */
    private var pid = 0

    // Holds at most one element while a connection attempt is in progress
    private val connectionQueue = Channel<Unit>(1)

    /**
     * Maps session id to native window handle; WindowHandleCommand fills it, DisconnectedCommand
     * removes one session and disconnect empties it.
     */
    private val windowHandles = ConcurrentMap<String, Long>()

    /**
     * SupervisorJob keeps one failing child from cancelling the others, and uncaught failures go
     * to the ExceptionLogger element.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob() + ExceptionLogger(CoroutineExceptionHandler, this))
    /**
     * The running communication coroutine, set to null in its finally block when the connection
     * ends.
     */
    private var communicationJob: Job? = null

    /**
     * Actions added here run on the next cleanup trigger from the remote side, such as a
     * CleanupCommand or most session events.
     */
    fun addCleanupAction(action: () -> Unit) {
        cleanupActions.add(action)
    }

    /**
     * Passing true lets one failed send on an existing connection trigger a single fresh connect
     * attempt.
     */
    suspend fun runProfilingCommand(command: AbstractProfilingCommand, shouldAbort: () -> Boolean = { false }): Boolean =
        connectAndSend(command, true, shouldAbort)

    /**
     * Registers a ReceiveResponse holding the reference and the channel as the reply handler, then
     * suspends until something arrives on responseChannel and passes any stored DataCommand to
     * handler. Returns false without waiting when the request could not be sent.
     */
    suspend fun requestData(command: DataRequestCommand, handler: (DataCommand) -> Unit): Boolean {
        // A rendezvous channel, so the receive below suspends until some sender hands over a
        // value.
        val responseChannel = Channel<Unit>()
        val response = AtomicReference<DataCommand?>()
        if (!sendDataRequest(command, ReceiveResponse(response, responseChannel))) {
            return false
        }
        responseChannel.receive()
        response.get()?.let { handler(it) }
        return true
    }

    private suspend fun sendDataRequest(
        command: DataRequestCommand,
        handler: (suspend (DataCommand) -> Unit)? = null
    ): Boolean {
        // Without a connection there is nothing to send on, so no handler is registered.
        if (connection == null) {
            return false
        }
        return connectionMutex.withLock {
            try {
                // The handler is registered before sending and inside the lock that reply dispatch
                // also takes, so a reply for this id always finds it.
                handler?.let { requestHandlers[command.requestId] = it }
                processCommand(command)
                true
            } catch (e: Throwable) {
                // A failed send drops the handler again, so the map keeps no entry that will never
                // get a reply.
                requestHandlers.remove(command.requestId)
                false
            }
        }
    }

    /**
     * Public send path for one-off commands. Errors, including a serializer that does not exist
     * yet, are only logged, and only when debug is enabled.
     */
    fun handleCommand(command: Command) {
        try {
            processCommand(command)
        } catch (e: Throwable) {
            logError(e)
        }
    }

    /**
     * Throws IllegalStateException through the serializer getter if no IdeConnection was created
     * yet, and passes on whatever sendCommand throws; each caller decides whether that is logged
     * or triggers a reconnect.
     */
    private fun processCommand(command: Command) {
        AgentLocator.traceLog().invoke { "Send command" to command }
        // Commands marked NeedsWindowActivation bring their session window forward before they are
        // sent.
        if (command is NeedsWindowActivation) {
            activateWindow(command.sessionId)
        }
        serializer.sendCommand(command)
    }

    /**
     * activateExistingConnection is false only on the retry made by sendProfilingCommand, which
     * stops a second failure from retrying again.
     */
    private suspend fun connectAndSend(
        command: AbstractProfilingCommand,
        activateExistingConnection: Boolean,
        shouldAbort: () -> Boolean
    ): Boolean {
        AgentLocator.debugLog().invoke { "Sending profiling command" }

        // Each isConnectionPending call waits up to 500 ms for the connection slot, so shouldAbort
        // is polled about twice a second; once the loop ends, this call holds the slot.
        while (isConnectionPending()) {
            AgentLocator.debugLog().invoke { "Waiting for connection" }
            if (shouldAbort()) {
                return false
            }
        }

        AgentLocator.debugLog().invoke { "Profiling command sent" }
        val existing = connection

        if (existing == null) {
            AgentLocator.debugLog().invoke { "Searching for free port" }
            // Uses the main range 31000..32999; the public findFreePort uses the alternate range
            // instead.
            val port = findFreePort(false)

            AgentLocator.debugLog().invoke { "Connecting on port $port" }

            // -1 means all 100 random tries failed; the slot is released so that later callers
            // aren't blocked.
            if (port == -1) {
                reportError("Could not find an unused local port", Exception())
                clearConnectionQueue()
                return false
            }

            // The connection is made asynchronously in the communication coroutine, so true here
            // only means that the process was started.
            if (launchProcessOn(port)) {
                launchCommunicationLoop(command, activateExistingConnection, shouldAbort, port)
                return true
            }
            // Launch failures were already reported; releasing the slot lets the next attempt
            // proceed.
            clearConnectionQueue()
            return false
        }

        AgentLocator.debugLog().invoke { "Socket already open" }
        // Brings the session's window forward before sending. On success it also brings the
        // executable itself forward via activateWindowFor, which throws if executablePath has been
        // cleared.
        activateWindow(command.sessionId)
        val sent = sendProfilingCommand(command, existing, activateExistingConnection, shouldAbort)
        if (sent) {
            activateWindowFor(requireNotNull(executablePath))
        }
        return sent
    }

    /**
     * Returns at once when no communication coroutine is running.
     */
    suspend fun awaitCommunicationJob() {
        communicationJob?.join()
    }

    /**
     * retryOnFailure carries activateExistingConnection through to sendProfilingCommand.
     */
    private fun launchCommunicationLoop(
        command: AbstractProfilingCommand,
        retryOnFailure: Boolean,
        shouldAbort: () -> Boolean,
        port: Int
    ) {
        communicationJob = scope.launch(CoroutineName("communication")) {
            AgentLocator.debugLog().invoke { "Starting communication loop" }
            // The outer catch logs anything that escapes, including a failing connect, while the
            // inner finally makes sure disconnect runs for every connection that was established.
            try {
                // The zendeno.idePid property overrides the current process id when it parses as
                // an Int.
                val idePid = IntegrationSupport.getProperty("zendeno.idePid")?.toIntOrNull()
                    ?: PathFiles.currentPid()
                // Advertises the pid and, for each feature, whether the matching optional handler
                // was supplied.
                val capabilities = Capabilities(
                    idePid,
                    navigationHandler != null,
                    bytecodeNavigationHandler != null,
                    dataHandler != null,
                    profiledPackagesCalculator != null
                )
                AgentLocator.debugLog().invoke { "Capabilities are $capabilities" }
                // A null result ends the coroutine quietly; errorHandler is passed along to
                // connect.
                val newConnection = serializer.connect(capabilities, port, this@IdeCommunicator.scope, errorHandler)
                    ?: return@launch
                // Published before sending, so later connectAndSend calls reuse this connection
                // instead of launching again.
                connection = newConnection
                AgentLocator.debugLog().invoke { "Connected to ZendeNo" }
                try {
                    if (sendProfilingCommand(command, newConnection, retryOnFailure, shouldAbort)) {
                        AgentLocator.debugLog().invoke { "Waiting for ZendeNo requests" }
                        // Keeps this coroutine reading commands until shutdown or a receive error;
                        // reply handlers are launched as its children.
                        receiveCommands(this)
                    }
                } catch (e: Exception) {
                    reportError("Could not connect to ZendeNo", e)
                } finally {
                    // Passing the connection turns disconnect into a no-op if a retry has already
                    // installed a different one, though the connection slot is still released.
                    disconnect(newConnection)
                    AgentLocator.debugLog().invoke { "Shutdown communication" }
                    communicationJob = null
                }
            } catch (e: Throwable) {
                logError(e)
            }
        }
    }

    /**
     * Reports an error and refuses when no executable path is set or nothing exists at that path.
     */
    private fun canStartCommand(): Boolean {
        val executable = executablePath
        if (executable == null) {
            reportError("ZendeNo executable is null", NullPointerException())
            return false
        }
        if (!PathFiles.exists(Path(executable))) {
            reportError("ZendeNo executable not found.", FileNotFoundException(executable))
            return false
        }
        return true
    }

    /**
     * Returns true once a process is spawned or a running macOS instance has been handed the
     * arguments. Errors go to errorBlock rather than being thrown, except for a path with no
     * parent directory.
     */
    private fun launchProcess(
        executablePath: String,
        arguments: List<String>,
        processShortName: String,
        errorBlock: (String, Throwable) -> Unit
    ): Boolean {
        // On macOS a directory path is treated as an application bundle and started with open
        // rather than run directly.
        val useMacOpen = IntegrationSupport.isMac() && PathFiles.isDirectory(Path(executablePath))

        // An instance already running from this bundle gets the arguments through a command file
        // instead of a second launch.
        if (useMacOpen && sendToRunningProcess(executablePath, arguments)) {
            return true
        }

        // For example, a plain script path /opt/z/run with arguments [a, b] becomes [/bin/sh,
        // /opt/z/run, a, b], while a bundle becomes [open, -n, -W, bundle, --args, a, b]. Here -n
        // opens a new instance and -W makes open wait until it exits.
        val commandLine = when {
            executablePath.endsWith(".exe") -> listOf(executablePath)
            useMacOpen -> listOf("open", "-n", "-W", executablePath) +
                    if (arguments.isNotEmpty()) listOf("--args") else emptyList()
            else -> {
                if (!PathFiles.exists(Path(SHELL))) {
                    errorBlock("Shell executable not found.", FileNotFoundException(SHELL))
                    return false
                }
                listOf(SHELL, executablePath)
            }
        } + arguments

        AgentLocator.debugLog().invoke { "Executing $commandLine" }

        // The process runs in the executable's own directory; requireNotNull throws for a path
        // with no parent.
        val workingDirectory = requireNotNull(Path(executablePath).parent)

        // Both output streams are piped, and the process is handed to a ProcessMonitor launched in
        // executableLaunchScope, so this method does not wait for the process.
        return try {
            val process = IntegrationSupport.configureEnvironment(
                Process.Builder(commandLine[0]).args(commandLine.drop(1))
            )
                .changeDir(File(workingDirectory.toString()))
                .stdout(Stdio.Pipe)
                .stderr(Stdio.Pipe)
                .onError { e: ProcessException ->
                    errorBlock("Internal error when starting $processShortName", e)
                }
                .spawn()
            executableLaunchScope.launch(block = ProcessMonitor(process, this))
            AgentLocator.debugLog().invoke { process.toString() }
            true
        } catch (e: IOException) {
            errorBlock("Could not start $processShortName", e)
            false
        }
    }

    /**
     * Used only for macOS bundles. It finds a running process whose command starts with the bundle
     * path and hands it the arguments in a file named after its pid. It returns false, which falls
     * back to a normal launch, when no such process runs or TMPDIR is unset.
     */
    private fun sendToRunningProcess(executablePath: String, arguments: List<String>): Boolean {
        // A ps line such as 412 /Apps/Z.app/Contents/MacOS/z is split at the first space into pid
        // 412 and the command; ps gets one second to answer.
        val processMap = Process.Builder("/bin/ps")
            .args("xo", "pid,comm")
            .output { timeoutMillis = 1000 }
            .stdout
            .lines()
            .map { it.trim() }
            .associate { it.substringBefore(" ") to it.substringAfter(" ").trim() }
        // If several instances run from the same bundle, the first match wins.
        val runningProcess = processMap.entries.firstOrNull { it.value.startsWith(executablePath) }

        if (runningProcess == null) {
            AgentLocator.debugLog().invoke { "ZendeNo is not running" }
            return false
        }
        AgentLocator.debugLog().invoke { "ZendeNo is already running" }
        val runningPid = runningProcess.key

        val tmpDirPath = PathFiles.getenv("TMPDIR")
        if (tmpDirPath == null) {
            AgentLocator.debugLog().invoke { "TMPDIR not set" }
            return false
        }

        val tempDir = Path(tmpDirPath, AgentLocator.tempDirName())
        if (!PathFiles.exists(tempDir)) {
            PathFiles.createDirectories(tempDir)
        }

        // The running instance's pid is part of the file name, so each instance has its own
        // command file.
        val commandFile = Path(tempDir, "zendeno_command_$runningPid")
        AgentLocator.debugLog().invoke { "Command file $commandFile" }

        val commandParameters = arguments.joinToString(" ")
        AgentLocator.debugLog().invoke { "Command file parameters: $commandParameters" }

        PathFiles.writeText(commandFile, commandParameters)

        activateWindowFor(executablePath)

        return true
    }

    /**
     * Best effort: on macOS, open -a brings the app forward, and on Windows the executable is run
     * again; other systems, or no desktop support, do nothing. Each call waits at most one second.
     */
    private fun activateWindowFor(executablePath: String) {
        if (IntegrationSupport.isDesktopSupported()) {
            if (IntegrationSupport.isMac()) {
                Process.Builder("open")
                    .args("-a", executablePath)
                    .output { timeoutMillis = 1000 }
            } else if (IntegrationSupport.isWindows()) {
                Process.Builder(executablePath)
                    .output { timeoutMillis = 1000 }
            }
        }
    }

    /**
     * Creates a fresh IdeConnection from the current executableInfo; it is called before each
     * launch and after each disconnect.
     */
    private fun ensureSerializer() {
        ideSerializer = IntegrationSupport.createIdeConnection(executableInfo)
    }

    private val serializer: IdeConnection
        get() = ideSerializer ?: throw IllegalStateException("IDE serializer is not initialized yet")

    /**
     * False before the first launch and whenever the current IdeConnection reports that it is not
     * connected.
     */
    val isReady: Boolean
        get() = ideSerializer?.isConnected() ?: false

    private fun launchProcessOn(port: Int): Boolean {
        AgentLocator.debugLog().invoke { "Starting ZendeNo" }
        val executable = executablePath

        if (!canStartCommand() || executable == null) {
            AgentLocator.debugLog().invoke { "ZendeNo executable not valid" }
            return false
        }

        // Must run before launchArguments, which reads the serializer and would otherwise throw on
        // first use.
        ensureSerializer()

        val params = mutableListOf<String>()
        params.addAll(serializer.launchArguments(port))

        // The debug JVM options are added only outside macOS; the JDWP agent listens on the fixed
        // port 9044 without suspending.
        if (!IntegrationSupport.isMac()) {
            if (AgentLocator.isJdwpDebugEnabled()) {
                params += "-J-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=9044"
            }
            if (AgentLocator.isDebugEnabled()) {
                params += "-J-Djprofiler.debugIde=true"
                params += "-J-Djprofiler.debugArgs=true"
            }
        }

        AgentLocator.debugLog().invoke { "Using parameters $params" }

        return launchProcess(executable, params, "ZendeNo", errorHandler)
    }

    /**
     * Returns false after any failure, even if the retry through connectAndSend started a new
     * process; with retryOnFailure false, the failure is reported instead of retried.
     */
    private suspend fun sendProfilingCommand(
        command: AbstractProfilingCommand,
        activeConnection: ProfilerConnection,
        retryOnFailure: Boolean,
        shouldAbort: () -> Boolean
    ): Boolean {
        try {
            processCommand(command)
            return true
        } catch (e: Exception) {
            logError(e)
            // Dropping the broken connection first lets the retry see null and launch a new
            // process.
            disconnect(activeConnection)
            if (retryOnFailure) {
                connectAndSend(command, false, shouldAbort)
            } else {
                reportError("Could not connect to ZendeNo", e)
            }
        }
        return false
    }

    /** Returns true if another connection attempt still occupies the connection queue. */
    private suspend fun isConnectionPending(): Boolean =
        withTimeoutOrNull(500L) {
            connectionQueue.send(Unit)
            true
        } != true

    /**
     * expected limits the close to that one connection; without it, whatever connection is current
     * gets closed.
     */
    private suspend fun disconnect(expected: ProfilerConnection? = null) {
        // The connection slot is released even when nothing else changes.
        clearConnectionQueue()
        val current = connection
        if (current == null || (expected != null && current !== expected)) {
            return
        }
        // Failures on close are ignored, so the state below is always reset.
        try {
            current.close()
        } catch (e: Throwable) {
        }
        connection = null
        // Gives the next launch a fresh IdeConnection instead of the closed one.
        ensureSerializer()
        windowHandles.clear()
        // Pending reply handlers are dropped under the same lock that is used to add and take
        // them.
        connectionMutex.withLock {
            requestHandlers.clear()
        }
    }

    /**
     * Runs until a ShutdownCommand arrives or receiveCommand throws, which is logged; in both
     * cases the caller's finally block disconnects.
     */
    private suspend fun receiveCommands(loopScope: CoroutineScope) {
        try {
            while (true) {
                val command = serializer.receiveCommand()
                AgentLocator.traceLog().invoke { "Processing command" to command }
                when (command) {
                    is ShowIDECommand -> handleShowIde(command)
                    is NavigationCommand -> {
                        // If the handler is absent, invoke yields null, which safely counts as
                        // success, so only a false result or an exception produces the
                        // ShowErrorCommand.
                        val found = if (command.isBytecode) {
                            navigateToBytecode(command)
                        } else {
                            navigate(command)
                        }
                        if (!found) {
                            processCommand(
                                ShowErrorCommand("The IDE could not locate the selected class.", command.sessionId)
                            )
                        }
                    }
                    is CleanupCommand -> runCleanupActions()
                    is ShutdownCommand -> {
                        // shutdown disconnects the current connection before returning out of the
                        // loop, so the caller's finally block then finds nothing left to close.
                        shutdown()
                        return
                    }
                    is ConnectedCommand -> handleConnected(command)
                    is CancelCommand -> handleCancel(command)
                    is SwitchToSnapshotCommand -> handleSwitchToSnapshot(command)
                    is DisconnectedCommand -> handleDisconnected(command)
                    is PidCommand -> pid = command.pid
                    is DataCommand -> connectionMutex.withLock {
                        // A one-shot handler registered for this request id takes precedence and
                        // is removed; otherwise the general dataHandler gets the command.
                        val handler = requestHandlers.remove(command.requestId) ?: dataHandler
                        // Launched as a child of the loop's scope, so a slow handler holds up
                        // neither the reading nor the mutex.
                        handler?.let { loopScope.launch(block = InvokeHandlerJob(it, command)) }
                    }
                    is SyncRecordingsCommand -> handleSyncRecordings(command)
                    is WindowHandleCommand -> handleWindowHandle(command)
                    is CreateHprofSessionCommand -> handleCreateHprofSession(command)
                    is ProfiledPackagesRequestCommand -> handleProfiledPackagesRequest(command)
                    else -> {}
                }
            }
        } catch (e: Exception) {
            logError(e)
        }
    }

    /**
     * Each action runs through safely, so a failing action is reported and the rest still run; the
     * list is cleared afterwards.
     */
    private fun runCleanupActions() {
        for (action in cleanupActions) {
            safely { action() }
        }
        cleanupActions.clear()
    }

    private suspend fun shutdown() {
        disconnect()
        shutdownHandler?.invoke()
    }

    private suspend fun navigate(command: NavigationCommand): Boolean =
        safely { navigationHandler?.invoke(command) }

    private suspend fun navigateToBytecode(command: NavigationCommand): Boolean =
        safely { bytecodeNavigationHandler?.invoke(command) }

    private fun handleShowIde(command: ShowIDECommand) {
        safely { showIDEHandler?.invoke(command.sessionId) }
    }

    /**
     * Cancelling releases the connection slot, letting a waiting connectAndSend go on.
     */
    private fun handleCancel(command: CancelCommand) {
        safely {
            clearConnectionQueue()
            runCleanupActions()
            cancelHandler?.invoke(command.sessionId)
        }
    }

    private fun handleSwitchToSnapshot(command: SwitchToSnapshotCommand) {
        safely {
            runCleanupActions()
            switchToSnapshotHandler?.invoke(command.sessionId)
        }
    }

    /**
     * Connected also releases the connection slot, so a pending connectAndSend can proceed;
     * cleanup actions run before the handler.
     */
    private fun handleConnected(command: ConnectedCommand) {
        safely {
            clearConnectionQueue()
            runCleanupActions()
            connectedHandler?.invoke(command.sessionId)
        }
    }

    /**
     * Takes the single element, if there is one, out of connectionQueue; calling it when the slot
     * is already free only logs.
     */
    internal fun clearConnectionQueue() {
        AgentLocator.debugLog().invoke { "Clearing connection queue" }
        if (connectionQueue.tryReceive().isFailure) {
            AgentLocator.debugLog().invoke { "Connection queue was already cleared" }
        }
        AgentLocator.debugLog().invoke { "Connection cleared" }
    }

    /**
     * Forgets the session's window handle, so later activations for that session pass null.
     */
    private fun handleDisconnected(command: DisconnectedCommand) {
        safely {
            runCleanupActions()
            windowHandles.remove(command.sessionId)
            disconnectedHandler?.invoke(command.sessionId)
        }
    }

    private fun handleWindowHandle(command: WindowHandleCommand) {
        safely {
            runCleanupActions()
            windowHandles[command.sessionId] = command.windowHandle
        }
    }

    private fun handleSyncRecordings(command: SyncRecordingsCommand) {
        safely {
            runCleanupActions()
            syncRecordingsHandler?.invoke(command)
        }
    }

    private fun handleCreateHprofSession(command: CreateHprofSessionCommand) {
        safely {
            runCleanupActions()
            createHprofSessionHandler?.invoke(command)
        }
    }

    /**
     * A reply is always sent. If there is no calculator, or the calculation or cleanup throws, the
     * error is reported and an empty package list goes back for the same request id.
     */
    private suspend fun handleProfiledPackagesRequest(command: ProfiledPackagesRequestCommand) {
        val calculator = profiledPackagesCalculator
        if (calculator == null || !safely {
                AgentLocator.debugLog().invoke { "Profiled packages cleanup" }
                runCleanupActions()
                respondProfiledPackages(profiledPackagesCalculator.invoke(command), command)
            }
        ) {
            respondProfiledPackages(emptyList(), command)
        }
    }

    /**
     * Sent through handleCommand, so a send failure is only logged; the list is copied into an
     * ArrayList.
     */
    private fun respondProfiledPackages(packages: List<String>, command: ProfiledPackagesRequestCommand) {
        handleCommand(ProfiledPackagesResponseCommand(command.requestId, ArrayList(packages)))
    }

    /**
     * pid stays 0 until a PidCommand arrives, and the handle is null for sessions that had no
     * WindowHandleCommand.
     */
    private fun activateWindow(sessionId: String) {
        IntegrationSupport.activateWindow(pid, windowHandles[sessionId])
    }

    // Runs the block and reports any failure; true unless the block returned false or threw
    private inline fun <T> safely(block: () -> T): Boolean =
        try {
            // Any result other than false counts as success, including Unit and null.
            block() != false
        } catch (e: Throwable) {
            reportError("Internal error", e)
            false
        }

    /**
     * An exception from errorHandler itself is ignored, so reporting an error can't disrupt the
     * caller.
     */
    private fun reportError(message: String, e: Throwable) {
        try {
            errorHandler(message, e)
        } catch (ignored: Exception) {
        }
    }

    companion object {
        /**
         * The profiling connection uses the first range and the public findFreePort uses the
         * second, so the two never hand out the same port.
         */
        private val PORT_RANGE = 31000..32999
        private val ALTERNATE_PORT_RANGE = 33000..34999
        private const val SHELL = "/bin/sh"
        private val random = Random.Default

        suspend fun findFreePort(): Int = findFreePort(true)

        /** Tries random ports of the chosen range; returns -1 if none could be used. */
        private suspend fun findFreePort(useAlternateRange: Boolean): Int {
            val range = if (useAlternateRange) ALTERNATE_PORT_RANGE else PORT_RANGE

            repeat(100) {
                // nextFloat is below 1, so candidates run from first to last - 1. For the first
                // range, 0.5 gives 31000 + (0.5 × 1999).toInt() = 31999, and 32999 itself is never
                // chosen.
                val candidate = (random.nextFloat() * (range.last - range.first)).toInt() + range.first
                val port = IntegrationSupport.tryPort(candidate)
                if (port != null) {
                    return port
                }
            }

            return -1
        }

        /**
         * Logs only when debug logging is enabled; otherwise the exception is dropped.
         */
        fun logError(e: Throwable) {
            if (AgentLocator.isDebugEnabled()) {
                AgentLocator.exceptionLogger().invoke(e)
            }
        }
    }
}
