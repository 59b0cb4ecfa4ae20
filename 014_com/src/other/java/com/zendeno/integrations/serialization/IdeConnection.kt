/*
 * Launches a local profiler process, accepts its connection on a loopback socket and exchanges
 * commands with it. setPath fixes the executable and its release info, and the release info
 * decides which serializer createSerializer builds. startProfiling either launches the process and
 * waits on a background thread for it to connect, or sends over the socket that is already open.
 * That background thread does the handshake, sends the first command, then reads commands in a
 * loop and passes each to the matching constructor callback. Data requests register one handler
 * per request id in responseHandlers, and the replies run on an executor. The socket is guarded by
 * this object's monitor, and closing it resets the serializer and drops all pending handlers.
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
import com.zendeno.integrations.commands.ShowErrorCommand
import com.zendeno.integrations.commands.ShowIDECommand
import com.zendeno.integrations.commands.ShutdownCommand
import com.zendeno.integrations.commands.SwitchToSnapshotCommand
import com.zendeno.integrations.commands.SyncRecordingsCommand
import com.zendeno.integrations.dialogs.IntegrationSettings
import com.zendeno.integrations.listeners.ActionCallback
import com.zendeno.integrations.listeners.BytecodeNavigationListener
import com.zendeno.integrations.listeners.CancelListener
import com.zendeno.integrations.listeners.ErrorListener
import com.zendeno.integrations.listeners.MessageListener
import com.zendeno.integrations.listeners.NavigationListener
import com.zendeno.integrations.protocol.LegacyIDESerializer
import com.zendeno.integrations.util.NativeWindows
import com.zendeno.integrations.util.ProcessIdUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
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

/**
 * Only errorHandler is required. A null callback turns its command into a no-op, although connect,
 * cancel and similar commands still run the cleanup handlers. Whether navigationListener,
 * bytecodeNavigationListener and defaultDataHandler are null is also sent to the process as
 * Capabilities.
 */
