/*
 * Starts or reuses a ZendeNo process, sends it profiling commands over a Transport and runs a loop
 * that hands each command coming back to an optional host callback. sendProfilingCommand waits
 * until the connection check passes. It then reuses an open CommandHandle, or picks a
 * primary-range port, launches the executable and starts a coroutine that opens the handle, sends
 * the command and enters the receive loop. The connection, the serializer, pendingRequests
 * (guarded by connectionMutex), sessionPids and cleanupActions are shared between callers and that
 * loop. resetConnection is the one place that tears the connection down and replaces the
 * serializer.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.ClientFactory
import com.zendeno.integrations.FileHelper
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
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.files.Path
import kotlin.random.Random

/**
 * Every callback is optional, and a missing one makes the matching command a no-op. Four of them
 * also set the capabilities announced to ZendeNo. The communication loop runs on dispatcher, while
 * the coroutine that waits for a spawned process runs in executableLaunchScope.
 */
@Suppress("TooManyFunctions")
class CommunicationController(
    private val errorHandler: (String, Throwable) -> Unit,
    private val navigationHandler: (suspend (NavigationCommand) -> Boolean)? = null,
    private val bytecodeNavigationHandler: (suspend (NavigationCommand) -> Boolean)? = null,
    private val cancelHandler: (suspend (String) -> Unit)? = null,
    private val showIDEHandler: ((String) -> Unit)? = null,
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
    private val executableLaunchScope: CoroutineScope = GlobalScope
) {

    /**
     * Holds port selection, process lookup through ps and debug-only error logging, none of which
     * needs controller state.
     */
    companion object {
        private val random = Random
        /**
         * The two ranges split the ports: the controller's own connections to ZendeNo use the
         * primary range, and findFreePort hands out ports from the secondary range.
         */
        private val primaryPortRange = IntRange(31000, 32999) /* Do not change! */
        private val secondaryPortRange = IntRange(33000, 34999) /* Do not change! */

        /**
         * Non-.exe executables outside a macOS app bundle are run as an argument to this shell,
         * and its existence is checked before launch.
         */
        private const val shellPath = "/bin/sh"

        /**
         * Returns -1 when no port could be probed successfully.
         */
        suspend fun findFreePort(): Int =
            findFreePortInRange(true)

        /**
         * Makes 100 random probes and returns the first non-null value from
         * ClientFactory.probePort, or -1 after all attempts fail. Example for the primary range:
         * last - first = 1999, and nextFloat 0.5 gives 999.5, truncated to 999, so the probed port
         * is 31999.
         */
        private suspend fun findFreePortInRange(sec: Boolean): Int {
            val portRange = if (sec) { secondaryPortRange } else { primaryPortRange }

            repeat(100) {
                val port = (random.nextFloat() * (portRange.last - portRange.first)).toInt() + portRange.first
                ClientFactory.probePort(port)?.let {
                    return it
                }
            }
            return -1
        }

        /**
         * Runs "ps xo pid,comm" with a one-second timeout and returns the pid of the first listed
         * process whose command starts with processName. It returns null when nothing matches.
         */
        fun findProcessPid(processName: String): String? {
            val cmd = Process.Builder("/bin/ps")
                .args("xo", "pid,comm")
                .output {
                    timeoutMillis = 1000
                }
                .stdout

            // Each line is trimmed first, so leading padding before the pid column does not
            // produce an empty key.
            val lines = cmd.lines()
                .map {
                    it.trim()
                }
                .associate {
                    // Splits at the first space only. "412 /opt/z/zendeno" becomes key "412" with
                    // value "/opt/z/zendeno", and the ps header line becomes an ordinary entry.
                    Pair(it.substringBefore(" "), it.substringAfter(" ").trim())
                }

            // associate keeps insertion order, so "first" means the first match in ps output
            // order.
            return lines.entries.firstOrNull {
                it.value.startsWith(processName)
            }?.key
        }

        /**
         * Outside debug mode the throwable is dropped silently, so every path that only calls
         * logError loses the error.
         */
        fun logError(e: Throwable) {
            if (Diagnostics.isDebugEnabled()) {
                Diagnostics.error(e)
            }
        }
    }

    /* Executable path settings */

    var executablePath: String? = null
        set(newPath) {
            // The backing field is assigned before the config is rebuilt, and both always describe
            // the same path.
            field = newPath
            // Only the config is rebuilt here. The current serializer keeps its old config until
            // initSerializer runs again in startOnPort or resetConnection.
            ideConfig = IdeConfig(newPath)
        }

    /**
     * Holds the most recently spawned process. It is set only after a successful spawn in
     * startExecutable.
     */
    var process: Process? = null
        private set

    /* Serializer management */

    val isConnected: Boolean get() = serializer?.isConnected() ?: false

    /**
     * True only when the current transport is a SerializedCommandReceiver, and false while none
     * exists.
     */
    fun hasSerializer(): Boolean =
        serializer is SerializedCommandReceiver

    /**
     * Builds a fresh transport from the current ideConfig. The previous transport is simply
     * replaced, and closing the socket is left to resetConnection.
     */
    private fun initSerializer() {
        serializer = ClientFactory.createTransport(ideConfig)
    }

    /**
     * Until the first initSerializer call, every send or receive throws here. dispatchCommand
     * therefore fails before the first launch, and sendCommand only logs that failure.
     */
    private fun getSerializer(): Transport =
        serializer ?: throw IllegalStateException("IDE serializer is not initialized yet")

    /**
     * Starts with a null path and is rebuilt on every executablePath assignment.
     */
    private var ideConfig = IdeConfig(null)

    /**
     * Volatile because the communication coroutine and caller threads both read and replace this
     * reference.
     */
    @Volatile
    private var serializer: Transport? = null

    /* Scheduling atomic actions */

    private val connectionMutex = Mutex()

    /**
     * Capacity one. This class only drains it, one element per clearConnectionQueue call.
     */
    internal val commandChannel = Channel<Unit>(1)

    /**
     * A plain list with no lock. Actions are run and then discarded together by runCleanupActions.
     */
    private val cleanupActions = ArrayList<() -> Unit>()

    /**
     * A registered action runs once, on the next command that triggers cleanup, and is then
     * removed.
     */
    fun addCleanupAction(r: () -> Unit) {
        cleanupActions.add(r)
    }

    /* Mapping for data requests */

    private var pendingRequests: MutableMap<Int, suspend (DataCommand) -> Unit> = HashMap()

    /* Session processes */

    private val sessionPids = ConcurrentMap<String, Long>()

    /**
     * ZendeNo's process id as reported by PidCommand. It stays 0 until that command arrives and is
     * passed to ClientFactory.refreshPid.
     */
    private var pid: Int = 0

    /* Socket and serializer */

    internal var connection: CommandHandle? = null

    /* Jobs */

    var communicationJob: Job? = null

    /**
     * A coroutine that just waits for the spawned process to exit.
     */
    var processJob: Job? = null
        private set

    /* Requests */

    suspend fun sendProfilingCommand(command: AbstractProfilingCommand, shouldAbort: () -> Boolean = { false }): Boolean =
        sendProfilingCommandInternal(command, true, shouldAbort)

    /**
     * The public entry passes retry = true, and the retry itself passes false, so a failed send is
     * retried at most once.
     */
    private suspend fun sendProfilingCommandInternal(
        command: AbstractProfilingCommand,
        retry: Boolean,
        shouldAbort: () -> Boolean
    ): Boolean {
        Diagnostics.info { "Sending profiling command" }

        // Each check can take up to 500 ms, and shouldAbort is consulted between checks. This is
        // the only way out of the loop other than the connection becoming usable.
        while (isConnectionClosed()) {
            Diagnostics.info { "Waiting for connection" }

            if (shouldAbort()) {
                return false
            }
        }
        Diagnostics.info { "Profiling command sent" }

        // Read once into a local, because connection can be cleared by the communication coroutine
        // at any time.
        val socket = connection
        // An open handle is reused. Otherwise a new port is picked and a new ZendeNo process is
        // started.
        if (socket != null && socket.isOpen()) {
            Diagnostics.info { "Socket already open" }

            /* Socket is already open, try to reuse the connection */
            refreshSessionPid(command.sessionId)
            // On failure sendWithConnection resets this handle and may retry over a new
            // connection.
            val result = sendWithConnection(command, socket, retry, shouldAbort)

            if (result) {
                // Brings the running ZendeNo window forward. This throws IllegalArgumentException
                // if executablePath was cleared after the connection was made.
                openIDE(requireNotNull(executablePath))
            }

            return result
        }
        Diagnostics.info { "Searching for free port" }
        // Passing false selects the primary range, which keeps these ports apart from those handed
        // out by findFreePort.
        val port = findFreePortInRange(false)
        Diagnostics.info { "Connecting on port $port" }
        var result = false

        // No usable port was found, so the pending queue entry is dropped and false is returned.
        if (port == -1) {
            reportError("Could not find an unused local port", Exception())
            clearConnectionQueue()
        } else if (startOnPort(port)) {
            startCommunication(command, retry, shouldAbort, port)
            result = true
        } else {
            // The executable was invalid or failed to start. Error reporting already happened in
            // startOnPort.
            clearConnectionQueue()
        }

        return result
    }

    /**
     * The command itself goes through the serializer. socket is used only to reset this specific
     * connection when the send throws.
     */
    private suspend fun sendWithConnection(
        command: AbstractProfilingCommand,
        socket: CommandHandle,
        retry: Boolean,
        shouldAbort: () -> Boolean
    ): Boolean {
        try {
            dispatchCommand(command)
            return true
        } catch (e: Exception) {
            logError(e)

            // The reset only has effect if socket is still the current connection, because another
            // coroutine may already have replaced it.
            resetConnection(socket)

            if (retry) {
                /* The retry opens its own connection, so this one reports failure */
                sendProfilingCommandInternal(command, false, shouldAbort)
            } else {
                reportError("Could not connect to ZendeNo", e)
            }

            return false
        }
    }

    /**
     * Returns at once. Opening the handle, sending the first command and running the receive loop
     * all happen in the launched coroutine.
     */
    private fun startCommunication(
        command: AbstractProfilingCommand,
        retry: Boolean,
        shouldAbort: () -> Boolean,
        port: Int
    ) {
        // Runs in a new scope on dispatcher, with CommunicationExceptionHandler attached to
        // uncaught failures.
        communicationJob = CoroutineScope(
            context = dispatcher + CommunicationExceptionHandler(CoroutineExceptionHandler, this)
        ).launch(CoroutineName("Communication [port $port]")) {
            Diagnostics.info { "Starting communication loop" }

            try {
                // A numeric zendeno.idePid property overrides the real process id. A value that
                // is not a number falls back to FileHelper.currentPid().
                var pid = ClientFactory.getProperty("zendeno.idePid")?.toIntOrNull() ?: FileHelper.currentPid()

                // Each flag is true exactly when the matching handler was supplied, so ZendeNo
                // only requests features this controller can serve.
                val capabilities = Capabilities(
                    pid,
                    navigationHandler != null,
                    bytecodeNavigationHandler != null,
                    dataHandler != null,
                    profiledPackagesCalculator != null
                )

                Diagnostics.info {
                    "Capabilities are $capabilities"
                }

                // The trailing callback cancels the communication job. A null handle means the
                // connection failed, and the coroutine ends without touching connection.
                val handle = getSerializer().open(capabilities, port, this, errorHandler) {
                    communicationJob?.cancel("Abnormal termination")
                }
                if (handle != null) {
                    // Set before the first send, so that concurrent sendProfilingCommand and
                    // sendDataRequest calls see an open connection.
                    connection = handle

                    Diagnostics.info { "Connected to ZendeNo" }

                    try {
                        // Test mode is announced first, only when a frontend diagnostics handler
                        // exists to receive the responses.
                        if (frontendDiagnosticsHandler != null) {
                            sendCommand(TestModeCommand())
                        }

                        val result = sendWithConnection(command, handle, retry, shouldAbort)
                        if (result) {
                            Diagnostics.info { "Waiting for ZendeNo requests" }

                            // The coroutine's own scope is passed so that DataCommand handlers run
                            // as its children and end with it.
                            runCommunicationLoopScope(this)
                        }
                    } catch (e: Exception) {
                        reportError("Could not connect to ZendeNo", e)
                    } finally {
                        // Passing the handle keeps this teardown from closing a newer connection
                        // that replaced it.
                        resetConnection(handle)

                        Diagnostics.info { "Shutdown communication" }

                        // The job is cancelled and cleared even after a normal loop exit, so
                        // communicationJob is null whenever no loop is running.
                        communicationJob?.cancel("Regular shutdown")
                        communicationJob = null
                    }
                }
            } catch (t: Throwable) {
                // This also catches cancellation, so a cancelled job ends here with the throwable
                // only logged.
                logError(t)
            }
        }
    }

    /**
     * Runs DVClosure with a 500 ms limit. A timeout, or any result other than true, counts as
     * closed.
     */
    private suspend fun isConnectionClosed(): Boolean =
        withContext(Dispatchers.Default) {
            withTimeoutOrNull(500, DVClosure(this@CommunicationController)) != true
        }

    /**
     * Returns true only when the executable check passes and startExecutable spawns a process.
     */
    private fun startOnPort(port: Int): Boolean {
        var result = false

        Diagnostics.info { "Starting ZendeNo" }

        val executable = executablePath

        if (checkExecutable() && (executable != null)) {
            // A fresh serializer is created before launch, because the launch arguments for the
            // port come from it.
            initSerializer()

            val options = mutableListOf<String>()
            options.addAll(getSerializer().getArguments(port))

            // The extra debug options are added only outside macOS.
            if (!ClientFactory.isMacOs()) {
                if (Diagnostics.isJdwpEnabled()) {
                    options.add("-J-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=9044")
                }
                if (Diagnostics.isDebugEnabled()) {
                    options.add("-J-Djprofiler.debugIde=true")
                    options.add("-J-Djprofiler.debugArgs=true")
                }
            }

            Diagnostics.info { "Using parameters $options" }

            result = startExecutable(executable, options, "ZendeNo", errorHandler)
        } else {
            Diagnostics.info { "ZendeNo executable not valid" }
        }

        return result
    }

    /**
     * Reports through errorHandler and returns false for a null path or a missing file.
     */
    private fun checkExecutable(): Boolean {
        val executable = executablePath

        if (executable == null) {
            reportError(
                "ZendeNo executable is null",
                NullPointerException()
            )
            return false
        }

        if (!FileHelper.exists(Path(executable))) {
            reportError(
                "ZendeNo executable not found.",
                FileNotFoundException(executable)
            )
            return false
        }

        return true
    }

    /**
     * Returns false, after calling errorHandler, when the shell is missing or spawning throws
     * IOException. A path without a parent directory makes it throw instead.
     */
    @Suppress("LongMethod")
    private fun startExecutable(
        executable: String,
        args: List<String>,
        name: String,
        errorHandler: (String, Throwable) -> Unit
    ): Boolean {
        // An app bundle counts only on macOS, and only a bundle can use the command-file path.
        val appBundle = ClientFactory.isMacOs() && FileHelper.isAppBundle(Path(executable))

        // On macOS, if ZendeNo is already running, the arguments go through a command file
        // instead of a second launch.
        if (appBundle && startWithCommandFile(executable, args)) {
            return true
        }

        // Example: executable "/opt/z/zendeno" with args [a, b] gives [/bin/sh, /opt/z/zendeno, a,
        // b]. A bundle gives [open, -n, -W, bundle, --args, a, b]. An .exe gives [exe, a, b].
        val argList = if (executable.endsWith(".exe")) {
            listOf(executable)
        } else if (appBundle) {
            // "-n" forces a new instance and "-W" makes open wait until that app exits. "--args"
            // is added only when there are arguments to forward.
            listOf(
                "open",
                "-n",
                "-W",
                executable
            ) + (if (args.isNotEmpty()) listOf("--args") else listOf())
        } else {
            if (!FileHelper.exists(Path(shellPath))) {
                errorHandler(
                    "Shell executable not found.",
                    FileNotFoundException(shellPath)
                )
                return false
            }

            listOf(shellPath, executable)
        }
        val commandArgs = argList + args

        Diagnostics.info { "Executing $commandArgs" }

        // The executable's own directory becomes the working directory.
        val workingDirectory = Path(executable).parent

        // Throws IllegalArgumentException, which the IOException handler below does not catch.
        requireNotNull(workingDirectory)

        try {
            var cmd = Process.Builder(commandArgs[0])
                .args(commandArgs.drop(1))
            cmd = ClientFactory.configureProcess(cmd)
                .changeDir(File(workingDirectory.toString()))
                .stdout(Stdio.Pipe)
                .stderr(Stdio.Pipe)
                .onError {
                    errorHandler("Internal error when starting $name", it)
                }
            // The integration-test flag is forwarded to the child only when it is exactly "true"
            // in this process's environment.
            if (FileHelper.getEnv("ZENDENO_IDE_INTEGRATION_TEST") == "true") {
                cmd.environment("ZENDENO_IDE_INTEGRATION_TEST", "true")
            }
            val proc = cmd.spawn()

            // Waiting happens off the caller's thread, in executableLaunchScope, which is
            // GlobalScope by default.
            processJob = executableLaunchScope.launch {
                proc.waitFor()
            }
            process = proc

            Diagnostics.info { proc.toString() }

            return true
        } catch (e: IOException) {
            errorHandler("Could not start $name", e)
            return false
        }
    }

    /**
     * Returns false, letting the caller launch normally, when no matching process is found or
     * TMPDIR is unset. Otherwise it writes the arguments to
     * $TMPDIR/<commandFileDirectory>/zendeno_command_<pid> and activates the app.
     */
    private fun startWithCommandFile(executable: String, args: List<String>): Boolean {
        /* Check if ZendeNo is already running */
        val pid = findProcessPid(executable)

        if (pid == null) {
            Diagnostics.info { "ZendeNo is not running" }
            return false
        }

        Diagnostics.info { "ZendeNo is already running" }

        val tempDir = FileHelper.getEnv("TMPDIR")

        if (tempDir == null) {
            Diagnostics.info { "TMPDIR not set" }
            return false
        }

        val commandFileDir = Path(tempDir, Diagnostics.commandFileDirectory())
        if (!FileHelper.exists(commandFileDir)) {
            FileHelper.createDirectories(commandFileDir)
        }
        val commandFile = Path(commandFileDir, "zendeno_command_$pid")

        Diagnostics.info { "Command file $commandFile" }

        // All arguments end up on one line, separated by single spaces.
        val parms = args.joinToString(" ")

        Diagnostics.info { "Command file parameters: $parms" }

        FileHelper.writeText(commandFile, parms)

        openIDE(executable)

        return true
    }

    /**
     * Acts only on desktop macOS ("open -a") and Windows (running the executable). Each call waits
     * at most one second, and other platforms do nothing.
     */
    private fun openIDE(executable: String) {
        if (ClientFactory.isDesktop()) {
            if (ClientFactory.isMacOs()) {
                Process.Builder("open")
                    .args(
                        "-a",
                        executable
                    )
                    .output {
                        timeoutMillis = 1000
                    }
            } else if (ClientFactory.isWindows()) {
                Process.Builder(executable)
                    .output {
                        timeoutMillis = 1000
                    }
            }
        }
    }

    /**
     * A failed send is swallowed here and only logged in debug mode, so callers cannot tell it
     * failed.
     */
    fun sendCommand(command: Command) {
        try {
            dispatchCommand(command)
        } catch (t: Throwable) {
            logError(t)
        }
    }

    /**
     * Unlike sendCommand, this throws on failure. sendWithConnection and sendDataRequest rely on
     * that to detect a broken connection.
     */
    private fun dispatchCommand(command: Command) {
        Diagnostics.trace { "Send command" to command }
        // Window-activating commands refresh the session pid first, so ZendeNo can bring the
        // right window to the front.
        if (command is NeedsWindowActivation) {
            refreshSessionPid(command.sessionId)
        }
        getSerializer().sendCommand(command)
    }

    /**
     * Suspends until the response for this request id arrives, because the stored handler hands
     * the response over through a rendezvous channel. Returns false without waiting when the
     * request could not be sent.
     */
    suspend fun requestData(command: DataRequestCommand, dataHandler: (DataCommand) -> Unit): Boolean {
        var dataCommand: DataCommand? = null
        val channel = Channel<DataCommand>(Channel.RENDEZVOUS)
        val result = sendDataRequest(command) {
            dataCommand = it
            channel.send(dataCommand!!)
        }
        if (!result) {
            return false
        }

        channel.receive()

        // This dataHandler is the parameter, not the constructor's default handler.
        dataCommand?.also(dataHandler)

        return true
    }

    /**
     * Registering the handler and sending both happen under connectionMutex. The loop takes the
     * same lock before looking up a response, so a fast reply cannot arrive before its handler is
     * registered.
     */
    private suspend fun sendDataRequest(command: DataRequestCommand, handler: (suspend (DataCommand) -> Unit)? = null): Boolean {
        if (connection == null) {
            return false
        }

        return connectionMutex.withLock {
            try {
                if (handler != null) {
                    pendingRequests[command.requestId] = handler
                }
                dispatchCommand(command)
                true
            } catch (t: Throwable) {
                // A failed send removes the registration, so no stale handler waits for a reply
                // that will never come.
                pendingRequests.remove(command.requestId)
                false
            }
        }
    }

    /**
     * Returns false only when r returns exactly false or throws. Unit and other results count as
     * success, and exceptions go to the error handler.
     */
    private fun <T> runSafely(r: () -> T): Boolean {
        try {
            return r() != false
        } catch (t: Throwable) {
            reportError("Internal error", t)
            return false
        }
    }

    /**
     * Ends when receiveCommand returns null, on ShutdownCommand, or on any exception, which is
     * only logged. The caller's finally block then resets the connection.
     */
    private suspend fun runCommunicationLoopScope(scope: CoroutineScope) {
        try {
            while (true) {
                val command = getSerializer().receiveCommand()

                if (command == null) {
                    Diagnostics.info { "Exiting request loop" }
                    break
                }

                Diagnostics.trace { "Processing command" to command }

                // There is no else branch, so command types not listed here are read and ignored.
                when (command) {
                    is ShowIDECommand -> {
                        handleShowIDE(command)
                    }

                    is NavigationCommand -> {
                        // A failed navigation, either a false result or a thrown exception, sends
                        // an error back to ZendeNo for the same session.
                        val result = if (command.isBytecode) {
                            handleBytecodeNavigation(command)
                        } else {
                            handleNavigation(command)
                        }

                        // ShowErrorCommand is sent through dispatchCommand, so if that send
                        // throws, the exception ends the loop.
                        if (!result) {
                            dispatchCommand(
                                ShowErrorCommand(
                                    "The IDE could not locate the selected class.",
                                    command.sessionId
                                )
                            )
                        }
                    }

                    is CleanupCommand -> {
                        runCleanupActions()
                    }

                    is ShutdownCommand -> {
                        // The reset here has no handle argument, so it tears down whatever
                        // connection is current before the host's shutdown callback runs.
                        stopCommunication()
                        break
                    }

                    is ConnectedCommand -> {
                        handleConnected(command)
                    }

                    is CancelCommand -> {
                        handleCancel(command)
                    }

                    is SwitchToSnapshotCommand -> {
                        handleSwitchToSnapshot(command)
                    }

                    is DisconnectedCommand -> {
                        handleDisconnected(command)
                    }

                    is PidCommand -> {
                        // Later window activations pass this value to ClientFactory.refreshPid.
                        pid = command.pid
                    }

                    is DataCommand -> {
                        // The lookup and removal happen under the same lock sendDataRequest uses.
                        // The handler runs in a child coroutine, so a slow handler never blocks
                        // the receive loop.
                        connectionMutex.withLock {
                            /* If we can't find the handler, fall back to the default one */
                            (pendingRequests.remove(command.requestId) ?: dataHandler)?.also {
                                scope.launch {
                                    it(command)
                                }
                            }
                        }
                    }

                    is SyncRecordingsCommand -> {
                        handleSyncRecordings(command)
                    }

                    is WindowHandleCommand -> {
                        handleWindowHandle(command)
                    }

                    is CreateHprofSessionCommand -> {
                        handleCreateHprofSession(command)
                    }

                    is ProfiledPackagesRequestCommand -> {
                        handleProfiledPackages(command)
                    }

                    is FrontendDiagnosticsResponseCommand -> {
                        handleFrontendDiagnostics(command)
                    }
                }
            }
        } catch (exception: Exception) {
            logError(exception)
        }
    }

    /**
     * runSafely isolates each action, so one failure does not skip the rest. The list is emptied
     * afterwards even if actions failed.
     */
    private fun runCleanupActions() {
        cleanupActions.forEach {
            runSafely {
                it()
            }
        }
        cleanupActions.clear()
    }

    /**
     * The connection is reset first, so the shutdown callback never sees a live connection.
     */
    private suspend fun stopCommunication() {
        resetConnection()
        shutdownHandler?.invoke()
    }

    /**
     * With no argument the current connection is always reset. With an argument, the reset happens
     * only if that exact instance is still current. Either way, one queued entry is cleared first.
     */
    private suspend fun resetConnection(conn: CommandHandle? = null) {
        clearConnectionQueue()

        val socket = connection

        // Identity comparison, so an equal but newer handle is left untouched.
        if ((socket == null) || ((conn != null) && (socket !== conn))) {
            Diagnostics.info { "Different connection found" }
            return
        }

        try {
            socket.close()
        } catch (t: Throwable) {
            /* Ignored */
        }
        connection = null
        // A fresh transport replaces the old one. sessionPids and pendingRequests are cleared
        // next, since they belonged to the closed connection.
        initSerializer()
        sessionPids.clear()
        connectionMutex.withLock {
            pendingRequests.clear()
        }
    }

    /**
     * Removes at most one queued element. An empty queue is only logged.
     */
    private fun clearConnectionQueue() {
        Diagnostics.info { "Clearing connection queue" }

        if (commandChannel.tryReceive().isFailure) {
            Diagnostics.info { "Connection queue was already cleared" }
        }

        Diagnostics.info { "Connection cleared" }
    }

    /* Handlers */

    private suspend fun handleNavigation(command: NavigationCommand) = try {
        (navigationHandler?.invoke(command)) != false
    } catch (t: Throwable) {
        reportError("Internal error", t)
        /* Return false so the caller can send an "IDE could not locate selected class" error. */
        false
    }

    private suspend fun handleBytecodeNavigation(command: NavigationCommand) = try {
        (bytecodeNavigationHandler?.invoke(command)) != false
    } catch (t: Throwable) {
        reportError("Internal error", t)
        /* Return false so the caller can send an "IDE could not locate selected class" error. */
        false
    }

    private fun handleShowIDE(command: ShowIDECommand) = try {
        showIDEHandler?.invoke(command.sessionId)
    } catch (t: Throwable) {
        reportError("Internal error", t)
    }

    /**
     * Clears the queue and runs cleanup before the host callback, so cleanup still happens if the
     * callback throws.
     */
    private suspend fun handleCancel(command: CancelCommand) = try {
        clearConnectionQueue()
        runCleanupActions()
        cancelHandler?.invoke(command.sessionId)
    } catch (t: Throwable) {
        reportError("Internal error", t)
    }

    private suspend fun handleConnected(command: ConnectedCommand) = try {
        clearConnectionQueue()
        runCleanupActions()
        connectedHandler?.invoke(command.sessionId)
    } catch (t: Throwable) {
        reportError("Internal error", t)
    }

    /**
     * The session's window handle is dropped before the host is told, so later activations for it
     * pass null.
     */
    private suspend fun handleDisconnected(command: DisconnectedCommand) = try {
        runCleanupActions()
        sessionPids.remove(command.sessionId)
        disconnectedHandler?.invoke(command.sessionId)
    } catch (t: Throwable) {
        reportError("Internal error", t)
    }

    private suspend fun handleSwitchToSnapshot(command: SwitchToSnapshotCommand) = try {
        runCleanupActions()
        switchToSnapshotHandler?.invoke(command.sessionId)
    } catch (t: Throwable) {
        reportError("Internal error", t)
    }

    private suspend fun handleFrontendDiagnostics(command: FrontendDiagnosticsResponseCommand) = try {
        frontendDiagnosticsHandler?.invoke(command)
    } catch (t: Throwable) {
        reportError("Internal error", t)
    }

    private fun handleSyncRecordings(command: SyncRecordingsCommand) = try {
        runCleanupActions()
        syncRecordingsHandler?.invoke(command)
    } catch (t: Throwable) {
        reportError("Internal error", t)
    }

    /**
     * Stores the handle that refreshSessionPid later passes along for this session.
     */
    private fun handleWindowHandle(command: WindowHandleCommand) = try {
        runCleanupActions()
        sessionPids[command.sessionId] = command.windowHandle
    } catch (t: Throwable) {
        reportError("Internal error", t)
    }

    private fun handleCreateHprofSession(command: CreateHprofSessionCommand) = try {
        runCleanupActions()
        createHprofSessionHandler?.invoke(command)
    } catch (t: Throwable) {
        reportError("Internal error", t)
    }

    /**
     * Cleanup runs only when a calculator exists, and always before the calculation.
     */
    private suspend fun handleProfiledPackages(command: ProfiledPackagesRequestCommand) {
        val calculator = profiledPackagesCalculator
        if (calculator == null){
            // ZendeNo always gets a response to this request: an empty list when there is no
            // calculator or when it throws.
            sendProfiledPackages(emptyList(), command)
            return
        }

        try {
            Diagnostics.info { "Profiled packages cleanup" }
            runCleanupActions()
            // Returns right after the real response is sent. The empty-list send below runs only
            // when the calculator or that send threw.
            return sendProfiledPackages(calculator(command), command)
        } catch (t: Throwable) {
            reportError("Internal error", t)
        }

        return sendProfiledPackages(emptyList(), command)
    }

    /**
     * The response carries a new ArrayList built from the given list, under the request's own id.
     */
    private fun sendProfiledPackages(list: List<String>, command: ProfiledPackagesRequestCommand) {
        sendCommand(ProfiledPackagesResponseCommand(
            command.requestId,
            ArrayList(list)
        ))
    }

    /**
     * Passes ZendeNo's pid (0 before any PidCommand) and the session's window handle, or null when
     * none has been recorded.
     */
    private fun refreshSessionPid(sessionId: String) {
        ClientFactory.refreshPid(pid, sessionPids[sessionId])
    }

    /* Error reporting */

    @Suppress("TooGenericExceptionCaught")
    private fun reportError(message: String, t: Throwable) {
        // An exception thrown by the host's errorHandler is swallowed, so reporting never breaks
        // the receive loop or the calling method.
        try {
            errorHandler(message, t)
        } catch (t: Exception) {
            /* Ignored */
        }
    }
}
