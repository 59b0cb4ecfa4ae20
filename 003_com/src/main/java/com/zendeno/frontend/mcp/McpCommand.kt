package com.zendeno.frontend.mcp

import com.welneria.framework.locale.Language
import com.zendeno.cli.ConsoleTool
import com.zendeno.frontend.FrontendApplication
import com.zendeno.frontend.mcp.prompt.McpInstaller
import com.zendeno.frontend.mcp.prompt.UpdateManager
import com.zendeno.frontend.mcp.tools.Subsystem
import java.io.PrintStream

class McpCommand(private val stdout: PrintStream) : ConsoleTool() {
    private val options: Options = Options()

    override fun printUsage() {
        console.println("""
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
            |                                 ${Subsystem.allSubsystems().joinToString("\n                                 ") { it.id }}
            |                               Defaults to
            |                                 ${Subsystem.defaultSubsystems().joinToString(",") { it.id }}
            |
            |  -d, --max-depth=<value>      The maximum stack depth used for back traces.
            |
            |  -h, --help                   Show this help message and exit.
            |
            |If started without arguments, the server runs with sensible defaults.
        """.trimMargin())
        // Exits right after showing usage, so execute never runs.
        exit(0)
    }

    /**
     * No arguments is a valid call and starts the server with default settings.
     */
    override fun allowsEmptyArgs() = true

    override fun execute() {
        FrontendApplication.initialize()
        Language.ENGLISH.activate(true)
        // With --init, the installer runs and the process exits; the server and update check are
        // not started.
        if (options.init == true) {
            McpInstaller.run()
            exit(0)
        } else {
            UpdateManager.scheduleUpdateCheck()
            // Options left unset are passed as null, and start() then keeps its existing defaults
            // for them.
            ProfilerMcpServer.start(options.maxDepth, options.filter, options.subsystems, stdout)
        }
    }

    override fun createAttachConsole(): OptionValues = options

    private inner class Options : OptionValues() {
        var filter: String? = null
            private set
        var subsystems: String? = null
            private set
        var maxDepth: Int? = null
            private set
        var init: Boolean? = null
            private set

        /**
         * Options must be registered before super.parse, and their values can only be read after
         * it.
         */
        override fun parse(ss: Array<out String>) {
            val c1 = stringOption('f', "filter")
            val c2 = stringOption('s', "subsystems")
            val c3 = intOption('d', "max-depth")
            val c4 = flagOption("init")
            super.parse(ss)
            this.filter = optionValue(c1)
            this.subsystems = optionValue(c2)
            this.maxDepth = optionValue(c3)
            this.init = optionValue(c4)
        }
    }
}