class IdeConnection @JvmOverloads constructor(
    val errorHandler: ErrorListener,
    val navigationListener: NavigationListener? = null,
    val bytecodeNavigationListener: BytecodeNavigationListener? = null,
    val cancelListener: CancelListener? = null,
    val messageListener: MessageListener? = null,
    val onConnected: ((String) -> Unit)? = null,
    val onDisconnected: ((String) -> Unit)? = null,
    val onShutdown: (() -> Unit)? = null,
    val defaultDataHandler: ((DataCommand<*>) -> Unit)? = null,
    val onSyncRecordings: ((SyncRecordingsCommand) -> Unit)? = null,
    val onSwitchToSnapshot: ((String) -> Unit)? = null,
    val onCreateHprofSession: ((CreateHprofSessionCommand) -> Unit)? = null
) {
    /**
     * Set only through setPath, which refreshes releaseInfo at the same time.
     */
    var executablePath: String? = null
        private set
    /**
     * runCleanupHandlers runs these and then clears them, so each handler fires for at most one
     * command.
     */
    private val cleanupHandlers = mutableListOf<ActionCallback>()
    /**
     * Written under this object's lock in acceptSocket and closeSocket. Null means there is no
     * live connection, so the next startProfiling launches a new process.
     */
    private var socket: Socket? = null
    /**
     * Volatile because launchZendeNo and closeSocket replace it, while the reader thread and
     * senders on other threads read it.
     */
    @Volatile
    private var connectionIDE: IdeSerializer? = null
    // Handlers for pending data requests, keyed by request id
    var responseHandlers: MutableMap<Int, ((DataCommand<*>) -> Unit)> = Collections.synchronizedMap(HashMap())
    /**
     * Stays 0 until a PidCommand arrives. bringToForeground passes it on to NativeWindows.
     */
    private var pid: Int = 0
    /**
     * Runs data handlers off the reader thread, so readCommands keeps reading while a handler
     * works.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Starts from a null path. setPath replaces it, and createSerializer reads it.
     */
    var releaseInfo = ReleaseInfo(null)
        private set

    fun setPath(executablePath: String?) {
        // On macOS a directory may resolve to a script. For example, a bundle directory that holds
        // Contents/Resources/app/bin/macos/zendeno.sh becomes that script's absolute path. Any
        // other path, and every path on other platforms, is kept unchanged.
        this.executablePath = if (executablePath == null) null else
            if (IntegrationSettings.isMacOs())
                // an app bundle or an installation directory may be given instead of the start script
                File(executablePath).let { file ->
                    val bundleScript = File(file, "Contents/Resources/app/bin/macos/zendeno.sh")
                    // Looked up beside the given directory, not inside it, so a directory whose
                    // sibling "macos" holds the script also resolves.
                    val installScript = File(file.parentFile, "macos/zendeno.sh")
                    if (file.isDirectory && bundleScript.isFile)
                        bundleScript.absolutePath
                    else if (file.isDirectory && installScript.isFile)
                        installScript.absolutePath
                    else
                        executablePath
                }
            else
                executablePath
        // Computed after the mapping, so it describes the resolved script and not the directory
        // the caller passed in.
        releaseInfo = ReleaseInfo(this.executablePath)
    }

    /**
     * Adds a handler that is run once when ZendeNo sends a cleanup or session related command.
     */
    fun addCleanupHandler(cleanupHandler: ActionCallback) {
        cleanupHandlers.add(cleanupHandler)
    }
    
    /**
     * The public entry allows one relaunch if writing to an existing socket fails.
     */
    fun startProfiling(command: AbstractProfilingCommand) =
        startProfiling(command, true)

    /*
     * Note on Thread semantics:
     *     requestData blocks until ZendeNo has answered the request.
     *
     */
    fun requestData(command: DataRequestCommand, receiver: (DataCommand<*>) -> Unit): Boolean {
        // The response holder and the latch are both handed to B2Closure2, which is registered as
        // this request's handler.
        val response = AtomicReference<DataCommand<*>?>(null)
        val latch = CountDownLatch(1)
        return if (sendRequest(command, B2Closure2(response, latch))) {
            // Waits with no timeout, so the calling thread stays blocked until the latch is
            // counted down.
            latch.await()
            // The receiver runs on the caller's thread, and only if a response was stored in the
            // holder.
            response.get()?.let(receiver)
            true
        } else
            false
    }

    /**
     * Returns false without registering anything when there is no socket. Otherwise returns
     * whether the write succeeded. A reply arrives later on the reader thread.
     */
    fun sendRequest(command: DataRequestCommand, function: ((DataCommand<*>) -> Unit)? = null): Boolean {
        var serializerSocket: Socket? = null
        // Takes a snapshot of the socket under the same lock that acceptSocket and closeSocket
        // use.
        synchronized(this) {
            serializerSocket = socket
        }
        return serializerSocket?.let {
            return try {
                function?.let {
                    // Registered before the write, so a reply the reader thread reads at once can
                    // already find its handler.
                    responseHandlers[command.requestId] = it
                }
                writeCommand(command)
                true
            } catch (e: Throwable) {
                // A failed write removes the handler so it never fires for this request id.
                responseHandlers.remove(command.requestId)
                false
            }
        } ?: false
    }

    /**
     * Fire-and-forget: a failure is passed only to logError and is not reported to errorHandler.
     */
    fun send(command: Command) {
        try {
            writeCommand(command)
        } catch (e: Throwable) {
            logError(e)
        }
    }

    private fun writeCommand(command: Command) {
        // Commands annotated with NeedsWindowActivation raise the ZendeNo window, using the pid
        // reported by PidCommand, before they are sent.
        if (command.javaClass.isAnnotationPresent(NeedsWindowActivation::class.java)) {
            bringToForeground()
        }
        requireSerializer().writeCommand(command)
    }

    /**
     * On macOS the agent path is built from the install layout. Other platforms ask the helper
     * process instead.
     */
    fun localVmArguments(javaHome: String): String? {
        return if (IntegrationSettings.isMacOs()) {
            macVmArguments()
        } else {
            // The helper receives "local", the Java home, and two fixed "false" flags.
            queryVmArguments(listOf("local", javaHome, "false", "false"))
        }
    }

    /**
     * Booleans become the strings "true" or "false", and two fixed "false" flags follow the
     * compression flag.
     */
    fun remoteVmArguments(
        os: String,
        vendor: String,
        version: String,
        is64Bit: Boolean,
        useCompression: Boolean
    ): String? =
        queryVmArguments(
            listOf(
                "remote",
                os,
                vendor,
                version,
                if (is64Bit) "true" else "false",
                if (useCompression) "true" else "false",
                "false",
                "false"
            )
        )

    /**
     * Example: for the script /opt/z/bin/macos/zendeno.sh the parent is already "macos". For
     * /opt/z/bin/zendeno.sh it becomes /opt/z/bin/macos. The ${PARAM} text is emitted literally
     * because the dollar sign is escaped.
     */
    private fun macVmArguments(): String? {
        val exePath = executablePath
        if (!checkExecutable() || exePath == null)
            return null
        val file = File(exePath).parentFile?.let {
            if (it.name != "macos") File(it, "macos") else it
        } ?: return null
        val agentArgument = "-agentpath:${file.absolutePath}/libjprofilerti.jnilib=\${PARAM}"
        // The whole argument is wrapped in double quotes if the path contains any space.
        return if (agentArgument.contains(' '))
            "\"$agentArgument\""
        else
            agentArgument
    }

    /**
     * Runs the helper, collects its stdout and stderr, and reports an error and returns null on a
     * nonzero exit or if no line carries the prefix.
     */
    private fun queryVmArguments(args: List<String>): String? {
        val helper = helperPath(executablePath)
        return if (checkExecutable() && helper != null) {
            val vmArgsProcess = startProcess(helper, args, "ZendeNo VM parameters helper") ?: return null
            val stdOutLines = mutableListOf<String>()
            val stdErrLines = mutableListOf<String>()
            // Each stream is read on its own thread, so the helper cannot stall on a full pipe
            // while waitFor is waiting.
            val stdErrReader = vmArgsProcess.errorStream.readLinesAsync(stdErrLines)
            val stdOutReader = vmArgsProcess.inputStream.readLinesAsync(stdOutLines)
            try {
                vmArgsProcess.waitFor()
                stdOutReader.join()
                stdErrReader.join()
            } catch (e: InterruptedException) {
            }
            // The error message lists all stdout lines, then all stderr lines, after the fixed
            // heading.
            if (vmArgsProcess.exitValue() != 0) {
                val msg = StringBuffer("An error occurred when trying to obtain information about the selected JVM:\n")
                    .apply {
                        appendLines(stdOutLines, this)
                        appendLines(stdErrLines, this)
                    }.toString()
                reportError(msg, null)
                null
            } else {
                // Only the first matching line counts. For example, "VMARGS: -Xmx1g" yields
                // "-Xmx1g".
                val vmArgsLine =
                    stdOutLines.firstOrNull { it.startsWith(VMARGS_PREFIX) }
                vmArgsLine?.substring(VMARGS_PREFIX.length) ?: run {
                    reportError(
                        "Error when reading output of ZendeNo VM parameters helper",
                        Exception()
                    )
                    null
                }
            }
        } else
            null
    }

    /**
     * Example: C:\z\bin\zendeno.exe gives the helper name "arguments.exe". It tries
     * C:\z\bin\helper\arguments.exe first, then C:\z\bin\arguments.exe.
     */
    private fun helperPath(executablePath: String?): String? {
        return if (executablePath==null)
            null
        else {
            // Trailing whitespace and case are ignored, so "ZENDENO.EXE " still gets the ".exe"
            // suffix.
            val helperName = "$ARGUMENTS_NAME${if (executablePath.trim { it <= ' ' }.lowercase().endsWith(".exe")) ".exe" else ""}"
            val directory = executablePath.let {
                val reference = File(it).parentFile
                // On macOS the script sits in a "macos" subdirectory, so the search starts one
                // level higher.
                if (IntegrationSettings.isMacOs()) reference?.parentFile else reference
            }
            File(File(directory, HELPER_DIR), helperName).let {
                // Falls back to the directory itself without checking that the file exists, and
                // returns that path anyway.
                if (it.isFile) it else File(directory, helperName)
            }.path
        }
    }

    /**
     * A newline separates the block from the preceding text, and nothing is appended for an empty
     * list.
     */
    private fun appendLines(lines: List<String>, sb: StringBuffer) {
        if (lines.isNotEmpty()) {
            sb.append('\n')
            lines.forEach {
                sb.append(it)
                sb.append('\n')
            }
        }
    }

    /**
     * The thread starts at once and is returned so callers can join it. launchZendeNo passes a
     * null list.
     */
    private fun InputStream.readLinesAsync(outputLines: MutableList<String>?): Thread {
        return Thread(B2Closure(this, outputLines)).apply {
            start()
        }
    }

    /**
     * Synchronized so that two concurrent calls cannot both see a null socket and launch two
     * ZendeNo processes.
     */
    @Synchronized
    private fun startProfiling(command: AbstractProfilingCommand, retryLaunch: Boolean): Boolean {
        // Read while holding the monitor, so this check and the launch cannot interleave with
        // another call or with closeSocket.
        val lastSocket = socket
        if (lastSocket == null) {
            // Uses the first port range. A result of -1 means 100 random tries all failed.
            val port = findPort(false)
            if (port == -1) {
                reportError("Could not find an unused local port", Exception())
                return false
            }
            if (!launchZendeNo(port))
                return false
            // The accept runs on its own thread, so this method returns true as soon as the
            // process is launched, before ZendeNo has connected.
            acceptConnection(command, retryLaunch, port)
        }
        else {
            // An existing connection is reused: the window is raised and the command sent. A
            // failed write may relaunch through sendOverExistingSocket.
            bringToForeground()
            sendOverExistingSocket(command, lastSocket, retryLaunch)
        }
        return true
    }

    private fun bringToForeground() {
        // With pid still 0, the request goes out with 0 because no PidCommand has arrived yet.
        NativeWindows.requestForeground(pid, FeatureFlagHolder.predicate)
    }

    /**
     * The thread owns one connection for its whole life: accept, handshake, first command, read
     * loop, then close.
     */
    private fun acceptConnection(command: AbstractProfilingCommand, retryLaunch: Boolean, port: Int) {
        Thread {
            try {
                acceptSocket(port)?.let {
                    try {
                        // Reports this process's pid and which optional listeners and data handler
                        // were supplied.
                        val capabilities = Capabilities(
                            ProcessIdUtil.currentPid(),
                            navigationListener != null, bytecodeNavigationListener != null, defaultDataHandler != null
                        )
                        // If the handshake returns false, nothing is sent and the finally block
                        // closes the socket.
                        if (requireSerializer().initFromIDE(it, capabilities)) {
                            if (sendOverExistingSocket(command, it, retryLaunch))
                                // readCommands returns only after an exception, so reaching the
                                // finally block means the connection ended.
                                readCommands()
                        }
                    } catch (ex: Exception) {
                        reportError("Could not connect to ZendeNo", ex)
                    } finally {
                        // Passing the socket means a newer connection stored in the field
                        // meanwhile is left open.
                        closeSocket(it)
                    }
                }
            } catch (e: Throwable) {
                logError(e)
            }
        }.start()
    }

    /**
     * Reports separate errors for a null path and a missing file, and returns false in both cases.
     */
    private fun checkExecutable(): Boolean {
        return executablePath?.let {
            if (File(it).exists())
                true
            else {
                reportError("ZendeNo executable not found.", FileNotFoundException(it))
                false
            }
        } ?: run {
            reportError("ZendeNo executable is null", NullPointerException())
            false
        }
    }

    private fun startProcess(exePath: String, args: List<String>, name: String): Process? {
        // Example: "/opt/z/zendeno.sh" with args a, b becomes ["/bin/sh", "/opt/z/zendeno.sh", a,
        // b]. An ".exe" path runs directly.
        val cmd = (if (exePath.endsWith(".exe"))
            listOf(exePath)
        else {
            if (File(SHELL_PATH).exists()) {
                listOf(SHELL_PATH, exePath)
            } else {
                reportError("Shell executable not found.", FileNotFoundException(SHELL_PATH))
                return null
            }
        }) + args
        // The process runs with the executable's own directory as its working directory.
        val helperDir = File(exePath).parentFile
        try {
            return Runtime.getRuntime().exec(cmd.toTypedArray(), null, helperDir)
        } catch (ex: IOException) {
            reportError("Could not start $name", ex)
            return null
        }
    }

    /**
     * A new serializer is built on every launch and on every close, with the protocol chosen from
     * releaseInfo.
     */
    private fun createSerializer() {
        connectionIDE = if (releaseInfo.needsLegacyProtocol())
            LegacyIDESerializer()
        else
            KryoConnection()
    }

    private fun requireSerializer(): IdeSerializer =
        connectionIDE ?: throw IllegalStateException("IDE serializer is not initialized yet")

    /**
     * True means only that the process started. The connection is awaited separately by
     * acceptConnection.
     */
    private fun launchZendeNo(port: Int): Boolean {
        val exePath = executablePath
        if (!checkExecutable() || exePath == null) {
            return false
        }
        createSerializer()
        // The system property zendeno.debug adds a JDWP agent to ZendeNo on non-macOS
        // platforms.
        val args = requireSerializer().getZendeNoArguments(port) + if (!IntegrationSettings.isMacOs() && java.lang.Boolean.getBoolean("zendeno.debug")) {
            listOf("-J-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=1044")
        } else {
            emptyList()
        }
        val zendenoProcess =
            startProcess(exePath, args, "ZendeNo")
        zendenoProcess?.let {
            // ZendeNo's output is drained and discarded so the child process cannot block on
            // full pipes.
            it.inputStream.readLinesAsync(null)
            it.errorStream.readLinesAsync(null)
        }
        return zendenoProcess != null
    }

    private fun acceptSocket(port: Int): Socket? {
        val serverSocket = try {
            ServerSocket().apply {
                bind(InetSocketAddress("127.0.0.1", port))
            }
        } catch (ex: IOException) {
            reportError("Could not create server socket on port $port", ex)
            return null
        }
        return try {
            serverSocket.accept().also {
                // Uses the same monitor as the @Synchronized methods, so startProfiling and
                // closeSocket see a consistent socket.
                synchronized(this) {
                    socket = it
                }
            }
        } catch (ex: IOException) {
            reportError("Error accepting socket", ex)
            null
        }
    }

    /**
     * Returns true if the command was written. On failure it closes this socket and either
     * relaunches once or reports the error.
     */
    private fun sendOverExistingSocket(
        command: AbstractProfilingCommand,
        socket: Socket,
        retryLaunch: Boolean
    ): Boolean {
        return try {
            writeCommand(command)
            true
        } catch (ex: Exception) {
            logError(ex)
            closeSocket(socket)
            // The recursive call passes false, so a second failure reports an error instead of
            // looping. The socket is now null, so that call launches a new process.
            if (retryLaunch)
                startProfiling(command, false)
            else
                reportError("Could not connect to ZendeNo", ex)
            false
        }
    }

    /**
     * With no argument it closes whatever socket is current. With an argument it closes only if
     * that socket is still current.
     */
    @Synchronized
    private fun closeSocket(socket: Socket? = null) {
        val last = this.socket
        if (last != null && (socket == null || last == socket)) {
            try {
                last.close()
            } catch (ex: Throwable) {
            }
            this.socket = null
            // A fresh serializer lets the next launch start a clean session.
            createSerializer()
            // Pending handlers are dropped, so replies to earlier requests are never delivered to
            // them.
            responseHandlers.clear()
        }
    }

    private fun readCommands() {
        try {
            while (true) {
                // Loops until readCommand or a handler throws. A PidCommand just records the pid
                // for later window activation.
                when (val command = requireSerializer().readCommand()) {
                    is ShowIDECommand -> showIde(command)
                    is NavigationCommand ->
                        if (if (command.isBytecode) navigateToBytecode(command) else navigateTo(command)) {

                        } else {
                            // Sent back when the listener returned false. A missing listener
                            // counts as success, so no error is sent.
                            writeCommand(ShowErrorCommand("The IDE could not locate the selected class."))
                        }
                    is CleanupCommand -> runCleanupHandlers()
                    is ShutdownCommand -> shutdown()
                    is ConnectedCommand -> connected(command)
                    is CancelCommand -> cancel(command)
                    is SwitchToSnapshotCommand -> switchToSnapshot(command)
                    is DisconnectedCommand -> disconnected(command)
                    is PidCommand -> pid = command.pid
                    is DataCommand<*> -> responseHandlers.remove(command.requestId)?.let {
                        // A handler registered for the request id is removed and used once.
                        // Otherwise defaultDataHandler gets the command, and with neither the
                        // command is dropped.
                        executor.execute(CommandRunnable(it, this, command))
                    } ?: defaultDataHandler?.let {
                        executor.execute(CommandRunnable(it, this, command))
                    }
                    is SyncRecordingsCommand -> syncRecordings(command)
                    is CreateHprofSessionCommand -> createHprofSession(command)
                }
            }
        } catch (ex: Exception) {
            logError(ex)
        }
    }

    /**
     * A failing handler is reported, but the rest still run. The list is cleared afterwards even
     * if some failed.
     */
    private fun runCleanupHandlers() {
        cleanupHandlers.forEach {
            try {
                it.execute()
            } catch (ex: Exception) {
                reportError("Internal error", ex)
            }
        }
        cleanupHandlers.clear()
    }

    /**
     * Closes the current socket first, which ends the read loop on its next read, then notifies
     * the caller.
     */
    private fun shutdown() {
        closeSocket()
        onShutdown?.invoke()
    }

    /**
     * Through runSafely a null listener yields true, so only an explicit false or an exception
     * counts as failure.
     */
    private fun navigateTo(command: NavigationCommand) = runSafely {
        navigationListener?.navigateTo(command)
    }

    private fun navigateToBytecode(command: NavigationCommand) = runSafely {
        bytecodeNavigationListener?.navigateToBytecode(command)
    }

    /**
     * Passes only the session id to messageListener.
     */
    private fun showIde(command: ShowIDECommand) {
        runSafely {
            messageListener?.onMessage(command.sessionId)
        }
    }

    /**
     * Cleanup handlers run before the listener, so they have already finished when the listener
     * sees the cancellation.
     */
    private fun cancel(command: CancelCommand) {
        runSafely {
            runCleanupHandlers()
            cancelListener?.canceled(command.sessionId)
        }
    }

    private fun switchToSnapshot(command: SwitchToSnapshotCommand) {
        runSafely {
            runCleanupHandlers()
            onSwitchToSnapshot?.invoke(command.sessionId)
        }
    }

    private fun connected(command: ConnectedCommand) {
        runSafely {
            runCleanupHandlers()
            onConnected?.invoke(command.sessionId)
        }
    }

    private fun disconnected(command: DisconnectedCommand) {
        runSafely {
            runCleanupHandlers()
            onDisconnected?.invoke(command.sessionId)
        }
    }

    private fun syncRecordings(command: SyncRecordingsCommand) {
        runSafely {
            runCleanupHandlers()
            onSyncRecordings?.invoke(command)
        }
    }

    private fun createHprofSession(command: CreateHprofSessionCommand) {
        runSafely {
            runCleanupHandlers()
            onCreateHprofSession?.invoke(command)
        }
    }

    /**
     * Any result other than false counts as success, including null and Unit. An exception is
     * reported and gives false.
     */
    private inline fun <T> runSafely(function: () -> T) =
        try {
            function() != false
        } catch (ex: Exception) {
            reportError("Internal error", ex)
            false
        }

    /**
     * Errors thrown by errorHandler are swallowed, so a faulty handler cannot end the reader
     * thread.
     */
    private fun reportError(msg: String, ex: Exception?) {
        try {
            errorHandler.showError(msg, ex)
        } catch (e: Exception) {
            // ignore
        }
    }

    companion object {
        /**
         * The two ranges do not overlap, so launch ports and ports from findFreePort never
         * collide.
         */
        private val firstPortRange = 31000..32999
        private val secondPortRange = 33000..34999

        private const val VMARGS_PREFIX = "VMARGS: "

        private const val SHELL_PATH = "/bin/sh"

        private const val ARGUMENTS_NAME = "arguments"

        private const val HELPER_DIR = "helper"

        /**
         * Shared by all instances and seeded with the current time.
         */
        private val random = Random(System.currentTimeMillis())

        /**
         * Draws from the second range. The port is free when checked but is not reserved
         * afterwards.
         */
        @JvmStatic
        fun findFreePort(): Int = findPort(true)

        /**
         * The first range serves the ZendeNo launch port and the second serves findFreePort, so
         * ports handed out by the two never collide.
         */
        private fun findPort(secondRange: Boolean): Int {
            val range = if (secondRange) secondPortRange else firstPortRange

            var i = 0
            while (i++ <= 99) {
                // Example: nextFloat 0.5 on the first range gives 31000 + (0.5 × 1999) truncated
                // to 999, which is 31999. nextFloat stays below 1, so range.last is never picked.
                val port = range.first + (random.nextFloat() * (range.last - range.first)).toInt()
                try {
                    // Windows and macOS bind to loopback only. Elsewhere ServerSocket(port) binds
                    // every interface. Either way the socket is closed before the port is
                    // returned.
                    if (IntegrationSettings.isWindows() || IntegrationSettings.isMacOs())
                        ServerSocket().use {
                            it.bind(InetSocketAddress("127.0.0.1", port))
                            it.reuseAddress = true
                            return it.localPort
                        }
                    else
                        ServerSocket(port).use {
                            return port
                        }
                } catch (e: IOException) {
                }
            }
            // Reached after 100 failed tries.
            return -1
        }

        fun logError(ex: Throwable) {
            // Stack traces are printed only when the system property zendeno.debugIde is true.
            // Otherwise errors are dropped silently.
            if (java.lang.Boolean.getBoolean("zendeno.debugIde")) {
                ex.printStackTrace()
            }
        }
    }
}
