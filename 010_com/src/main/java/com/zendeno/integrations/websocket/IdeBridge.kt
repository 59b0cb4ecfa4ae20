/*
 * Launches or reuses a separate ZendeNo process, connects to it over a local socket through an
 * IdeSerializer, and relays commands both ways between the IDE and that process. A profiling
 * command goes straight to an open connection if one exists. Otherwise it triggers a port search,
 * a process start and a coroutine that connects, sends the command and then loops over incoming
 * commands, passing each to the optional handler given in the constructor. The connection,
 * serializer, pending data requests and window handles are shared state; resetConnection tears
 * them down together and builds a fresh serializer. executablePath has to be set before a
 * profiling command is sent, since both the launch path and the reuse path read it.
 */
package com.zendeno.integrations.websocket

import com.zendeno.integrations.ClientFactory
import com.zendeno.integrations.SystemUtils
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
import com.zendeno.integrations.commands.FrontendDiagnosticsResponseCommand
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
import com.zendeno.integrations.commands.TestModeCommand
import com.zendeno.integrations.commands.WindowHandleCommand

import io.ktor.util.collections.ConcurrentMap
import io.matthewnelson.kmp.process.Process
import io.matthewnelson.kmp.process.Stdio
import io.matthewnelson.kmp.process.changeDir

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import kotlin.jvm.internal.Ref
import kotlin.random.Random

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.files.Path

/**
 * Every handler except errorHandler is optional. Each navigation, data and packages handler that
 * is present is advertised to ZendeNo in the Capabilities sent on connect, and a missing handler
 * turns the matching incoming command into a no-op. dispatcher runs the communication coroutine,
 * and executableLaunchScope owns the coroutine that waits for the launched process.
 */
