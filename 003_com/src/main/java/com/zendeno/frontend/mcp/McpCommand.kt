/*
 * Command-line entry for the MCP server: start hands the arguments to launch, which parses them
 * through the inner Options before run executes. With --init, run calls the installer and exits.
 * Otherwise it schedules an update check and passes the parsed depth, filter and subsystems to
 * ProfilerMcpServer.start, which blocks until shutdown. The stdout stream given to the constructor
 * is passed through as the output of the server's stdio transport.
 */
package com.zendeno.frontend.mcp

import com.welneria.framework.locale.Language
import com.zendeno.cli.CliApplication
import com.zendeno.frontend.FrontendApplication
import com.zendeno.frontend.mcp.prompt.McpInstaller
import com.zendeno.frontend.mcp.prompt.UpdateManager
import com.zendeno.frontend.mcp.tools.Subsystem
import java.io.PrintStream

class McpCommand(private val stdout: PrintStream) : CliApplication() {
    private val options: Options = Options()

    /**
     * Every Subsystem name is printed on its own line, indented to the description column, and the
     * default selection is printed comma-separated; the command then exits with status 0.
     */
    override fun printUsage() {
        printOut("""
            |Usage: jpmcp [options]
            |
            |jpmcp is a MCP server that provides profiling and snapshot analysis capabilities to 
            |AI agents.
            |
            |Options:
            |  -f, --filter=<packages>      Comma-separated list of project packages to profile 
            |                               (e.g., 'com.example.app,org.service'). 
            |                               Restricts analysis to relevant code, reducing noise 
            |                               and optimizing LLM context usage.
            |
            |  -s, --subsystems=<values>    Comma-separated list of subsystems (probes) that will
            |                               be recorded. Possible values are
            |                                 ${Subsystem.all.joinToString("\n                                 ") { it.name }}
            |                               Defaults to
            |                                 ${Subsystem.selected.joinToString(",") { it.name }}
            |
            |  -d, --max-depth=<value>      The maximum stack depth used for back traces.
            |
            |  -h, --help                   Show this help message and exit.
            |
            |If started without arguments, the server runs with sensible defaults.
        """.trimMargin())
        exit(0)
    }

    override fun isInteractive() = true

    override fun run() {
        FrontendApplication.initForConsole()
        Language.ENGLISH.activate(true)
        // init is null when the flag is absent, so it is compared with true rather than tested as
        // a plain Boolean.
        if (options.init == true) {
            McpInstaller.run()
            exit(0)
        } else {
            UpdateManager.scheduleUpdateCheck()
            // Options that are still null leave the server's own defaults in place.
            ProfilerMcpServer.start(options.maxDepth, options.filter, options.subsystems, stdout)
        }
    }

    override fun createOptions(): HelpAwareOptions = options

    /** Parses the arguments and runs the command; a failure prints its stack trace and exits with code 1. */
    fun start(args: Array<String>) = launch(this, args)

    /**
     * Holds the parsed values; each one stays null when its option is not given, and only
     * parseCommandLine assigns them.
     */
    private inner class Options : HelpAwareOptions() {
        var filter: String? = null
            private set
        var subsystems: String? = null
            private set
        var maxDepth: Int? = null
            private set
        var init: Boolean? = null
            private set

        /**
         * Options must be registered before super.parseCommandLine, and their values can only be read after
         * it.
         */
        override fun parseCommandLine(ss: Array<String>) {
            val c1 = addStringOption('f', "filter")
            val c2 = addStringOption('s', "subsystems")
            val c3 = addIntegerOption('d', "max-depth")
            val c4 = addBooleanOption("init")
            super.parseCommandLine(ss)
            // Each cast matches the kind of option registered above: String for f and s, Int for
            // d, Boolean for init.
            this.filter = getOptionValue(c1) as String?
            this.subsystems = getOptionValue(c2) as String?
            this.maxDepth = getOptionValue(c3) as Int?
            this.init = getOptionValue(c4) as Boolean?
        }
    }
}
