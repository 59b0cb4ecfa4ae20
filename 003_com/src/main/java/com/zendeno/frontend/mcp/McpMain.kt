/*
 * Entry point that sets up rotating file logging and then, unless a help or init flag is given,
 * routes System.out to stderr while handing the real stdout to McpCommand. It can also start a
 * thread that ends the session and the JVM once any watched parent process exits. The restart flag
 * is only logged and is removed from the arguments.
 */
package com.zendeno.frontend.mcp

import com.install4j.runtime.installer.helper.console.ConsoleImpl
import com.zendeno.agent.util.AgentUtils
import java.io.File
import java.io.PrintStream
import java.util.Locale
import java.util.Optional
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.system.exitProcess

object McpMain {

    const val INIT_COMMAND = "init"
    private const val WRAPPER_RESTART_FLAG = "__wrapper_restart"
    /**
     * The zendeno.mcpUserDir property overrides the default of .zendeno16/mcp under the user's
     * home directory.
     */
    val mcpDir = File(System.getProperty("zendeno.mcpUserDir", "${System.getProperty("user.home")}${File.separator}.zendeno16${File.separator}mcp"))

    @JvmStatic
    fun main(originalArgs: Array<String>) {
        // File logging is configured before anything else
        configureFileLogging()

        // Captured before the redirect below, so McpCommand still holds the real stdout.
        val saveOut = System.out
        val helpRequested = originalArgs.any { it in listOf("--init", "-h", "--help") }
        if (!helpRequested) {
            // Regular output is redirected to stderr
            System.setOut(System.err)

            // Console output goes to stderr only
            ConsoleImpl.setStderrOnly()
            Locale.setDefault(Locale.ENGLISH)

            if (originalArgs.contains(WRAPPER_RESTART_FLAG)) {
                ProfilerMcpServer.logInfo("Running restarted")
            }
        }

        // Runs before the command starts, so watching is already active while it runs.
        val orphanedMcpServer = AgentUtils.shouldWatchParentProcesses()
        if (orphanedMcpServer) {
            watchParentProcesses()
        }

        val args = originalArgs.filter { it != WRAPPER_RESTART_FLAG }.toTypedArray()

        McpCommand(saveOut).start(args)
    }

    private fun watchParentProcesses() {
        val processesToWatch = buildList<ProcessHandle> {
            ProcessHandle.current().parent().ifPresent {
                collectProcessChain(this, it)
            }
        }
        if (processesToWatch.isNotEmpty()) {
            ProfilerMcpServer.logInfo("Watching parent processes: ${processesToWatch.joinToString { it.pid().toString() }}")
            Thread { shutdownWhenProcessesExit(processesToWatch) }.start()
        }
    }

    /**
     * The direct parent is always added. With nodeWrapper=true the chain node.exe, cmd.exe,
     * node.exe, cmd.exe is followed upward and stops at the first mismatch. The middle cmd.exe is
     * traversed but not added.
     */
    private fun collectProcessChain(processesToWatch: MutableList<ProcessHandle>, processHandle: ProcessHandle) {
        processesToWatch.add(processHandle)
        val isNodeWrapper = System.getProperty("nodeWrapper") == "true"
        if (isNodeWrapper) {
            processHandle.parent().invokeIfCommandEndsWith("node.exe") { parentProcess ->
                processesToWatch.add(parentProcess)
                parentProcess.parent().invokeIfCommandEndsWith("cmd.exe") { cmdProcess ->
                    cmdProcess.parent().invokeIfCommandEndsWith("node.exe") { grandParentProcess ->
                        processesToWatch.add(grandParentProcess)
                        grandParentProcess.parent().invokeIfCommandEndsWith("cmd.exe") { grandParentCmdProcess ->
                            processesToWatch.add(grandParentCmdProcess)
                        }
                    }
                }

            }
        }
    }

    /**
     * Runs the block only if the process exists and its reported command is known and ends with
     * the given suffix.
     */
    private inline fun Optional<ProcessHandle>.invokeIfCommandEndsWith(command: String, block: (ProcessHandle) -> Unit) {
        if (isPresent) {
            get().run {
                if (info().command().isPresent && info().command().get().endsWith(command)) {
                    block(this)
                }
            }
        }
    }

    private fun shutdownWhenProcessesExit(processesToWatch: List<ProcessHandle>) {
        // Polls every 500 ms and stops as soon as any one watched process is no longer alive.
        while (processesToWatch.all { it.isAlive }) {
            Thread.sleep(500)
        }

        ProfilerMcpServer.logInfo("Shutting down...")
        ProfilerMcpServer.endSession()
        ProfilerMcpServer.logInfo("Shutdown completed")
        exitProcess(0)
    }

    private fun configureFileLogging() {
        // Level.parse throws on an unknown level name, which aborts startup.
        val logLevel: Level = Level.parse(System.getProperty("zendeno.mcpLogLevel", "INFO"))
        mcpDir.mkdirs()

        val filePattern = mcpDir.resolve("jpmcp_%u_%g.log").absolutePath
        val logger = Logger.getLogger("")
        // Appends to files named with %u (unique) and %g (generation), rotating across 3 files of
        // up to 5,000,000 bytes each.
        val fileHandler = FileHandler(filePattern, 5_000_000, 3, true)
        fileHandler.formatter = LogFormatter()
        fileHandler.level = logLevel
        logger.addHandler(fileHandler)
        logger.level = logLevel
        // Removes every non-file handler from the root logger, so log records no longer reach the
        // console.
        logger.handlers.filter { it !is FileHandler }.forEach { logger.removeHandler(it) }
    }

    fun suppressStderr() {
        System.setErr(LoggingPrintStream())
    }

}
