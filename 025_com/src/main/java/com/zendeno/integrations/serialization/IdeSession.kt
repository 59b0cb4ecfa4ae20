/*
 * Launches an external IDE process, accepts its connection on a loopback port and exchanges
 * commands with it over that socket. sendCommand either writes to the socket that is already open,
 * or picks a free port, starts the executable with port arguments and starts a thread. That thread
 * accepts the connection, runs the serializer handshake, sends the first command and then runs the
 * read loop. The read loop hands each incoming command to the optional constructor handlers, and
 * matches DataCommand replies to requestData calls through callbacks keyed by request id. Socket,
 * serializer and pending callbacks are shared across threads, and closeSocket resets all three.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.agentpath.PathNormalizer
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
import com.zendeno.integrations.protocol.LegacyIDESerializer
import com.zendeno.integrations.util.Pid
import com.zendeno.integrations.util.IdeLockUtil
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.HashMap
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmStatic

/**
 * Every handler except errorHandler is optional; a null handler makes the matching command a
 * no-op, and navigation commands then count as handled. Whether the navigation, data and package
 * handlers are set is reported to the IDE as capabilities during the handshake.
 */
@Suppress("LeakingThis")
class IdeSession(
    private val errorHandler: (String, Throwable?) -> Unit,
    private val navigationHandler: ((NavigationCommand) -> Boolean)? = null,
    private val bytecodeNavigationHandler: ((NavigationCommand) -> Boolean)? = null,
    private val cancelHandler: ((String) -> Unit)? = null,
    private val showIDEHandler: ((String) -> Unit)? = null,
    private val connectedHandler: ((String) -> Unit)? = null,
    private val disconnectedHandler: ((String) -> Unit)? = null,
    private val shutdownHandler: (() -> Unit)? = null,
    private val dataHandler: ((DataCommand<*>) -> Unit)? = null,
    private val syncRecordingsHandler: ((SyncRecordingsCommand) -> Unit)? = null,
    private val switchToSnapshotHandler: ((String) -> Unit)? = null,
    private val createHprofSessionHandler: ((CreateHprofSessionCommand) -> Unit)? = null,
    private val profiledPackagesCalculator: ((ProfiledPackagesRequestCommand) -> List<@JvmSuppressWildcards String>)? = null
) {
    /**
     * Setting the path also rebuilds config, which decides between the legacy and current
     * serializer on the next launch.
     */
    var executablePath: String? = null
        set(value) {
            field = value
            this.config = ZendeNoRelease(field)
        }
    /**
     * Written by requesting threads and removed by the read loop thread, hence the synchronized
     * map; keyed by the request id that the reply carries back.
     */
    private var pendingCallbacks: MutableMap<Int, (DataCommand<*>) -> Unit>
        = Collections.synchronizedMap(HashMap())
    /**
     * One-shot callbacks: runCleanup runs and then drops them, so each one runs at most once.
     */
    private val cleanupHandlers: ArrayList<() -> Unit> = ArrayList()
    private var socket: Socket? = null
    /**
     * Null until launchIde creates it; it is read from the connect thread and from callers, so
     * writes must be visible across threads.
     */
    @Volatile
    private var serializer: IdeSerializer? = null
    /**
     * Starts from a null executable path and is replaced whenever executablePath is set.
     */
    private var config = ZendeNoRelease(null)
    /**
     * Runs data callbacks off the read loop thread so a slow receiver does not stall reading the
     * next command.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Stays 0 until the IDE sends a PidCommand; window activation uses whatever value is current.
     */
    private var pid: Int = 0

    fun getConfig(): ZendeNoRelease = this.config

    fun addCleanupHandler(cleanupHandler: () -> Unit) {
        this.cleanupHandlers.add(cleanupHandler)
    }

    /**
     * Sends over the open connection if one exists; otherwise it launches the IDE, and the command
     * is sent from the connect thread later.
     */
    fun sendCommand(command: AbstractProfilingCommand): Boolean {
        return this.connectOrLaunch(command, true)
    }

    /**
     * Returns false at once if there is no socket or the write fails; otherwise the calling thread
     * waits on the gate, which is handed to the callback that the read loop runs when the reply
     * arrives.
     */
    fun requestData(command: DataRequestCommand, receiver: (DataCommand<*>) -> Unit): Boolean {
        val gate = CountDownLatch(1)
        val callbackResult = AtomicReference<DataCommand<*>?>()

        if (!this.sendRequest(command, DataCommandCallback(callbackResult, gate))) {
            return false
        }

        // Blocks until the answer to the request has arrived
        gate.await()
        // The reply is passed on only if the callback stored one.
        callbackResult.get()?.let(receiver)
        return true
    }

    /**
     * The socket is only checked for presence here; the write itself goes through the serializer.
     */
    private fun sendRequest(command: DataRequestCommand, function: ((DataCommand<*>) -> Unit)? = null): Boolean {
        val targetSocket = synchronized(this) {
            socket
        } ?: return false

        return runCatching {
            // The callback is registered before writing, so a reply that arrives quickly already
            // finds it in the map.
            function?.let { pendingCallbacks[command.requestId] = it }
            sendOrThrow(command)
            true
        }.getOrElse {
            pendingCallbacks.remove(command.requestId)
            false
        }
    }

    fun send(command: Command) {
        // Errors are only logged, and logError prints nothing unless debugIde is set, so a failed
        // send is silent to the caller.
        runCatching { sendOrThrow(command) }.onFailure { logError(it) }
    }

    private fun sendOrThrow(command: Command) {
        debugPrinter(SendCommandMessage(command))
        // Commands whose class carries NeedsWindowActivation first let the IDE process take the
        // foreground.
        if (command.javaClass.isAnnotationPresent(NeedsWindowActivation::class.java)) {
            this.activateWindow()
        }
        this.getSerializer().writeCommand(command)
    }

    /**
     * Each call starts its own thread that reads the stream until it ends; with a null list the
     * lines are dropped, which keeps the child's output pipe drained.
     */
    private fun startOutputReader(errors: MutableList<String>?, inputStream: InputStream): Thread {
        return Thread {
            readLines(inputStream, errors)
        }.also(Thread::start)
    }

    /**
     * Synchronized so two callers cannot both see no socket and start two IDE processes; the lock
     * is reentrant, so the retry from sendOverSocket can call back in.
     */
    @Synchronized
    private fun connectOrLaunch(command: AbstractProfilingCommand, allowRetryWithPortSearch: Boolean): Boolean {
        // With a socket open this path returns true whatever sendOverSocket reports.
        val currentSocket = this.socket
        if (currentSocket != null) {
            debugPrinter(SocketOpenMessage)
            this.activateWindow()
            this.sendOverSocket(command, currentSocket, allowRetryWithPortSearch)
            return true
        }

        // Connect ports come from the secondary range, which keeps them apart from the primary
        // range that getFreePort hands out.
        debugPrinter(FreePortSearchMessage)
        val connectPort = findPort(false)
        debugPrinter(ConnectPortMessage(connectPort))
        if (connectPort == -1) {
            this.reportError("Could not find an unused local port", Exception())
            return false
        }

        // launchIde has already reported why it failed, so this only returns.
        if (!this.launchIde(connectPort)) {
            return false
        }

        // Returns without waiting: accepting the connection and sending the command happen on the
        // new thread.
        this.launchAndConnect(command, allowRetryWithPortSearch, connectPort)
        return true
    }

    private fun activateWindow() {
        // Uses the pid from the last PidCommand, 0 before any arrived.
        IdeLockUtil.allowSetForeground(pid, ideCheck)
    }

    /**
     * A new thread per launch, since accepting the connection blocks until the IDE connects.
     */
    private fun launchAndConnect(command: AbstractProfilingCommand, allowRetryWithPortSearch: Boolean, connectPort: Int) {
        Thread {
            runConnectThread(this, connectPort, command, allowRetryWithPortSearch)
        }.start()
    }

    private fun checkExecutable(): Boolean {
        val executablePath = this.executablePath
        if (executablePath == null) {
            this.reportError("ZendeNo executable is null", NullPointerException())
            return false
        }
        if (!File(executablePath).exists()) {
            this.reportError("ZendeNo executable not found.", FileNotFoundException(executablePath))
            return false
        }
        return true
    }

    /**
     * Picks how to start the executable by its form and runs it in its own directory; returns null
     * after reporting any failure to start it.
     */
    private fun createProcess(exePath: String, arguments: List<String>, processName: String): Process? {
        val cmd: List<String>
        // A Windows executable is started directly with the arguments.
        if (exePath.endsWith(".exe")) {
            cmd = listOf(exePath)
        } else if (PathNormalizer.isMacOs && File(exePath).isDirectory) {
            // A macOS app bundle is a directory and is started through open: -n starts a new
            // instance, -W makes the process last until the app exits, and --args is added only
            // when there are arguments to pass on. For example, /Apps/X.app with args [a] gives
            // open -n -W /Apps/X.app --args a.
            cmd = listOf("open", "-n", "-W", exePath) + if (arguments.isNotEmpty()) {
                listOf("--args")
            } else {
                emptyList()
            }
        } else {
            // Anything else is treated as a shell script, e.g. /opt/x/run.sh with [a] runs /bin/sh
            // /opt/x/run.sh a.
            if (!File(SHELL_PATH).exists()) {
                this.reportError("Shell executable not found.", FileNotFoundException(SHELL_PATH))
                return null
            }
            cmd = listOf(SHELL_PATH, exePath)
        }
        val fullCommand = cmd + arguments
        debugPrinter(ExecutingMessage(fullCommand))
        // The working directory is the folder that holds the executable.
        val parentFile = File(exePath).parentFile
        return try {
            Runtime.getRuntime().exec(fullCommand.toTypedArray(), null as Array<String?>?, parentFile)
        } catch (e: IOException) {
            this.reportError("Could not start $processName", e)
            null
        }
    }

    /**
     * Called on each launch and after each closed socket, so every connection starts with a new
     * serializer chosen by the current config.
     */
    private fun initSerializer() {
        this.serializer = if (this.config.isLegacyVersion) {
            LegacyIDESerializer()
        } else {
            ProfilerSession()
        }
    }

    /**
     * Throws until launchIde has run at least once, so reading or writing before the first launch
     * fails instead of returning null.
     */
    private fun getSerializer(): IdeSerializer {
        return serializer ?: throw IllegalStateException("IDE serializer is not initialized yet")
    }

    /**
     * Validates the executable, creates the serializer that also supplies the port arguments, and
     * starts the process; returns whether the process started.
     */
    private fun launchIde(port: Int): Boolean {
        debugPrinter(StartingZendeNoMessage)
        val executablePath = this.executablePath
        if (!this.checkExecutable() || executablePath == null) {
            debugPrinter(InvalidExecutableMessage)
            return false
        }

        this.initSerializer()
        val arguments = mutableListOf<String>().apply {
            addAll(this@IdeSession.getSerializer().getZendeNoArguments(port))
            // The debug flags are read from JVM system properties and are not added on macOS,
            // where the arguments go to open.
            if (!PathNormalizer.isMacOs) {
                if (java.lang.Boolean.getBoolean("zendeno.debug")) {
                    add("-J-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=1044")
                }
                if (java.lang.Boolean.getBoolean("zendeno.debugIde")) {
                    add("-J-Dzendeno.debugIde=true")
                }
            }
        }

        debugPrinter(UsingParametersMessage(arguments))
        val process = this.createProcess(executablePath, arguments, "ZendeNo")
        if (process != null) {
            // Both stdout and stderr are drained on their own threads.
            startOutputReader(null, process.inputStream)
            startOutputReader(null, process.errorStream)
        }
        return process != null
    }

    /**
     * Binds only to the loopback address on the port chosen earlier and blocks until the IDE
     * connects; returns null after reporting any bind or accept failure.
     */
    private fun acceptSocket(connectPort: Int): Socket? {
        val ss = try {
            ServerSocket().apply {
                bind(InetSocketAddress(InetAddress.getLoopbackAddress(), connectPort))
            }
        } catch (e: IOException) {
            this.reportError("Could not create server socket on port $connectPort", e)
            return null
        }

        return try {
            val socket = ss.accept()
            // Stored under the session lock so connectOrLaunch and sendRequest see the new socket.
            synchronized(this) {
                this@IdeSession.socket = socket
                this@IdeSession.socket!!
            }
        } catch (e: IOException) {
            this.reportError("Error accepting socket", e)
            null
        }
    }

    /**
     * Returns true only if the write succeeded; on failure the socket is dropped and, if allowed,
     * one more attempt is made.
     */
    private fun sendOverSocket(command: AbstractProfilingCommand, currentSocket: Socket, allowRetryWithPortSearch: Boolean): Boolean {
        return try {
            this.sendOrThrow(command)
            true
        } catch (e: Exception) {
            logError(e)
            // Closes only this socket, so a newer connection set up meanwhile stays open.
            this.closeSocket(currentSocket)
            // The retry finds no socket and so launches a new IDE; passing false keeps it from
            // retrying again.
            if (allowRetryWithPortSearch) {
                this.connectOrLaunch(command, false)
            } else {
                this.reportError("Could not connect to ZendeNo", e)
            }
            false
        }
    }

    // Closes the open socket, but only if it is the given one or no socket was given
    @Synchronized
    private fun closeSocket(currentSocket: Socket? = null) {
        val socketToClose = this.socket ?: return
        if (currentSocket != null && socketToClose != currentSocket) {
            return
        }
        runCatching {
            socketToClose.close()
        }
        // Clearing the socket makes the next sendCommand launch again, and the new serializer
        // drops any state from the old connection.
        this.socket = null
        this.initSerializer()
        // Callbacks for requests on the old connection are discarded and will not run.
        this.pendingCallbacks.clear()
    }

    /**
     * Runs on the connect thread until a ShutdownCommand arrives or any read, write or dispatch
     * throws; either way runConnectThread then closes the socket.
     */
    private fun readLoop() {
        try {
            while (true) {
                val command = this.getSerializer().readCommand()
                debugPrinter(ProcessingCommandMessage(command))
                when (command) {
                    is ShowIDECommand -> this.handleShowIDE(command)
                    is NavigationCommand -> {
                        // A missing handler, or one returning null, counts as found; false or an
                        // exception makes the IDE show an error.
                        val ok = if (command.isBytecode) this.handleBytecodeNavigation(command) else this.handleNavigation(command)
                        if (!ok) {
                            this.sendOrThrow(ShowErrorCommand("The IDE could not locate the selected class."))
                        }
                    }
                    is CleanupCommand -> this.runCleanup()
                    is ShutdownCommand -> {
                        // Returns instead of reading again, because shutdown has already closed
                        // the socket.
                        this.shutdown()
                        return
                    }
                    is ConnectedCommand -> this.handleConnected(command)
                    is CancelCommand -> this.handleCancel(command)
                    is SwitchToSnapshotCommand -> this.handleSwitchToSnapshot(command)
                    is DisconnectedCommand -> this.handleDisconnected(command)
                    is PidCommand -> {
                        this.pid = command.pid
                    }
                    is DataCommand<*> -> {
                        // A reply with no pending request, e.g. an unsolicited update, goes to
                        // dataHandler; removing the entry makes each callback fire at most once.
                        val handler = this.pendingCallbacks.remove(command.requestId) ?: this.dataHandler
                        handler?.let { executor.execute { it(command) } }
                    }
                    is SyncRecordingsCommand -> this.handleSyncRecordings(command)
                    is CreateHprofSessionCommand -> this.handleCreateHprofSession(command)
                    is ProfiledPackagesRequestCommand -> this.handleProfiledPackagesRequest(command)
                }
            }
        } catch (e: Exception) {
            // Reaching here ends the connection, including after a normal socket close.
            logError(e)
        }
    }

    /**
     * A failing handler is reported and the rest still run.
     */
    private fun runCleanup() {
        for (function in cleanupHandlers) {
            runCatching(function).onFailure { error ->
                this.reportError("Internal error", error)
            }
        }
        // Clearing afterwards means a handler added during the run is dropped unrun.
        this.cleanupHandlers.clear()
    }

    /**
     * The socket is closed before shutdownHandler runs, so the handler sees the session as
     * disconnected.
     */
    private fun shutdown() {
        this.closeSocket(null)
        shutdownHandler?.invoke()
    }

    /**
     * Absent handler counts as success; see runSafely for how the result is judged.
     */
    private fun handleNavigation(command: NavigationCommand): Boolean {
        return runSafely { navigationHandler?.invoke(command) ?: true }
    }

    private fun handleBytecodeNavigation(command: NavigationCommand): Boolean {
        return runSafely { bytecodeNavigationHandler?.invoke(command) ?: true }
    }

    /**
     * Unlike the other session events, showing the IDE does not run the cleanup handlers.
     */
    private fun handleShowIDE(command: ShowIDECommand) {
        runCatching {
            showIDEHandler?.invoke(command.sessionId)
        }.onFailure { this.reportError("Internal error", it) }
    }

    /**
     * This and the following session handlers run pending cleanup first, then the user handler,
     * and report any error so the read loop keeps going.
     */
    private fun handleCancel(command: CancelCommand) {
        runCatching {
            this.runCleanup()
            cancelHandler?.invoke(command.sessionId)
        }.onFailure { this.reportError("Internal error", it) }
    }

    private fun handleSwitchToSnapshot(command: SwitchToSnapshotCommand) {
        runCatching {
            this.runCleanup()
            switchToSnapshotHandler?.invoke(command.sessionId)
        }.onFailure { this.reportError("Internal error", it) }
    }

    private fun handleConnected(command: ConnectedCommand) {
        runCatching {
            this.runCleanup()
            connectedHandler?.invoke(command.sessionId)
        }.onFailure { this.reportError("Internal error", it) }
    }

    private fun handleDisconnected(command: DisconnectedCommand) {
        runCatching {
            this.runCleanup()
            disconnectedHandler?.invoke(command.sessionId)
        }.onFailure { this.reportError("Internal error", it) }
    }

    private fun handleSyncRecordings(command: SyncRecordingsCommand) {
        runCatching {
            this.runCleanup()
            syncRecordingsHandler?.invoke(command)
        }.onFailure { this.reportError("Internal error", it) }
    }

    private fun handleCreateHprofSession(command: CreateHprofSessionCommand) {
        runCatching {
            this.runCleanup()
            createHprofSessionHandler?.invoke(command)
        }.onFailure { this.reportError("Internal error", it) }
    }

    /**
     * Always sends exactly one response carrying the request id, so the IDE gets an answer even
     * without a calculator or on failure.
     */
    private fun handleProfiledPackagesRequest(command: ProfiledPackagesRequestCommand) {
        val profiledPackagesCalculator = this.profiledPackagesCalculator
        if (profiledPackagesCalculator == null) {
            // Without a calculator the reply is empty and the cleanup handlers are not run.
            this.sendProfiledPackages(emptyList(), command)
            return
        }

        runCatching {
            debugPrinter(PackageCleanupMessage)
            this.runCleanup()
            val packages = profiledPackagesCalculator(command)
            this.sendProfiledPackages(packages, command)
        }.onFailure {
            this.reportError("Internal error", it)
            this.sendProfiledPackages(emptyList(), command)
        }
    }

    /**
     * Copies into an ArrayList before building the response.
     */
    private fun sendProfiledPackages(packages: List<String>, command: ProfiledPackagesRequestCommand) {
        this.send(ProfiledPackagesResponseCommand(command.requestId, ArrayList<String>(packages)))
    }

    // Anything but a returned false counts as success
    private inline fun <T> runSafely(function: () -> T): Boolean {
        // A null or Unit result passes the != false test, so only a Boolean false or an exception
        // yields false.
        return runCatching { function() != false }.getOrElse {
            this.reportError("Internal error", it)
            false
        }
    }

    /**
     * Exceptions from the error handler are swallowed so reporting cannot break the read loop or
     * the connect thread.
     */
    private fun reportError(message: String, throwable: Throwable?) {
        try {
            errorHandler(message, throwable)
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val SHELL_PATH = "/bin/sh"
        /**
         * Used for the IDE's connect port; the primary range is only used by getFreePort.
         */
        private val secondaryPortRange: IntRange = 31000..32999
        private val primaryPortRange: IntRange = 33000..34999
        /**
         * Seeded with the current time, so separate JVMs started at different times try different
         * port orders.
         */
        private val random: Random = Random(System.currentTimeMillis())

        /**
         * Picks a port from the primary range, or -1 when none could be bound.
         */
        @JvmStatic
        fun getFreePort(): Int {
            return findPort(true)
        }

        /**
         * Output goes to the unshown errorHandler only when debugIde is set; otherwise the error
         * is dropped.
         */
        fun logError(ex: Throwable) {
            if (debugIde) {
                errorHandler(ex)
            }
        }

        // Tries random ports of the range until one can be bound
        private fun findPort(usePrimaryRange: Boolean): Int {
            // Up to 100 random tries; any port that fails to bind is skipped quietly.
            val portRange = if (usePrimaryRange) primaryPortRange else secondaryPortRange
            repeat(100) {
                // The offset is a float in [0,1) scaled by the range width, e.g. 0.5 in the
                // secondary range gives 31000 + (0.5 * 1999).toInt() = 31999.
                val port = portRange.first + (random.nextFloat() * (portRange.last - portRange.first)).toInt()
                try {
                    // On systems other than Windows and macOS the test binds the port on all
                    // addresses and closes it at once.
                    if (!PathNormalizer.isWindows && !PathNormalizer.isMacOs) {
                        ServerSocket(port).use {
                            return port
                        }
                    }

                    ServerSocket().use { serverSocket ->
                        serverSocket.bind(InetSocketAddress("127.0.0.1", port))
                        serverSocket.reuseAddress = true
                        return serverSocket.localPort
                    }
                } catch (_: IOException) {
                }
            }
            // -1 tells connectOrLaunch that no port was found, and it reports the error.
            return -1
        }

        /**
         * Reads until end of stream; an IOException ends reading quietly.
         */
        private fun readLines(inputStream: InputStream, errors: MutableList<String>?) {
            try {
                BufferedReader(InputStreamReader(inputStream)).forEachLine { line ->
                    errors?.add(line)
                }
            } catch (_: IOException) {
            }
        }

        /**
         * Body of the connect thread: accept, handshake, send the first command, then read until
         * the connection ends.
         */
        private fun runConnectThread(
            ide: IdeSession,
            connectPort: Int,
            command: AbstractProfilingCommand,
            allowRetryWithPortSearch: Boolean
        ) {
            try {
                // acceptSocket has already reported a failure, so the thread just ends.
                val socket = ide.acceptSocket(connectPort) ?: return
                try {
                    // Tells the IDE this process's Pid and which optional handlers are set, so it
                    // can enable navigation, data and package features.
                    val capabilities = Capabilities(
                        Pid,
                        ide.navigationHandler != null,
                        ide.bytecodeNavigationHandler != null,
                        ide.dataHandler != null,
                        ide.profiledPackagesCalculator != null
                    )
                    // The read loop only starts if both the handshake and the first send succeed.
                    if (ide.getSerializer().initFromIDE(socket, capabilities) && ide.sendOverSocket(command, socket, allowRetryWithPortSearch)) {
                        ide.readLoop()
                    }
                } catch (e: Exception) {
                    ide.reportError("Could not connect to ZendeNo", e)
                } finally {
                    // Closes this socket only if it is still the current one, so a replacement
                    // from a retry stays open.
                    ide.closeSocket(socket)
                }
            } catch (e: Throwable) {
                // Catches Throwable so nothing escapes the thread; it is only logged in debug
                // mode.
                logError(e)
            }
        }
    }
}
