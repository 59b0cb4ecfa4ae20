/*
 * Connects an IDE plugin to a separately launched profiler process over a local TCP socket.
 * connect goes through connectOrLaunch: with no socket it picks a free port, starts the profiler
 * executable with port arguments from the serializer, and a background thread accepts the
 * profiler's connection, exchanges capabilities, sends the first command and then runs
 * readCommands, which passes each incoming command to the optional callbacks given to the
 * constructor. The socket is guarded by the instance monitor and shared between caller threads and
 * that reader thread; closeSocket clears it, installs a fresh serializer and drops pending data
 * requests. It also runs a helper executable that reports the JVM agent arguments for a target VM.
 */
package com.zendeno.integrations.dispatch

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
import com.zendeno.integrations.listener.IntegrationSettings
import com.zendeno.integrations.protocol.LegacyIDESerializer
import com.zendeno.integrations.util.IdeActivation
import com.zendeno.integrations.util.ProcessIds
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * errorHandler is required; every other callback is optional, and a null one means that command is
 * ignored or answered with a default. Which of navigation, bytecode navigation, data and
 * profiled-packages callbacks are non-null is advertised to the profiler as Capabilities.
 */
class ErrorLog(private val errorHandler: (String, Throwable?) -> Unit, private val navigationHandler: ((NavigationCommand) -> Boolean)? = null,
               private val bytecodeNavigationHandler: ((NavigationCommand) -> Boolean)? = null,
               private val cancelHandler: ((String?) -> Unit)? = null,
               private val showIDEHandler: ((String?) -> Unit)? = null,
               private val connectedHandler: ((String?) -> Unit)? = null,
               private val disconnectedHandler: ((String?) -> Unit)? = null,
               private val shutdownHandler: (() -> Unit)? = null,
               private val dataHandler: ((DataCommand<*>) -> Unit)? = null,
               private val syncRecordingsHandler: ((SyncRecordingsCommand) -> Unit)? = null,
               private val switchToSnapshotHandler: ((String?) -> Unit)? = null,
               private val createHprofSessionHandler: ((CreateHprofSessionCommand) -> Unit)? = null,
               private val profiledPackagesCalculator: ((ProfiledPackagesRequestCommand) -> List<String>)? = null) {
    /**
     * Setting the path also rebuilds settings, so settings always matches the latest path;
     * initSerializer reads settings to choose the legacy or current serializer.
     */
    var executablePath: String? = null
        set(value) {
            field = value
            settings = ZendeNoVersion(value)
        }

    var settings = ZendeNoVersion(null)
        private set

    /**
     * Filled in from a PidCommand sent by the profiler and used by activateIDE; stays 0 until one
     * arrives.
     */
    private var pid = 0

    /**
     * Null means not connected, which makes connectOrLaunch start a new profiler; written only
     * under the instance monitor in acceptSocket and closeSocket.
     */
    private var socket: Socket? = null
    /**
     * Volatile because initSerializer can replace it on one thread while the reader thread is
     * calling readCommand on it.
     */
    @Volatile
    private var serializer: CommandSerializer? = null

    /**
     * Request id to response callback; an entry lives from sendDataRequest until the matching
     * DataCommand arrives, the write fails, or closeSocket clears the map.
     */
    private val pendingRequests = Collections.synchronizedMap(HashMap<Int, (DataCommand<*>) -> Unit>())

    /**
     * Filled by callers and run then emptied by runCleanupHandlers when most session commands
     * arrive on the reader thread.
     */
    private val cleanupHandlers = ArrayList<Function0<Unit>>()

    /**
     * DataCommand callbacks run on this pool so a slow receiver does not stall the read loop.
     */
    private val executor = Executors.newCachedThreadPool()

    fun addCleanupHandler(cleanupHandler: () -> Unit) {
        cleanupHandlers.add(cleanupHandler)
    }

    /**
     * retry is true, so one failed write over an existing socket triggers a single further
     * connectOrLaunch with retry false.
     */
    fun connect(command: AbstractProfilingCommand): Boolean = connectOrLaunch(command, true)

    /**
     * Blocks the caller on the latch until the response has been captured, then hands a non-null
     * result to receiver. Returns false at once, without waiting, when there is no socket or the
     * write fails.
     */
    fun requestData(command: DataRequestCommand, receiver: (DataCommand<*>) -> Unit): Boolean {
        val latch = CountDownLatch(1)
        val result = Ref.ObjectRef<DataCommand<*>>()
        if (sendDataRequest(command, ResultCapture(result, latch))) {
            latch.await()
            result.element?.let(receiver)
            return true
        }
        return false
    }

    private fun sendDataRequest(command: DataRequestCommand, function: ((DataCommand<*>) -> Unit)? = null): Boolean {
        // The socket is only checked for presence here; the write itself goes through the
        // serializer.
        val socket = synchronized(this) {
            socket
        }
        if (socket == null) {
            return false
        }
        try {
            // The callback is registered before writing so a fast response finds it; if the write
            // throws it is removed again and false is returned.
            function?.let { pendingRequests.put(command.requestId, it) }
            writeCommand2(command)
            return true
        } catch (e1: Throwable) {
            pendingRequests.remove(command.requestId)
        }
        return false
    }

    /**
     * Write errors are not thrown to the caller; they reach logError, which drops them unless IDE
     * debugging is on.
     */
    fun send(command: Command) {
        try {
            writeCommand2(command)
        } catch (e: Throwable) {
            logError(e)
        }
    }

    /**
     * Commands whose class carries NeedsWindowActivation bring the profiler window forward first.
     * getSerializer throws IllegalStateException if no serializer has been created yet.
     */
    private fun writeCommand2(command: Command) {
        DebugSettings.logSink(SendingCommandMessage(command))
        if (command.javaClass.isAnnotationPresent(NeedsWindowActivation::class.java)) {
            activateIDE()
        }
        getSerializer().writeCommand(command)
    }

    /**
     * On macOS the agent argument is built directly from the install directory; elsewhere the
     * helper is run in "local" mode with the Java home. Either way null is returned after a
     * reported failure.
     */
    fun getAgentPath(javaHome: String): String? {
        if (IntegrationSettings.isMac()) {
            return getMacAgentPath()
        }

        return queryVmArguments(listOf("local", javaHome, "false", "false"))
    }

    private fun getMacAgentPath(): String? {
        val executablePath = this.executablePath
        if (!checkExecutables() || executablePath == null) return null

        val installDirectory = File(IntegrationSettings.getInstallDirectory(executablePath), "macos")
        // The escaped dollar keeps the literal text ${PARAM} in the result instead of Kotlin
        // interpolation. The whole argument is quoted when the install path contains a space.
        var arguments = "-agentpath:${installDirectory.absolutePath}/libjprofilerti.jnilib=\${PARAM}"
        if (arguments.contains(' ')) {
            arguments = '"' + arguments + '"'
        }
        return arguments
    }

    /**
     * The helper takes positional arguments, so booleans are sent as the strings "true"/"false" in
     * this fixed order, ending with the same two "false" values as local mode.
     */
    fun getRemoteAgentArguments(os: String, vendor: String, version: String, is64Bit: Boolean, isServer: Boolean): String? {
        return queryVmArguments(listOf("remote", os, vendor, version, if (is64Bit) "true" else "false", if (isServer) "true" else "false", "false", "false"))
    }

    /**
     * Stdout and stderr are collected on separate threads and the process is awaited; a non-zero
     * exit reports all collected lines. Otherwise the result is the rest of the first stdout line
     * starting with VM_ARGS_PREFIX, e.g. "VMARGS: -Xfoo" gives "-Xfoo".
     */
    private fun queryVmArguments(list: List<String>): String? {
        val helper = resolveHelperPath(executablePath)
        if (!checkExecutables() || helper == null) return null

        val process = startProcess(helper, list, "ZendeNo VM parameters helper")
        if (process == null) {
            return null
        }
        val outputLines = mutableListOf<String>()
        val errorLines = mutableListOf<String>()
        val errorStream = process.errorStream
        val errorReader = startOutputReader(errorLines, errorStream)
        val inputStream = process.inputStream
        val outputReader = startOutputReader(outputLines, inputStream)
        try {
            // Both readers are joined so the line lists are complete before they are inspected.
            process.waitFor()
            outputReader.join()
            errorReader.join()
        } catch (e: InterruptedException) { }

        if (process.exitValue() != 0) {
            val message = StringBuffer("An error occurred when trying to obtain information about the selected JVM:\n")
            appendLines(outputLines, message)
            appendLines(errorLines, message)
            reportError(message.toString(), null)
            return null
        }

        val string = outputLines.firstOrNull { it.startsWith(VM_ARGS_PREFIX) }?.substring(VM_ARGS_PREFIX.length)
        // A missing prefix line is reported, and null is still returned.
        if (string == null) {
            reportError("Error when reading output of ZendeNo VM parameters helper", Exception())
        }
        return string
    }

    /**
     * The helper name takes the executable's ".exe" suffix, compared after trimming and
     * lowercasing. For "C:\p\x.EXE " it tries "helper\arguments.exe" under the install directory,
     * then "arguments.exe" directly in it. The second path is returned even if that file does not
     * exist either.
     */
    private fun resolveHelperPath(path: String?): String? {
        if (path == null) return null

        val extension = if(path.trim { it <= ' ' }.toLowerCase().endsWith(".exe")) ".exe" else ""
        val installDirectory = File(IntegrationSettings.getInstallDirectory(path))
        var file = File(File(installDirectory, HELPER), ARGUMENTS + extension)
        if (!file.isFile) file = File(installDirectory, ARGUMENTS + extension)
        return file.path
    }

    /**
     * A non-empty list adds a blank separator line, then each entry newline-terminated; an empty
     * list adds nothing.
     */
    private fun appendLines(list: List<String>, buffer: StringBuffer) {
        if (list.isNotEmpty()) {
            buffer.append('\n')
            for (s in list) {
                buffer.append(s)
                buffer.append('\n')
            }
        }
    }

    /**
     * The reader runs on its own started thread; launchProfiler passes a null list since it has no
     * use for the output.
     */
    private fun startOutputReader(list: MutableList<String>?, stream: InputStream): Thread {
        val thread = Thread(StreamLineReader(stream, list))
        thread.start()
        return thread
    }

    /**
     * On the same monitor that guards socket. In the launch branch true means only that the
     * process started; the connection is completed later on the listener thread.
     */
    @Synchronized
    private fun connectOrLaunch(command: AbstractProfilingCommand, retry: Boolean): Boolean {
        val socket = socket
        if (socket == null) {
            val port = searchPort(false)
            if (port == -1) {
                reportError("Could not find an unused local port", Exception())
                return false
            }
            if (!launchProfiler(port)) {
                return false
            }
            listenForIDE(command, retry, port)
        } else {
            activateIDE()
            sendOverSocket(command, socket, retry)
        }
        return true
    }

    private fun activateIDE() {
        IdeActivation.activator.activate(pid, DebugSettings.debugEnabledProvider)
    }

    /**
     * accept blocks, so this runs on a new thread. Whatever happens after a socket is accepted,
     * that socket is closed at the end, so the next connect sees no socket and launches again.
     */
    private fun listenForIDE(command: AbstractProfilingCommand, retry: Boolean, port: Int) {
        Thread(Runnable {
            try {
                val socket = acceptSocket(port) ?: return@Runnable
                try {
                    val capabilities = Capabilities(ProcessIds.currentPid(),
                            navigationHandler != null,
                            bytecodeNavigationHandler != null,
                            dataHandler != null,
                            profiledPackagesCalculator != null)
                    // readCommands is entered only if both the handshake and the first command
                    // succeed; it returns on shutdown or on a read exception.
                    if (getSerializer().initFromIDE(socket, capabilities)
                            && sendOverSocket(command, socket, retry)) {
                        readCommands()
                    }
                } catch (e2: Exception) {
                    reportError("Could not connect to ZendeNo", e2)
                } finally {
                    closeSocket(socket)
                }
            } catch (e1: Throwable) {
                logError(e1)
            }
        }).start()
    }

    /**
     * Reports and returns false when the path is null or the file does not exist.
     */
    private fun checkExecutables(): Boolean {
        val executablePath = executablePath
        if (executablePath == null) {
            reportError("ZendeNo executable is null", NullPointerException())
            return false
        }
        if (!File(executablePath).exists()) {
            reportError("ZendeNo executable not found.", FileNotFoundException(executablePath))
            return false
        }
        return true
    }

    /**
     * Chooses how to start the executable: an .exe runs directly; a directory on macOS goes
     * through "open -n -W", with "--args" inserted only when there are arguments; anything else
     * runs as a shell script via SHELL. The working directory is the executable's parent.
     */
    private fun startProcess(executable: String, list: List<String>, description: String): Process? {
        val commandPrefix =
            when {
                executable.endsWith(".exe") -> listOf(executable)
                IntegrationSettings.isMac() && File(executable).isDirectory ->
                    listOf("open", "-n", "-W", executable) + if (list.isNotEmpty()) listOf("--args") else emptyList()
                else -> {
                    if (!File(SHELL).exists()) {
                        reportError("Shell executable not found.", FileNotFoundException(SHELL))
                        return null
                    }
                    listOf(SHELL, executable)
                }
            }
        val cmd = commandPrefix + list

        try {
            return Runtime.getRuntime().exec(cmd.toTypedArray(), null, File(executable).parentFile)
        } catch (e1: IOException) {
            reportError("Could not start $description", e1)
            return null
        }
    }

    /**
     * Called before each launch and on each socket close, so every connection starts with a fresh
     * serializer matching the current settings.
     */
    private fun initSerializer() {
        this.serializer = if (settings.isLegacyVersion) LegacyIDESerializer() else IntegrationClient()
    }

    private fun getSerializer(): CommandSerializer {
        return this.serializer ?: throw IllegalStateException("IDE serializer is not initialized yet")
    }

    /**
     * initSerializer must run before getSerializer here, because the serializer supplies the
     * launch arguments that carry the port. The debug system properties add JVM flags only outside
     * macOS.
     */
    private fun launchProfiler(port: Int): Boolean {
        val executablePath = this.executablePath
        if (checkExecutables() && executablePath != null) {
            initSerializer()
            val list = ArrayList<String>()
            list.addAll(getSerializer().getZendeNoArguments(port))
            if (!IntegrationSettings.isMac()) {
                if (java.lang.Boolean.getBoolean("zendeno.debug")) {
                    list.add("-J-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=1044")
                }
                if (java.lang.Boolean.getBoolean("zendeno.debugIde")) {
                    list.add("-J-Djprofiler.debugIde=true")
                }
            }
            val process = startProcess(executablePath, list, "ZendeNo")
            if (process != null) {
                // Both streams of the launched profiler are read on their own threads; the lines
                // are not kept.
                startOutputReader(null, process.inputStream)
                startOutputReader(null, process.errorStream)
            }
            return process != null
        }
        return false
    }

    /**
     * A new server socket is opened on the chosen port; the accepted socket is published under the
     * monitor so other threads see the connection.
     */
    private fun acceptSocket(port: Int): Socket? {
        var serverSocket: ServerSocket? = null
        try {
            serverSocket = ServerSocket(port)
        } catch (ioe: IOException) {
            reportError("Could not create server socket on port $port", ioe)
            return null
        }
        try {
            val socket = serverSocket!!.accept()
            synchronized(this) {
                this.socket = socket
            }
            return socket
        } catch (e: IOException) {
            reportError("Error accepting socket", e)
            return null
        }
    }

    /**
     * On a write failure the socket is closed; with retry true, connectOrLaunch then finds no
     * socket and launches a fresh profiler, passing retry false so this happens at most once.
     */
    private fun sendOverSocket(command: AbstractProfilingCommand, socket: Socket, retry: Boolean): Boolean {
        try {
            writeCommand2(command)
            return true
        } catch (e: Exception) {
            logError(e)
            closeSocket(socket)
            if (retry) {
                connectOrLaunch(command, false)
            } else {
                reportError("Could not connect to ZendeNo", e)
            }
            return false
        }
    }

    /**
     * With no argument, whatever socket is current is closed; with one, it closes only if that
     * socket is still current, so a thread holding an older socket cannot close a newer
     * connection.
     */
    @Synchronized
    private fun closeSocket(socket: Socket? = null) {
        val currentSocket = this.socket
        if (currentSocket != null
                && (socket == null
                        || currentSocket == socket)) {
            try {
                currentSocket.close()
            } catch (ignored: Throwable) {}
            this.socket = null
            initSerializer()
            pendingRequests.clear()
        }
    }

    /**
     * Loops until a ShutdownCommand or until readCommand throws, for example when the socket is
     * closed. Command types not listed are ignored.
     */
    private fun readCommands() {
        try {
            while (true) {
                val command = getSerializer().readCommand()
                DebugSettings.logSink(ProcessingCommandMessage(command))
                when (command) {
                    is ShowIDECommand -> handleShowIDE(command)
                    is NavigationCommand ->
                        if (!(if (command.isBytecode) handleBytecodeNavigation(command) else handleNavigation(command))) {
                            writeCommand2(ShowErrorCommand("The IDE could not locate the selected class."))
                        }
                    is CleanupCommand -> runCleanupHandlers()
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
                        // A pending request's callback takes precedence; unsolicited data goes to
                        // dataHandler, and with neither the command is dropped.
                        val function = pendingRequests.remove(command.requestId) ?: dataHandler
                        if (function != null) {
                            executor.execute(CommandInvoker(function, this, command))
                        }
                    }
                    is SyncRecordingsCommand -> handleSyncRecordings(command)
                    is CreateHprofSessionCommand -> handleCreateHprofSession(command)
                    is ProfiledPackagesRequestCommand -> handleProfiledPackagesRequest(command)
                }
            }
        } catch (e2: Exception) {
            logError(e2)
        }
    }

    /**
     * A throwing handler is reported without stopping the rest; clearing afterwards means each
     * registered handler runs at most once.
     */
    private fun runCleanupHandlers() {
        for (function in cleanupHandlers) {
            try {
                function()
            } catch (e: Throwable) {
                reportError("Internal error", e)
            }
        }
        cleanupHandlers.clear()
    }

    /**
     * The socket is closed before shutdownHandler runs.
     */
    private fun shutdown() {
        closeSocket()
        shutdownHandler?.invoke()
    }

    /**
     * runGuarded treats a null result as success, so with no navigationHandler this returns true
     * and no error is sent back.
     */
    private fun handleNavigation(command: NavigationCommand) = runGuarded { navigationHandler?.invoke(command) }

    private fun handleBytecodeNavigation(command: NavigationCommand) = runGuarded { bytecodeNavigationHandler?.invoke(command) }

    private fun handleShowIDE(command: ShowIDECommand) {
        try {
            showIDEHandler?.invoke(command.sessionId)
        } catch (e: Throwable) {
            reportError("Internal error", e)
        }
    }

    private fun handleCancel(command: CancelCommand) {
        try {
            runCleanupHandlers()
            cancelHandler?.invoke(command.sessionId)
        } catch (e: Throwable) {
            reportError("Internal error", e)
        }
    }

    private fun handleSwitchToSnapshot(command: SwitchToSnapshotCommand) {
        try {
            runCleanupHandlers()
            switchToSnapshotHandler?.invoke(command.sessionId)
        } catch (e: Throwable) {
            reportError("Internal error", e)
        }
    }

    private fun handleConnected(command: ConnectedCommand) {
        try {
            runCleanupHandlers()
            connectedHandler?.invoke(command.sessionId)
        } catch (e: Throwable) {
            reportError("Internal error", e)
        }
    }

    private fun handleDisconnected(command: DisconnectedCommand) {
        try {
            runCleanupHandlers()
            disconnectedHandler?.invoke(command.sessionId)
        } catch (e: Throwable) {
            reportError("Internal error", e)
        }
    }

    private fun handleSyncRecordings(command: SyncRecordingsCommand) {
        try {
            runCleanupHandlers()
            syncRecordingsHandler?.invoke(command)
        } catch (e: Throwable) {
            reportError("Internal error", e)
        }
    }

    private fun handleCreateHprofSession(command: CreateHprofSessionCommand) {
        try {
            runCleanupHandlers()
            createHprofSessionHandler?.invoke(command)
        } catch (e: Throwable) {
            reportError("Internal error", e)
        }
    }

    /**
     * A response is always sent with the request id: the calculator's packages, or an empty list
     * when there is no calculator or it throws.
     */
    private fun handleProfiledPackagesRequest(command: ProfiledPackagesRequestCommand) {
        val calculator = profiledPackagesCalculator
        if (calculator != null) {
            try {
                DebugSettings.logSink(ProfiledPackagesCleanupMessage)
                runCleanupHandlers()
                sendProfiledPackages(calculator(command), command)
                return
            } catch (e: Throwable) {
                reportError("Internal error", e)
            }
        }
        sendProfiledPackages(emptyList(), command)
    }

    private fun sendProfiledPackages(list: List<String>, command: ProfiledPackagesRequestCommand) {
        send(ProfiledPackagesResponseCommand(command.requestId, ArrayList(list)))
    }

    /**
     * true unless the function returns exactly false or throws; a null result counts as true.
     */
    private inline fun <T> runGuarded(function: () -> T) =
            try {
                function() != false
            } catch (e: Throwable) {
                reportError("Internal error", e)
                false
            }

    /**
     * Exceptions from errorHandler are swallowed so reporting an error never breaks the calling
     * path.
     */
    private fun reportError(message: String, error: Throwable?) {
        try {
            errorHandler(message, error)
        } catch (ignored: Exception) {}
    }

    companion object {
        /**
         * Launch ports come from the primary range; getFreePort uses the secondary range so the
         * two do not compete.
         */
        private val primaryPortRange = 31000..32999
        private val secondaryPortRange = 33000..34999

        private val random = Random(System.currentTimeMillis())

        private const val VM_ARGS_PREFIX = "VMARGS: "
        private const val SHELL = "/bin/sh"
        private const val ARGUMENTS = "arguments"
        private const val HELPER = "helper"

        @JvmStatic
        fun getFreePort(): Int = searchPort(true)

        // Tries up to 100 random ports from the range and returns the first one that can be bound, or -1.
        private fun searchPort(secondary: Boolean): Int {
            val range = if (secondary) secondaryPortRange else primaryPortRange
            for (attempt in 0..99) {
                // With nextFloat 0.5 on the primary range: (0.5 * 1999).toInt() is 999, plus 31000
                // gives port 31999.
                val port = (random.nextFloat() * (range.endInclusive - range.start)).toInt() + range.start
                try {
                    // Outside Windows and macOS the port is probed by binding on all interfaces;
                    // otherwise on loopback only. Either way the probe socket is closed at once,
                    // so the port is only known to have been free at that moment.
                    if (!IntegrationSettings.isWindows() && !IntegrationSettings.isMac()) {
                        ServerSocket(port).use { return port }
                    }
                    ServerSocket().use { serverSocket ->
                        serverSocket.bind(InetSocketAddress("127.0.0.1", port))
                        serverSocket.reuseAddress = true
                        return serverSocket.localPort
                    }
                } catch (e: IOException) {
                    // port is in use, try another one
                }
            }
            return -1
        }

        /**
         * Errors reach DebugSettings only when IDE debugging is enabled; otherwise they are
         * dropped.
         */
        fun logError(error: Throwable) {
            if (DebugSettings.isDebugIde()) {
                DebugSettings.errorHandler(error)
            }
        }
    }
}
