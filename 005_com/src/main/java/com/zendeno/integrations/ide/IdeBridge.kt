/*
 * Launches the ZendeNo executable, accepts its single loopback connection and relays commands in
 * both directions. A send goes through connectOrSend, which works in one of two ways. With no
 * socket, it picks a random local port, starts the process with that port in its arguments, and
 * hands off to a new thread. That thread accepts the socket, runs the serializer handshake, writes
 * the first command and then loops in readCommands, dispatching each incoming command to the
 * optional handlers. With a socket open, the command is written directly. The socket and
 * serializer are shared state reset by disconnect, and connectionSlots is a one-slot permit taken
 * before each first write and freed by a connected reply, a cancel reply or a disconnect.
 */
package com.zendeno.integrations.ide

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
import com.zendeno.integrations.platform.Platform
import com.zendeno.integrations.protocol.LegacyIDESerializer
import com.zendeno.integrations.util.CommandLineQuoter
import com.zendeno.integrations.util.integrationVersion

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
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Random
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * This class handles communication with the IDE.
 */
class IdeBridge(
    private val errorHandler: (String, Throwable) -> Unit,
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
    private val profiledPackagesCalculator: ((ProfiledPackagesRequestCommand) -> List<String>)? = null
) {

    /** Path of the ZendeNo executable. */
    var executablePath: String? = null
        set(executable) {
            // The new path also rebuilds config, and initSerializer reads config.isLegacyVersion,
            // so the path has to be set before a launch picks its serializer.
            field = executable
            config = ReleaseInfo(executable)
        }

    var config = ReleaseInfo(null)
        private set
    /**
     * Holds response callbacks keyed by request id. Callers' threads add to it and the reader
     * thread removes from it, and disconnect clears it.
     */
    private val pendingResponses = Collections.synchronizedMap(HashMap<Int, (DataCommand<*>) -> Unit>())
    /**
     * Every action in this list runs once, in insertion order, the next time a cleanup-triggering
     * command arrives, and the list is then emptied.
     */
    private val cleanupActions = ArrayList<() -> Unit>()

    private var socket: Socket? = null

    /**
     * Written by launching callers and by disconnect, and read by the connection and reader
     * threads.
     */
    @Volatile
    private var serializer: Connection2? = null
    /**
     * Set by an incoming PidCommand and passed to window activation; it stays 0 until one arrives.
     */
    private var pid = 0
    /**
     * A fair queue with capacity one, used as a permit. Offering Unit takes the permit and poll
     * releases it.
     */
    private val connectionSlots = ArrayBlockingQueue<Unit>(1, true)
    /**
     * Runs DataCommand callbacks so that user code never executes on the reader thread.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * Establishes a socket connection to the IDE and send the given command, if no current connection exists.
     *
     * @param command the command to be sent
     * @return `true` if the command was sent or if the connection process has been started,
     * otherwise `false`
     */
    fun sendCommand(command: AbstractProfilingCommand): Boolean {
        return sendWhenReady(command)
    }

    /**
     * Establishes a socket connection to the IDE and send the given command, if no current connection exists.
     *
     * @param command    the command to be sent
     * @param isCanceled if `true` is returned, the pending connection process will be terminated
     * @return `true` if the command was sent or if the connection process has been started,
     * otherwise `false`
     */
    fun sendWhenReady(command: AbstractProfilingCommand, isCanceled: () -> Boolean = FalseSupplier): Boolean {
        // Passing true lets a failed first write on an existing socket trigger one relaunch
        // attempt instead of an error report.
        return connectOrSend(command, true, isCanceled)
    }

    fun addCleanupAction(cleanupAction: () -> Unit) {
        cleanupActions.add(cleanupAction)
    }

    fun sendRequest(command: DataRequestCommand, handler: (DataCommand<*>) -> Unit): Boolean {
        val latch = CountDownLatch(1)
        val responseCommand = AtomicReference<DataCommand<*>?>()
        // The wait below has no timeout. It depends on the callback that was handed the latch, and
        // that callback is invoked only when a DataCommand with this requestId arrives.
        if (trySendRequest(command, ResponseLatchCallback(responseCommand, latch))) {
            latch.await()
            // The handler runs on the caller's thread, and only if a non-null response was stored.
            responseCommand.get()?.let(handler)
            return true
        }
        return false
    }

    private fun trySendRequest(command: DataRequestCommand, callback: ((DataCommand<*>) -> Unit)? = null): Boolean {
        // Only the socket read is locked, and the write happens outside the lock. Without a socket
        // this returns false and launches nothing, unlike connectOrSend.
        val localSocket = synchronized(this) { this.socket }
        if (localSocket != null) {
            try {
                // The callback is registered before writing so that a fast reply finds it. If the
                // write throws, the entry is removed again.
                callback?.let { pendingResponses[command.requestId] = it }
                writeToIde(command)
                return true
            } catch (t: Throwable) {
                pendingResponses.remove(command.requestId)
            }
        }
        return false
    }

    fun send(command: Command) {
        try {
            // Failures are passed to logError, which records them only when debugging is enabled,
            // so callers get no signal of a failed send.
            writeToIde(command)
        } catch (t: Throwable) {
            logError(t)
        }
    }

    private fun writeToIde(command: Command) {
        logSink(SendCommandLog(command))
        // Commands whose class carries NeedsWindowActivation bring ZendeNo's window forward before
        // they are written.
        if (command.javaClass.isAnnotationPresent(NeedsWindowActivation::class.java)) {
            ensureWindowActivated()
        }
        // activeSerializer throws IllegalStateException if no launch has yet created a serializer.
        activeSerializer.writeCommand(command)
    }

    private fun startStreamReader(logLines: MutableList<String>?, stream: InputStream): Thread {
        // Each call starts a thread that reads the stream line by line until it ends, so the child
        // process's output pipes are consumed.
        return Thread { readLines(stream, logLines) }.apply { start() }
    }

    @Synchronized
    private fun connectOrSend(command: AbstractProfilingCommand, showErrorOnFailure: Boolean,
                              isCanceled: () -> Boolean): Boolean {
        // With no socket, ZendeNo is launched and connected on a new thread, and true only means
        // that this process has started. With a socket present, the command is sent in place while
        // the lock is held.
        val localSocket = socket
        if (localSocket == null) {
            logSink(FreePortSearchLog)
            val port = findPort(false)
            logSink(PortConnectLog(port))
            // findPort returns -1 only after 100 probes all failed.
            if (port == -1) {
                reportError("Could not find an unused local port", Exception())
                return false
            }
            // If the launch fails, control falls through to the final return false.
            if (launchIde(port)) {
                launchConnectionThread(command, showErrorOnFailure, isCanceled, port)
                return true
            }
        } else {
            logSink(SocketOpenLog)
            ensureWindowActivated()
            // initConnection may wait here for the permit, in 500 ms steps, until a
            // ConnectedCommand or CancelCommand frees it or isCanceled returns true.
            return initConnection(command, localSocket, showErrorOnFailure, isCanceled)
        }
        return false
    }

    private fun ensureWindowActivated() {
        CommandLineQuoter.activateWindow(pid, debugCheck)
    }

    private fun launchConnectionThread(command: AbstractProfilingCommand, showErrorOnFailure: Boolean, isCanceled: () -> Boolean, port: Int) {
        Thread { runConnection(port, command, showErrorOnFailure, isCanceled) }.start()
    }

    private fun checkExecutable(): Boolean {
        // A null path and a path that does not exist are both reported and block the launch.
        executablePath?.let { executablePath ->
            if (!File(executablePath).exists()) {
                reportError("ZendeNo executable not found.", FileNotFoundException(executablePath))
                return false
            }
            return true
        }
        reportError("ZendeNo executable is null", NullPointerException())
        return false
    }

    private fun startProcess(executablePath: String, params: List<String>, label: String): Process? {
        // Builds one of three command forms. A path ending in ".exe" runs directly. On macOS, a
        // directory such as "Z.app" runs as open -n -W Z.app, with --args added only when params
        // are non-empty. Anything else runs as /bin/sh followed by the path.
        val paths: List<String> = when {
            executablePath.endsWith(".exe") -> listOf(executablePath)
            Platform.isMacOS() && File(executablePath).isDirectory -> listOf("open", "-n", "-W", executablePath).let {
                if (params.isNotEmpty()) {
                    it + "--args"
                } else {
                    it
                }
            }
            else -> when {
                !File(shellPath).exists() -> {
                    reportError("Shell executable not found.", FileNotFoundException(shellPath))
                    return null
                }
                else -> listOf(shellPath, executablePath)
            }
        }
        val args = paths + params
        logSink(ExecutingLog(args))
        // The process starts in the executable's parent directory. A null parent makes exec use
        // the current directory.
        val workingDir = File(executablePath).parentFile
        try {
            return Runtime.getRuntime().exec(args.toTypedArray(), null, workingDir)
        } catch (e: IOException) {
            reportError("Could not start $label", e)
        }
        return null
    }

    private fun initSerializer() {
        // Called on every launch and on every disconnect, so a fresh serializer of the configured
        // kind replaces the old one.
        serializer = if (config.isLegacyVersion) LegacyIDESerializer() else IdeConnection()
    }

    private val activeSerializer: Connection2
        get() = this.serializer ?: throw IllegalStateException("IDE serializer is not initialized yet")

    private fun launchIde(port: Int): Boolean {
        logSink(StartLog)
        // The local copy lets the null check smart-cast, since the mutable property could change
        // between reads.
        val ExecutablePath = executablePath
        if (checkExecutable() && ExecutablePath != null) {
            // The serializer must exist before getZendeNoArguments, because activeSerializer
            // throws while it is null.
            initSerializer()
            val params = ArrayList<String>()
            params.addAll(activeSerializer.getZendeNoArguments(port))
            // Two system properties add JVM debug options, but only on platforms other than macOS.
            if (!Platform.isMacOS()) {
                if (java.lang.Boolean.getBoolean("zendeno.debug")) {
                    params.add("-J-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=1044")
                }
                if (java.lang.Boolean.getBoolean("zendeno.debugIde")) {
                    params.add("-J-Djprofiler.debugIde=true")
                }
            }
            logSink(ParametersLog(params))
            // A null process means startProcess has already reported the error.
            val process = startProcess(ExecutablePath, params, "ZendeNo") ?: return false
            startStreamReader(null, process.inputStream)
            startStreamReader(null, process.errorStream)
            return true
        }
        logSink(InvalidExecutableLog)
        return false
    }

    private fun acceptConnection(port: Int): Socket? {
        val server = try {
            // Listens on loopback only, on the port ZendeNo was told about, and accepts just one
            // connection.
            ServerSocket().apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }
        } catch (e: IOException) {
            reportError("Could not create server socket on port $port", e)
            return null
        }
        try {
            // accept blocks with no timeout until ZendeNo connects. The socket is published under
            // the lock so that connectOrSend sees it.
            val socket = server.accept()
            synchronized(this) { this.socket = socket }
            return socket
        } catch (e: IOException) {
            reportError("Error accepting socket", e)
        }
        return null
    }

    private fun initConnection(command: AbstractProfilingCommand, activeSocket: Socket, showErrorMessage: Boolean,
                               isCanceled: () -> Boolean): Boolean {
        while (true) {
            // offer waits up to 500 ms for the permit. On a timeout, isCanceled is checked: false
            // retries and true gives up with false.
            if (!connectionSlots.offer(Unit, 500L, TimeUnit.MILLISECONDS))
                if (!isCanceled()) continue
                else return false
            break
        }
        try {
            // The permit stays taken after a successful write. It is freed when the matching
            // ConnectedCommand or CancelCommand arrives, or on disconnect.
            writeToIde(command)
            return true
        } catch (e: Exception) {
            logError(e)
            disconnect(activeSocket)
            if (showErrorMessage) {
                // Runs on the connection thread and re-enters the synchronized connectOrSend.
                // Because disconnect cleared the socket, this starts a fresh launch of ZendeNo.
                connectOrSend(command, false, isCanceled)
            } else {
                reportError("Could not connect to ZendeNo", e)
            }
        }
        return false
    }

    @Synchronized
    private fun disconnect(connectionSocket: Socket? = null) {
        // The permit is released on every call, even when the socket passed in no longer matches.
        connectionSlots.poll()
        val activeSocket = this.socket
        if (activeSocket != null) {
            // When a socket is given, only that socket is closed. This keeps a stale connection
            // thread's finally block from closing a newer connection. A null argument closes
            // whatever is open.
            if (connectionSocket == null || activeSocket == connectionSocket) {
                try {
                    activeSocket.close()
                } catch (ignore: Throwable) {
                }
                this.socket = null
                // The serializer is replaced and pending callbacks are dropped together with the
                // socket, so the next launch starts from empty state.
                initSerializer()
                pendingResponses.clear()
            }
        }
    }

    /**
     * Loops until a ShutdownCommand arrives or any exception occurs, including a read on a closed
     * stream. runConnection's finally block then disconnects.
     */
    private fun readCommands() {
        while (true) {
            try {
                val command = activeSerializer.readCommand()
                logSink(ProcessingCommandLog(command))
                when (command) {
                    is ShowIDECommand -> handleShowIDE(command)
                    is NavigationCommand -> {
                        // A handler that returns false or throws makes an error go back to
                        // ZendeNo. A missing handler counts as handled, so no error is sent.
                        val handled = if (command.isBytecode) handleBytecodeNavigation(command) else handleNavigation(command)
                        if (!handled) {
                            writeToIde(ShowErrorCommand("The IDE could not locate the selected class."))
                        }
                    }
                    is CleanupCommand -> runCleanupActions()
                    is ShutdownCommand -> {
                        shutdown()
                        return
                    }
                    is ConnectedCommand -> handleConnected(command)
                    is CancelCommand -> handleCancel(command)
                    is SwitchToSnapshotCommand -> handleSwitchToSnapshot(command)
                    is DisconnectedCommand -> handleDisconnected(command)
                    is PidCommand -> pid = command.pid
                    is DataCommand<*> -> {
                        // A reply whose requestId has a registered callback goes to that callback,
                        // which is removed so it runs once. Otherwise the general dataHandler
                        // receives it.
                        val callback = pendingResponses.remove(command.requestId) ?: dataHandler
                        callback?.let { runCallback -> executor.execute { runCallback(command) } }
                    }
                    is SyncRecordingsCommand -> handleSyncRecordings(command)
                    is CreateHprofSessionCommand -> handleCreateHprofSession(command)
                    is ProfiledPackagesRequestCommand -> handleProfiledPackagesRequest(command)
                }
            } catch (e: Exception) {
                logError(e)
                return
            }
        }
    }

    private fun runCleanupActions() {
        // Each action is isolated. A throwing action is reported and the loop continues with the
        // next one.
        for (cleanupAction in cleanupActions) {
            try {
                cleanupAction()
            } catch (t: Throwable) {
                reportError("Internal error", t)
            }
        }
        cleanupActions.clear()
    }

    private fun shutdown() {
        // The socket is closed before the handler runs, so the handler sees the bridge already
        // disconnected.
        disconnect()
        shutdownHandler?.invoke()
    }

    private fun handleNavigation(command: NavigationCommand) = try {
        navigationHandler?.invoke(command) ?: true
    } catch (t: Throwable) {
        reportError("Internal error", t)
        false
    }

    private fun handleBytecodeNavigation(command: NavigationCommand) = try {
        bytecodeNavigationHandler?.invoke(command) ?: true
    } catch (t: Throwable) {
        reportError("Internal error", t)
        false
    }

    private fun handleShowIDE(command: ShowIDECommand) {
        try {
            showIDEHandler?.invoke(command.sessionId)
        } catch (t: Throwable) {
            reportError("Internal error", t)
        }
    }

    private fun handleCancel(command: CancelCommand) {
        try {
            // Freeing the permit lets an initConnection waiting on another thread send its
            // command.
            connectionSlots.poll()
            runCleanupActions()
            cancelHandler?.invoke(command.sessionId)
        } catch (t: Throwable) {
            reportError("Internal error", t)
        }
    }

    private fun handleSwitchToSnapshot(command: SwitchToSnapshotCommand) {
        try {
            runCleanupActions()
            switchToSnapshotHandler?.invoke(command.sessionId)
        } catch (t: Throwable) {
            reportError("Internal error", t)
        }
    }

    private fun handleConnected(command: ConnectedCommand) {
        try {
            // A connected session releases the permit taken by the command that opened it, so the
            // next first-write can proceed.
            connectionSlots.poll()
            runCleanupActions()
            connectedHandler?.invoke(command.sessionId)
        } catch (t: Throwable) {
            reportError("Internal error", t)
        }
    }

    private fun handleDisconnected(command: DisconnectedCommand) {
        try {
            runCleanupActions()
            disconnectedHandler?.invoke(command.sessionId)
        } catch (t: Throwable) {
            reportError("Internal error", t)
        }
    }

    private fun handleSyncRecordings(command: SyncRecordingsCommand) {
        try {
            runCleanupActions()
            syncRecordingsHandler?.invoke(command)
        } catch (t: Throwable) {
            reportError("Internal error", t)
        }
    }

    private fun handleCreateHprofSession(command: CreateHprofSessionCommand) {
        try {
            runCleanupActions()
            createHprofSessionHandler?.invoke(command)
        } catch (t: Throwable) {
            reportError("Internal error", t)
        }
    }

    private fun handleProfiledPackagesRequest(command: ProfiledPackagesRequestCommand) {
        // A reply is always sent with the request's id. It carries an empty list when no
        // calculator exists or the calculator throws.
        if (profiledPackagesCalculator != null) {
            try {
                logSink(ProfiledPackagesRequestLog)
                runCleanupActions()
                sendProfiledPackages(profiledPackagesCalculator.invoke(command), command)
                return
            } catch (t: Throwable) {
                reportError("Internal error", t)
            }
        }
        sendProfiledPackages(emptyList(), command)
    }

    private fun sendProfiledPackages(packageNames: List<String>, command: ProfiledPackagesRequestCommand) {
        // The names are copied into an ArrayList before being placed in the response.
        send(ProfiledPackagesResponseCommand(command.requestId, ArrayList(packageNames)))
    }

    private inline fun <T> invokeSafely(function: () -> T): Boolean =
            try {
                function() != false
            } catch (t: Throwable) {
                reportError("Internal error", t)
                false
            }

    private fun reportError(message: String, e: Throwable) {
        try {
            // Exceptions thrown by the error handler itself are swallowed so that reporting never
            // breaks the calling thread.
            errorHandler(message, e)
        } catch (all: Exception) {
        }
    }

    /**
     * Runs on the thread started by launchConnectionThread and owns this socket for its lifetime.
     * The finally block disconnects only this socket.
     */
    private fun runConnection(port: Int, command: AbstractProfilingCommand, showErrorMessage: Boolean, isCanceled: () -> Boolean) {
        try {
            val socket = acceptConnection(port)
            if (socket != null) {
                try {
                    // The capabilities tell ZendeNo which optional handlers exist, together with
                    // the integration version.
                    val capabilities =
                            Capabilities(integrationVersion(), navigationHandler != null, bytecodeNavigationHandler != null,
                                    dataHandler != null, profiledPackagesCalculator != null)
                    // If the handshake fails, the first command is never written and the
                    // connection is closed.
                    val successful = activeSerializer.initFromIDE(socket, capabilities)
                    if (successful && initConnection(command, socket, showErrorMessage, isCanceled)) {
                        readCommands()
                    }
                } catch (e: Exception) {
                    reportError("Could not connect to ZendeNo", e)
                } finally {
                    disconnect(socket)
                }
            }
        } catch (t: Throwable) {
            logError(t)
        }
    }

    companion object {
        /**
         * Local ports are used when launching ZendeNo. The remote range is reached only through
         * freePort.
         */
        private val localPortRange = 31000..32999
        private val remotePortRange = 33000..34999
        private const val shellPath = "/bin/sh"
        private val random = Random(System.currentTimeMillis())

        @JvmStatic
        val freePort: Int
            get() = findPort(true)

        private fun findPort(remote: Boolean): Int {
            val range = if (remote) {
                remotePortRange
            } else {
                localPortRange
            }
            for (i in 0..99) {
                // Take the range 31000..32999 with nextFloat 0.5: the step is 0.5 × 1999 = 999.5,
                // which truncates to 999, giving port 32000. Because nextFloat is below 1, the
                // result is at most 32998, so the last value in the range is never picked.
                val port = (random.nextFloat() * (range.last - range.first)).toInt() + range.first
                try {
                    if (Platform.needsLoopbackPortCheck() || Platform.isMacOS()) {
                        ServerSocket().use {
                            it.bind(InetSocketAddress("127.0.0.1", port))
                            it.reuseAddress = true
                            return it.localPort
                        }
                    } else {
                        ServerSocket(port).use {
                            return port
                        }
                    }
                } catch (all: IOException) {
                }
            }
            // All 100 random attempts threw an IOException.
            return -1
        }

        fun logError(t: Throwable) {
            // Errors are written out only when debugEnabled is set, and are silently dropped
            // otherwise.
            if (debugEnabled) {
                errorLogger(t)
            }
        }

        private fun readLines(ins: InputStream, outputLines: MutableList<String>?) {
            try {
                // An IOException, for example when the process exits and the pipe closes, ends
                // reading quietly.
                BufferedReader(InputStreamReader(ins)).forEachLine(ListAppender(outputLines))
            } catch (ignore: IOException) {
            }
        }
    }
}