class IdeBridge(
    private val errorHandler: (String, Throwable) -> Unit,
    private val navigationHandler: (suspend (NavigationCommand) -> Boolean)? = null,
    private val bytecodeNavigationHandler: (suspend (NavigationCommand) -> Boolean)? = null,
    private val cancelHandler: (suspend (String) -> Unit)? = null,
    private val showIdeHandler: ((String) -> Unit)? = null,
    private val connectedHandler: (suspend (String) -> Unit)? = null,
    private val disconnectedHandler: (suspend (String) -> Unit)? = null,
    private val shutdownHandler: (() -> Unit)? = null,
    private val dataHandler: (suspend (DataCommand) -> Unit)? = null,
    private val syncRecordingsHandler: ((SyncRecordingsCommand) -> Unit)? = null,
    private val switchToSnapshotHandler: (suspend (String) -> Unit)? = null,
    private val createHprofSessionHandler: ((CreateHprofSessionCommand) -> Unit)? = null,
    private val profiledPackagesCalculator: (suspend (ProfiledPackagesRequestCommand) -> List<String>)? = null,
    private val frontendDiagnosticsHandler: (suspend (FrontendDiagnosticsResponseCommand) -> Unit)? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val executableLaunchScope: CoroutineScope = GlobalScope,
) {
    companion object {
        /**
         * The two port bands are disjoint: the public findFreePort searches the high band and the
         * bridge's own launch search uses the low band, so the two searches never pick the same
         * port.
         */
        private val lowPortRange = 31000..32999
        private val highPortRange = 33000..34999
        private const val SHELL_PATH = "/bin/sh"
        private val random = Random.Default

        /**
         * Searches 33000..34999 and returns -1 when no port was accepted.
         */
        suspend fun findFreePort(): Int = findFreePortInRange(lastTried = true)

        // true picks highPortRange, false lowPortRange; -1 when 100 random ports were not available
        private suspend fun findFreePortInRange(lastTried: Boolean): Int {
            val range = if (lastTried) highPortRange else lowPortRange
            repeat(100) {
                // nextFloat is in [0,1), so the port falls in first..last-1; for example 0.5 in
                // the low band gives (0.5 * 1999).toInt() + 31000 = 31999. Picks are random and
                // can repeat, so 100 tries are not 100 distinct ports.
                val port = (random.nextFloat() * (range.last - range.first)).toInt() + range.first
                // The first port that ClientFactory.tryPort accepts with a non-null result is
                // returned at once from the whole function.
                ClientFactory.tryPort(port)?.let { return it }
            }
            return -1
        }

        /**
         * Looks up the pid of a running process whose command starts with [name].
         */
        fun findProcessPid(name: String): String? {
            // Runs ps with a one-second timeout and keeps its stdout, one pid and command per
            // line.
            val output =
                Process.Builder("/bin/ps")
                    .args("xo", "pid,comm")
                    .output { timeoutMillis = 1000 }
                    .stdout
            // Each trimmed line is split at its first space into pid to command; the header row
            // becomes an entry too, and a blank line maps an empty key to an empty value.
            val processes =
                output
                    .lines()
                    .map { line -> line.trim() }
                    .associate { line -> line.substringBefore(" ") to line.substringAfter(" ").trim() }
            // associate keeps insertion order, so this returns the pid of the first row in ps
            // order whose command starts with name, or null if none does.
            return processes.entries.firstOrNull { it.value.startsWith(name) }?.key
        }

        /**
         * Errors reach the debug sink only when debug logging is on; otherwise they are dropped.
         */
        fun logError(t: Throwable) {
            if (DebugLog.isDebugEnabled()) {
                DebugLog.errorSink()(t)
            }
        }
    }

    /**
     * Callbacks from addCleanupAction; clearPendingActions runs and empties them when ZendeNo
     * reports a cleanup, a cancel or a session event.
     */
    private val cleanupActions = arrayListOf<() -> Unit>()

    /**
     * Setting the path also rebuilds launchConfig, which initSerializer reads, so a new path takes
     * effect at the next serializer creation.
     */
    var executablePath: String? = null
        set(value) {
            field = value
            launchConfig = LaunchConfig(value)
        }

    /**
     * Response handlers keyed by request id. Every access is under mutex, so registration in
     * sendDataRequest and lookup in the communication loop cannot interleave.
     */
    private val pendingRequests: MutableMap<Int, suspend (DataCommand) -> Unit> = HashMap()
    private val mutex = Mutex()

    /**
     * Set once the serializer has connected and cleared by resetConnection; sendDataRequest
     * refuses to send while it is null.
     */
    internal var connection: SocketConnection? = null

    /**
     * Volatile because initSerializer replaces it from the communication coroutine while
     * isConnectedState, isSerializerActive and dispatchCommand may read it from other threads.
     */
    @Volatile
    private var serializer: IdeSerializer? = null

    /**
     * ZendeNo's pid as reported by PidCommand; it stays 0 until one arrives and is passed to
     * ClientFactory.activateWindow.
     */
    private var pid = 0

    /**
     * The launched process; it is left unchanged when the command-file path hands the parameters
     * to an instance that is already running.
     */
    var process: Process? = null
        private set

    val isConnectedState: Boolean
        get() = serializer is ConnectedState

    val isSerializerActive: Boolean
        get() = serializer?.isActive() ?: false

    /**
     * Starts with a null path and is replaced each time executablePath is set.
     */
    var launchConfig: LaunchConfig = LaunchConfig(null)
        private set

    /**
     * Coroutine running connect and the request loop; the serializer's timeoutHandler cancels it,
     * and the loop's finally block cancels and clears it.
     */
    var communicationJob: Job? = null

    /**
     * Waits for the launched process to exit, inside executableLaunchScope.
     */
    var processJob: Job? = null
        private set

    /**
     * Capacity-one channel; clearConnectionQueue removes at most one queued element from it.
     */
    internal val commandChannel = Channel<Unit>(1)

    /**
     * Each action runs once at the next clearPendingActions and is then discarded.
     */
    fun addCleanupAction(action: () -> Unit) {
        cleanupActions += action
    }

    /**
     * Native window handle per session id from WindowHandleCommand, read by activateWindow; an
     * entry is removed on DisconnectedCommand and the whole map is cleared on reset.
     */
    private val windowHandles: ConcurrentMap<String, Long> = ConcurrentMap()

    /**
     * Returns true once the command reaches an open connection, or as soon as a new process and
     * communication coroutine have started, before that connection exists; one retry through a
     * fresh process is allowed.
     */
    suspend fun sendProfilingCommand(
        command: AbstractProfilingCommand,
        cancelCheck: () -> Boolean = { false },
    ): Boolean = sendProfilingCommandInternal(command, true, cancelCheck)

    // Sends the request and suspends until the response handler has run
    suspend fun requestData(
        command: DataRequestCommand,
        handler: (DataCommand) -> Unit,
    ): Boolean {
        // Rendezvous channel: the response handler's send suspends until the receive below takes
        // it, so the coroutine the loop launched stays parked until requestData has the response.
        val semaphore = Channel<Unit>(Channel.RENDEZVOUS)
        // Written before the send, so it is already set when receive returns.
        val response = Ref.ObjectRef<DataCommand>()
        val sent =
            sendDataRequest(command) { data ->
                response.element = data
                semaphore.send(Unit)
            }
        // No connection or a failed dispatch leaves nothing registered, so there is nothing to
        // wait for.
        if (!sent) return false
        // Suspends until a DataCommand with this request id arrives and its handler sends.
        semaphore.receive()
        response.element?.let { handler(it) }
        return true
    }

    private suspend fun sendDataRequest(
        command: DataRequestCommand,
        handler: (suspend (DataCommand) -> Unit)? = null,
    ): Boolean {
        // Checked before locking, so a request made without a connection fails without touching
        // pendingRequests.
        if (connection == null) return false

        // Held across registration and dispatch so a fast response cannot be looked up before its
        // handler is in the map.
        mutex.lock()

        try {
            if (handler != null) {
                // Registered before dispatch; a reused request id replaces the earlier handler.
                pendingRequests[command.requestId] = handler
            }

            try {
                dispatchCommand(command)
                return true
            } catch (_: Throwable) {
                // A failed dispatch unregisters the handler so that no entry waits for a response
                // that will not come.
                pendingRequests.remove(command.requestId)
            }
        } finally {
            mutex.unlock()
        }

        return false
    }

    /**
     * Failures, including a serializer that does not exist yet, are only passed to logError and
     * never thrown.
     */
    fun sendCommand(command: Command) {
        try {
            dispatchCommand(command)
        } catch (t: Throwable) {
            logError(t)
        }
    }

    /**
     * Commands that need window activation bring their session window forward before being
     * serialized. getSerializer throws if there is no serializer yet, and every caller catches
     * that.
     */
    private fun dispatchCommand(command: Command) {
        DebugLog.debug { "Send command" to command }
        if (command is NeedsWindowActivation) {
            activateWindow(command.sessionId)
        }
        getSerializer().send(command)
    }

    private suspend fun sendProfilingCommandInternal(
        command: AbstractProfilingCommand,
        allowRetry: Boolean,
        cancelCheck: () -> Boolean,
    ): Boolean {
        DebugLog.info { "Sending profiling command" }

        // Polls in 500 ms steps until the wait yields true and checks cancelCheck between steps; a
        // cancel returns false without sending.
        while (awaitConnectionTimeout()) {
            DebugLog.info { "Waiting for connection" }
            if (cancelCheck()) return false
        }
        DebugLog.info { "Profiling command sent" }

        val current = connection
        // A live connection is reused: the command goes to it directly and, once sent, the
        // application is brought to the front.
        if (current != null && current.isOpen()) {
            DebugLog.info { "Socket already open" }
            activateWindow(command.sessionId)
            val sent = sendProfilingCommandToConnection(command, current, allowRetry, cancelCheck)
            if (sent) {
                // requireNotNull throws if executablePath was never set.
                openApplication(requireNotNull(executablePath))
            }
            return sent
        }

        DebugLog.info { "Searching for free port" }
        // false selects the low band, 31000..32999.
        val port = findFreePortInRange(false)

        DebugLog.info { "Connecting on port $port" }
        if (port == -1) {
            reportError("Could not find an unused local port", Exception())
            // Drops any queued element so later callers do not find a stale one.
            clearConnectionQueue()
            return false
        }

        // Launch failures have already gone to errorHandler before false comes back.
        if (!startZendeNo(port)) {
            clearConnectionQueue()
            return false
        }

        // Returns true before connecting or sending; failures in the coroutine are reported
        // through reportError.
        startCommunicationLoop(command, allowRetry, cancelCheck, port)
        return true
    }

    private fun startCommunicationLoop(
        command: AbstractProfilingCommand,
        allowRetry: Boolean,
        cancelCheck: () -> Boolean,
        port: Int,
    ) {
        // Builds a fresh scope per connection on the configured dispatcher; uncaught failures
        // reach errorHandler as "Internal error".
        val job =
            CoroutineScope(
                dispatcher + CoroutineExceptionHandler { _, throwable -> reportError("Internal error", throwable) },
            ).launch(CoroutineName("Communication [port $port]")) {
                DebugLog.info { "Starting communication loop" }

                try {
                    // The IDE pid comes from the zendeno.idePid system property when it parses as
                    // an integer, else from the current process; each capability flag is true
                    // exactly when its handler was supplied.
                    val initialCapabilities =
                        Capabilities(
                            pid =
                                ClientFactory
                                    .getSystemProperty("zendeno.idePid")
                                    ?.toIntOrNull()
                                    ?: SystemUtils.currentPid(),
                            canJumpToSource = navigationHandler != null,
                            canJumpToBytecode = bytecodeNavigationHandler != null,
                            hasDataHandler = dataHandler != null,
                            hasProfiledPackagesCalculator = profiledPackagesCalculator != null,
                        )

                    DebugLog.info { "Capabilities are $initialCapabilities" }

                    // connect runs in this coroutine's scope, and its timeoutHandler cancels the
                    // whole communication job.
                    val newConnection =
                        getSerializer().connect(
                            capabilities = initialCapabilities,
                            port = port,
                            scope = this,
                            errorHandler = errorHandler,
                            timeoutHandler = { communicationJob?.cancel("Abnormal termination") },
                        )
                    // A null result ends the coroutine before connection is set, so the reset in
                    // the inner finally is never reached.
                    if (newConnection == null) return@launch
                    connection = newConnection
                    DebugLog.info { "Connected to ZendeNo" }

                    try {
                        // The test-mode command is sent only when a diagnostics handler is
                        // present.
                        if (frontendDiagnosticsHandler != null) {
                            sendCommand(TestModeCommand())
                        }

                        // On failure this may retry through sendProfilingCommandInternal, which
                        // starts another process and another coroutine.
                        val sent = sendProfilingCommandToConnection(command, newConnection, allowRetry, cancelCheck)
                        if (sent) {
                            DebugLog.info { "Waiting for ZendeNo requests" }
                            // Stays in the request loop until the stream ends or ZendeNo sends a
                            // shutdown.
                            runCommunicationLoop(this)
                        }
                    } catch (e: Exception) {
                        reportError("Could not connect to ZendeNo", e)
                    } finally {
                        // Resets only if the connection is still this one, so a newer connection
                        // from a retry is left alone; the job is then cancelled and cleared.
                        resetConnection(newConnection)
                        DebugLog.info { "Shutdown communication" }
                        communicationJob?.cancel("Regular shutdown")
                        communicationJob = null
                    }
                } catch (t: Throwable) {
                    logError(t)
                }
            }
        communicationJob = job
    }

    /**
     * Reports through errorHandler why the executable cannot be used, either a null path or a file
     * that does not exist.
     */
    private fun isExecutableValid(): Boolean {
        val executable = executablePath
        if (executable == null) {
            reportError("ZendeNo executable is null", NullPointerException())
            return false
        }

        if (!SystemUtils.exists(Path(executable))) {
            reportError("ZendeNo executable not found.", FileNotFoundException(executable))
            return false
        }

        return true
    }

    private suspend fun launchProcess(
        appPath: String,
        params: List<String>,
        displayName: String,
        errorCallback: (String, Throwable) -> Unit,
    ): Boolean {
        // On macOS an executable path is opened as an app, and a running instance is first offered
        // the parameters through a command file.
        val openAsMacApp = ClientFactory.isMacOs() && SystemUtils.isExecutable(Path(appPath))
        if (openAsMacApp && tryOpenViaCommandFile(appPath, params)) return true

        // For example, "tool.exe" gives [tool.exe, params...]; a macOS app gives [open, -n, -W,
        // app, --args, params...], with --args only when there are params; anything else gives
        // [/bin/sh, app, params...]. The return inside buildList makes launchProcess return false
        // when the shell is missing.
        val executable =
            buildList {
                if (appPath.endsWith(".exe")) {
                    add(appPath)
                } else if (openAsMacApp) {
                    add("open")
                    add("-n")
                    add("-W")
                    add(appPath)
                    if (params.isNotEmpty()) add("--args")
                } else {
                    if (!SystemUtils.exists(Path(SHELL_PATH))) {
                        errorCallback("Shell executable not found.", FileNotFoundException(SHELL_PATH))
                        return false
                    }
                    add(SHELL_PATH)
                    add(appPath)
                }
            } + params

        DebugLog.info { "Executing $executable" }

        // The working directory is the executable's parent. A path without a parent throws out of
        // this function, because only IOException is caught below.
        val base = Path(appPath).parent ?: throw IllegalArgumentException("Required value was null.")

        return try {
            val processBuilder =
                ClientFactory
                    .applyPlatformSettings(
                        Process.Builder(executable[0]).args(executable.drop(1)),
                    ).changeDir(File(base.toString()))
                    .stdout(Stdio.Pipe)
                    .stderr(Stdio.Pipe)
                    .onError { errorCallback("Internal error when starting $displayName", it) }

            // The integration-test variable is passed to the child only when it is set to "true"
            // here.
            if (SystemUtils.getEnv("ZENDENO_IDE_INTEGRATION_TEST") == "true") {
                processBuilder.environment("ZENDENO_IDE_INTEGRATION_TEST", "true")
            }

            // The process starts asynchronously and processJob waits for it to exit; true means
            // only that it started, not that it connected.
            val started = processBuilder.createProcessAsync()
            processJob = executableLaunchScope.launch { started.waitForAsync() }
            process = started
            DebugLog.info { "$started" }
            true
        } catch (e: IOException) {
            errorCallback("Could not start $displayName", e)
            false
        }
    }

    // Hands the parameters to an already running instance through a command file
    private fun tryOpenViaCommandFile(
        appName: String,
        params: List<String>,
    ): Boolean {
        // Parameters are written only when a process whose command starts with appName is found
        // and TMPDIR is set; otherwise false sends the caller on to a normal launch.
        val zendenoPid = findProcessPid(appName)
        if (zendenoPid != null) {
            DebugLog.info { "ZendeNo is already running" }

            val tmpDir = SystemUtils.getEnv("TMPDIR")
            if (tmpDir != null) {
                // A directory named by DebugLog.commandFileName under TMPDIR, created when
                // missing; the file name carries the running pid, so pid 4711 gives
                // zendeno_command_4711.
                val zendenoBase = Path(tmpDir, DebugLog.commandFileName())
                if (!SystemUtils.exists(zendenoBase)) {
                    SystemUtils.createDirectories(zendenoBase)
                }
                val fn = Path(zendenoBase, "zendeno_command_$zendenoPid")
                DebugLog.info { "Command file $fn" }
                // All parameters go into the file as one line separated by spaces.
                val cmdLine = params.joinToString(" ")
                DebugLog.info { "Command file parameters: $cmdLine" }
                SystemUtils.writeText(fn, cmdLine)
                openApplication(appName)
                return true
            }
            DebugLog.info { "TMPDIR not set" }
        } else {
            DebugLog.info { "ZendeNo is not running" }
        }

        return false
    }

    // Brings the application to the front
    private fun openApplication(appName: String) {
        // Does nothing unless ClientFactory reports desktop support. On macOS it runs open -a, on
        // Linux it runs the path itself, both with a one-second output timeout; on any other
        // system it does nothing.
        if (ClientFactory.isDesktopSupported()) {
            if (ClientFactory.isMacOs()) {
                Process.Builder("open")
                    .args("-a", appName)
                    .output { timeoutMillis = 1000 }
            } else if (ClientFactory.isLinux()) {
                Process.Builder(appName)
                    .output { timeoutMillis = 1000 }
            }
        }
    }

    /**
     * Builds a new serializer from the current launchConfig, replacing the previous one.
     */
    private fun initSerializer() {
        serializer = ClientFactory.createSerializer(launchConfig)
    }

    /**
     * Throws IllegalStateException until initSerializer has run.
     */
    private fun getSerializer(): IdeSerializer = serializer ?: error("IDE serializer is not initialized yet")

    private suspend fun startZendeNo(port: Int): Boolean {
        DebugLog.info { "Starting ZendeNo" }

        val executable = executablePath

        if (!isExecutableValid() || executable == null) {
            DebugLog.info { "ZendeNo executable not valid" }
            return false
        }

        // Has to come before ideArgs, which asks the new serializer for the arguments for this
        // port.
        initSerializer()

        val params = ArrayList<String>()
        params += getSerializer().ideArgs(port)

        // Extra JVM debugging options are added only off macOS and only when the DebugLog flags
        // are on.
        if (!ClientFactory.isMacOs()) {
            if (DebugLog.isJdwpEnabled()) {
                params += "-J-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=9044"
            }
            if (DebugLog.isDebugEnabled()) {
                params += "-J-Djprofiler.debugIde=true"
                params += "-J-Djprofiler.debugArgs=true"
            }
        }

        DebugLog.info { "Using parameters $params" }

        return launchProcess(
            appPath = executable,
            params = params,
            displayName = "ZendeNo",
            errorCallback = errorHandler,
        )
    }

    // On failure the connection is reset and, if allowed, the command is sent once more
    private suspend fun sendProfilingCommandToConnection(
        command: AbstractProfilingCommand,
        target: SocketConnection,
        allowRetry: Boolean,
        cancelCheck: () -> Boolean,
    ): Boolean =
        try {
            // true means only that the serializer accepted the command.
            dispatchCommand(command)
            true
        } catch (t: Exception) {
            logError(t)
            // The failed connection is reset before any retry, so the retry starts a fresh
            // ZendeNo and port.
            resetConnection(target)
            // With allowRetry the command goes through sendProfilingCommandInternal again with
            // allowRetry false, so there is at most one retry; this call still returns false.
            if (allowRetry) {
                sendProfilingCommandInternal(command, allowRetry = false, cancelCheck = cancelCheck)
            } else {
                reportError("Could not connect to ZendeNo", t)
            }
            false
        }

    // Waits at most 500 ms; true unless the wait completed with true
    private suspend fun awaitConnectionTimeout(): Boolean =
        withContext(Dispatchers.Default) {
            // Yields false only when the block finishes within 500 ms with true; a timeout (null)
            // or any other result yields true.
            withTimeoutOrNull(500L, DWClosure(this@IdeBridge)) != true
        }

    /**
     * With expected given, only that connection is torn down; without it, whichever connection is
     * current. Close errors are ignored, and afterwards there is a new serializer, no window
     * handles and no pending requests.
     */
    private suspend fun resetConnection(expected: SocketConnection? = null) {
        clearConnectionQueue()
        val current = connection
        if (current == null || (expected != null && current !== expected)) {
            DebugLog.info { "Different connection found" }
            return
        }

        runCatching { current.close() }
        connection = null

        initSerializer()
        windowHandles.clear()

        mutex.withLock { pendingRequests.clear() }
    }

    /**
     * Reads commands until receive returns null or a ShutdownCommand arrives; an exception ends
     * the loop and is only logged.
     */
    private suspend fun runCommunicationLoop(scope: CoroutineScope) {
        try {
            while (true) {
                val incoming = getSerializer().receive() ?: break
                DebugLog.debug { "Processing command" to incoming }
                when (incoming) {
                    is ShowIDECommand -> handleShowIde(incoming)

                    is NavigationCommand -> {
                        // A handler that returns false or throws makes ZendeNo show an error,
                        // while a missing handler counts as success.
                        val handled = if (incoming.isBytecode) handleBytecodeNavigation(incoming) else handleNavigation(incoming)
                        if (!handled) {
                            dispatchCommand(
                                ShowErrorCommand(
                                    message = "The IDE could not locate the selected class.",
                                    sessionId = incoming.sessionId,
                                ),
                            )
                        }
                    }

                    is CleanupCommand -> clearPendingActions()

                    is ShutdownCommand -> {
                        // Shutdown tears down the current connection and leaves the loop without
                        // logging "Exiting request loop".
                        runShutdownCallback()
                        return
                    }

                    is ConnectedCommand -> handleConnected(incoming)
                    is CancelCommand -> handleCancel(incoming)
                    is SwitchToSnapshotCommand -> handleSwitchToSnapshot(incoming)
                    is DisconnectedCommand -> handleDisconnected(incoming)
                    is PidCommand -> pid = incoming.pid
                    is DataCommand -> {
                        // A pending request handler takes precedence over the general data handler
                        mutex.withLock {
                            // The handler is launched in scope so that one suspended in
                            // requestData's rendezvous cannot stall the loop; without a pending
                            // entry the general dataHandler takes the command.
                            val pending = pendingRequests.remove(incoming.requestId) ?: dataHandler
                            if (pending != null) {
                                scope.launch { pending(incoming) }
                            }
                        }
                    }

                    is SyncRecordingsCommand -> handleSyncRecordings(incoming)
                    is WindowHandleCommand -> handleWindowHandle(incoming)
                    is CreateHprofSessionCommand -> handleCreateHprofSession(incoming)
                    is ProfiledPackagesRequestCommand -> handleProfiledPackagesRequest(incoming)
                    is FrontendDiagnosticsResponseCommand -> {
                        handleFrontendDiagnostics(incoming)
                    }

                    else -> Unit
                }
            }
            DebugLog.info { "Exiting request loop" }
        } catch (e: Exception) {
            logError(e)
        }
    }

    private suspend fun runShutdownCallback() {
        // With no expected connection this resets whatever connection is current, before
        // shutdownHandler runs.
        resetConnection()
        shutdownHandler?.invoke()
    }

    // A missing handler counts as handled
    private suspend fun handleNavigation(command: NavigationCommand): Boolean =
        runSafely { navigationHandler?.invoke(command) }

    private suspend fun handleBytecodeNavigation(command: NavigationCommand): Boolean =
        runSafely { bytecodeNavigationHandler?.invoke(command) }

    private fun handleShowIde(command: ShowIDECommand) {
        runSafely { showIdeHandler?.invoke(command.sessionId) }
    }

    /**
     * Cancel and the other session events run the registered cleanup actions before their handler;
     * cancel and connected also drop any queued connection element.
     */
    private suspend fun handleCancel(command: CancelCommand) {
        runSafely {
            clearConnectionQueue()
            clearPendingActions()
            cancelHandler?.invoke(command.sessionId)
        }
    }

    private suspend fun handleConnected(command: ConnectedCommand) {
        runSafely {
            clearConnectionQueue()
            clearPendingActions()
            connectedHandler?.invoke(command.sessionId)
        }
    }

    private suspend fun handleDisconnected(command: DisconnectedCommand) {
        runSafely {
            clearPendingActions()
            windowHandles.remove(command.sessionId)
            disconnectedHandler?.invoke(command.sessionId)
        }
    }

    private suspend fun handleSwitchToSnapshot(command: SwitchToSnapshotCommand) {
        runSafely {
            clearPendingActions()
            switchToSnapshotHandler?.invoke(command.sessionId)
        }
    }

    private suspend fun handleFrontendDiagnostics(command: FrontendDiagnosticsResponseCommand) {
        runSafely { frontendDiagnosticsHandler?.invoke(command) }
    }

    /**
     * Keeps the native handle so that later commands for this session can bring its window
     * forward.
     */
    private fun handleWindowHandle(command: WindowHandleCommand) {
        runSafely {
            clearPendingActions()
            windowHandles[command.sessionId] = command.windowHandle
        }
    }

    private fun handleSyncRecordings(command: SyncRecordingsCommand) {
        runSafely {
            clearPendingActions()
            syncRecordingsHandler?.invoke(command)
        }
    }

    private fun handleCreateHprofSession(command: CreateHprofSessionCommand) {
        runSafely {
            clearPendingActions()
            createHprofSessionHandler?.invoke(command)
        }
    }

    // An empty list is answered when there is no calculator or it failed
    private suspend fun handleProfiledPackagesRequest(command: ProfiledPackagesRequestCommand) {
        val calculator = profiledPackagesCalculator
        if (calculator == null) {
            sendProfiledPackages(emptyList(), command)
            return
        }

        val sent =
            runSafely {
                DebugLog.info { "Profiled packages cleanup" }
                clearPendingActions()
                // If the calculator throws, runSafely reports it and returns false, so the
                // fallback below sends an empty list; on success the Unit result counts as sent.
                val packages = calculator(command)
                sendProfiledPackages(packages, command)
            }
        if (!sent) {
            sendProfiledPackages(emptyList(), command)
        }
    }

    private fun sendProfiledPackages(
        packages: List<String>,
        command: ProfiledPackagesRequestCommand,
    ) {
        // The response copies the list into an ArrayList and carries the request id back.
        sendCommand(
            ProfiledPackagesResponseCommand(
                requestId = command.requestId,
                packages = ArrayList(packages),
            ),
        )
    }

    private fun activateWindow(sessionId: String) {
        // Uses the pid from PidCommand, which is 0 before one arrives, and the session's handle,
        // which is null for an unknown session.
        ClientFactory.activateWindow(pid, windowHandles[sessionId])
    }

    private fun clearPendingActions() {
        // Each action is guarded, so one failing does not stop the rest; the list is emptied only
        // after all of them have run.
        cleanupActions.forEach { action ->
            runSafely { action() }
        }
        cleanupActions.clear()
    }

    private fun clearConnectionQueue() {
        DebugLog.info { "Clearing connection queue" }
        // tryReceive never suspends; a failed result only means the channel was already empty.
        val channelResult = commandChannel.tryReceive()
        if (channelResult.isFailure) {
            DebugLog.info { "Connection queue was already cleared" }
        }
        DebugLog.info { "Connection cleared" }
    }

    // Failures of the error handler itself are ignored
    private fun reportError(
        userMessage: String,
        cause: Throwable,
    ) {
        // Only Exception is swallowed; an Error thrown by errorHandler still propagates.
        try {
            errorHandler(userMessage, cause)
        } catch (_: Exception) {
        }
    }

    // Reports a failure as an internal error; false if the action threw or returned false
    private inline fun <T> runSafely(action: () -> T): Boolean =
        try {
            // Only a false result counts as failure, so Unit and null count as success: a missing
            // handler, whose ?.invoke gives null, yields true, and a handler returning false
            // yields false.
            action() != false
        } catch (t: Throwable) {
            reportError("Internal error", t)
            false
        }
}
