/*
 * Runs a profiling MCP server over stdio and holds its process-wide state. start applies the
 * command-line overrides, builds a synchronous server with nine tools, registers a shutdown hook
 * and a five-second idle check, then blocks until shutdown. At most one SnapshotSession is held:
 * startSession closes the previous one before installing the new one, and endSession closes it and
 * deletes the temp directory. Each tool call goes through executeWithTimeout, which runs the tool
 * on a pooled thread and waits up to its timeout. It then sends progress notifications until the
 * work ends and turns the result or exception into a CallToolResult.
 */
package com.zendeno.frontend.mcp

import com.zendeno.attach.AttachPaths
import com.zendeno.config.ConfigManager
import com.zendeno.frontend.mcp.calltree.ExpandHotspotTool
import com.zendeno.frontend.mcp.calltree.GetHotspotsTool
import com.zendeno.frontend.mcp.heapdump.CreateHeapDumpTool
import com.zendeno.frontend.mcp.heapdump.HeapDataTool
import com.zendeno.frontend.mcp.prompt.LicenseChecker
import com.zendeno.frontend.mcp.prompt.McpPrompter
import com.zendeno.frontend.mcp.session.AttachTool
import com.zendeno.frontend.mcp.session.PrepareProfilingTool
import com.zendeno.frontend.mcp.tools.CheckStatusTool
import com.zendeno.frontend.mcp.tools.ListJvmsTool
import com.zendeno.frontend.mcp.tools.LoadSnapshotTool
import com.zendeno.frontend.mcp.tools.MissingArgumentException
import com.zendeno.frontend.mcp.tools.ProfilerContext
import com.zendeno.frontend.mcp.tools.SnapshotSession
import com.zendeno.frontend.mcp.tools.Subsystem
import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper
import io.modelcontextprotocol.server.McpServer
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.server.McpSyncServer
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider
import io.modelcontextprotocol.spec.McpSchema
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import io.modelcontextprotocol.spec.McpSchema.CallToolResult
import io.modelcontextprotocol.spec.McpServerTransportProvider
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.time.Duration.Companion.minutes
import tools.jackson.databind.MapperFeature
import tools.jackson.databind.json.JsonMapper

object ProfilerMcpServer {
    /**
     * A ready key-value pair for a tool input schema, describing an optional package filter
     * string.
     */
    val PACKAGE_FILTER_SCHEMA = "packageFilter" to
            mapOf("type" to "string", "description" to "Optional comma-separated package filter to focus on classes of interest.")
    const val KEY_METHOD = "method"
    const val KEY_COUNT = "count"
    const val KEY_NAME = "name"
    const val KEY_ID = "id"
    const val KEY_PERCENT = "percent"
    const val KEY_FILE_PATH = "filePath"
    const val KEY_SUGGESTED_NEXT_TOOLS = "suggestedNextTools"
    const val KEY_PACKAGE_FILTER = "packageFilter"
    const val KEY_VIEW = "view"
    const val KEY_WARNING = "warning"

    /**
     * These defaults hold until start overrides them from the command line, and the private
     * setters leave that to this object alone.
     */
    var maxDepth = 100
        private set
    var customFilters: String? = null
        private set
    var subsystems = Subsystem.selected
        private set
    /**
     * The getter takes the same object lock as startSession and endSession, so a reader never sees
     * a half-finished session swap.
     */
    var session: SnapshotSession? = null
        @Synchronized get
        private set
    /**
     * toBoolean on a missing property yields false, so the flag is on only when the property is
     * "true", ignoring case.
     */
    val keepTempFiles = System.getProperty("zendeno.mcpKeepTempFiles").toBoolean()
    /**
     * Disabling alphabetical sorting keeps JSON properties in the mapper's default order.
     */
    val jsonMapper = JsonMapper.builder().disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY).build()
    /**
     * A per-process directory under McpMain.mcpDir, named in hex from the low 32 bits of a random
     * long.
     */
    val tempDir = File(McpMain.mcpDir, Random().nextLong().toUInt().toHexString())
    /**
     * A cached pool creates threads on demand, so a slow tool does not hold up other calls.
     */
    private val executor = Executors.newCachedThreadPool()
    private const val SIMULATE_SLOW_PROPERTY = "zendeno.simulateSlowResponse"
    private val simulateSlowResponse = System.getProperty(SIMULATE_SLOW_PROPERTY).toBoolean()
    /**
     * Idle sessions hibernate after this many minutes, 15 unless zendeno.hibernationMinutes
     * holds a valid number.
     */
    private val hibernationTimeout = (System.getProperty("zendeno.hibernationMinutes")?.toLongOrNull() ?: 15L).minutes
    private val logger = Logger.getLogger("ZendeNo")
    /**
     * Only incremented under the lock in startSession, so session ids start at 1 and do not repeat
     * within the process.
     */
    private var sessionCounter = 1

    fun getEnabledSubsystemNames(): String {
        // Subsystems whose probe is a GC probe are left out; a null probe does not count as GC, so
        // those subsystems are listed.
        return subsystems.filter { it.probe?.isGc != true }.joinToString(", ")
    }

    /**
     * Blocks the calling thread until the shutdown hook counts down the latch.
     */
    fun start(maxDepth: Int?, filters: String?, subsysList: String?, stdout: PrintStream) {
        McpMain.suppressStderr()
        if (maxDepth != null) ProfilerMcpServer.maxDepth = maxDepth
        if (filters != null) customFilters = filters
        if (subsysList != null) subsystems = Subsystem.parseSubsystems(subsysList)
        LicenseChecker.isLicensed()
        // Requests are read from System.in and responses are written to the given stream, both
        // through the shared JSON mapper.
        val transport = StdioServerTransportProvider(JacksonMcpJsonMapper(jsonMapper), System.`in`, stdout)
        logInfo("ZendeNo MCP Server ${ConfigManager.VERSION} starting (PID ${ProcessHandle.current().pid()})")
        if (filters != null) {
            logInfo("Custom filters: $filters")
        }

        logInfo("Native dir is ${AttachPaths.getNativeBinDir(true)}")
        val server = createServer(transport)
        val latch = CountDownLatch(1)
        // On JVM exit the hook closes the session and the server, then releases the latch that
        // start waits on.
        Runtime.getRuntime().addShutdownHook(Thread { shutdownServer(server, latch) })
        // After an initial five seconds and then every five seconds, the current session may
        // hibernate if it has been idle longer than hibernationTimeout.
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay({ keepSessionAlive() }, 5, 5, TimeUnit.SECONDS)

        val maxMemory = Runtime.getRuntime().maxMemory()
        // maxMemory returns Long.MAX_VALUE when there is no limit, and then the heap size is left
        // out; otherwise 4294967296 bytes, for example, shows as 4096 MiB.
        logInfo("ZendeNo MCP Server ready" + if (maxMemory == Long.MAX_VALUE) "" else " (Maximum Heap: ${maxMemory / 1024 / 1024} MiB)")
        latch.await()
    }

    private fun createServer(transport: McpServerTransportProvider): McpSyncServer {
        // The ten-minute request timeout bounds a whole call, including the progress phase that
        // follows each tool's own shorter timeout.
        val server = McpServer.sync(transport)
            .requestTimeout(Duration.ofMinutes(10))
            .serverInfo("ZendeNo", ConfigManager.VERSION)
            .instructions("""
               |Workflow Rules for performance recording:
               |Setup: For profiling a new Java process, call prepare_profiling to get the required JVM parameter. For attaching to a 
               |running JVM, call attach. If the user has a complex scenario, suggest they manually record a .jps file in ZendeNo
               |and use load_snapshot instead. Use check_status to check for data availability.
               |
               |Discovery: Once data is available, you MUST call get_performance_hotspots to retrieve the initial aggregated data.
               |
               |Drill-Down: Always follow up with expand_performance_hotspot, using the provided IDs for back traces.
               |
               |Workflow Rules for heap dump analysis:
               |Setup: Use load_snapshot to load an existing HPROF or JPS snapshot or use create_heap_dump to dump the heap of 
               |a running JVM. Use check_status to check for data availability.
               |
               |Discovery: Once data is available, you MUST call get_heap_data to retrieve data. Always follow up with additional calls to
               |get_heap_data for detailed analysis.
            """.trimMargin())
            .capabilities(McpSchema.ServerCapabilities.builder().tools(false).build())
            .build()
        server.addTool(PrepareProfilingTool().toolSpecification())
        server.addTool(LoadSnapshotTool().createToolSpecification())
        server.addTool(AttachTool().createSpec())
        server.addTool(CheckStatusTool().toSpecification())
        server.addTool(GetHotspotsTool().createSpecification())
        server.addTool(ExpandHotspotTool().createSpecification())
        server.addTool(CreateHeapDumpTool().toolSpecification())
        server.addTool(HeapDataTool().toolSpecification())
        server.addTool(ListJvmsTool().createToolSpecification())
        return server
    }

    /**
     * Unless keepTempFiles is set, the whole temp directory is deleted together with the session.
     */
    @Synchronized
    fun endSession() {
        session?.close()
        session = null
        if (!keepTempFiles) {
            tempDir.deleteRecursively()
        }
    }

    @Synchronized
    fun <T : SnapshotSession> startSession(factory: (Int) -> T): T {
        // The old session is closed before the factory builds the new one, and loading is started
        // before the new session becomes visible through the getter.
        session?.close()
        val id = sessionCounter++
        val session = factory(id)
        session.startLoadAsync()
        this.session = session
        return session
    }

    fun createToolSpecification(tool: McpSchema.Tool, method: (CallToolRequest, ProfilerContext, ProfilerContext?) -> String): McpServerFeatures.SyncToolSpecification {
        // Tools that need a session get 13 seconds and run inside the current session's
        // withSession, receiving its context and an optional baseline.
        return createToolSpecification(tool, 13) { request: CallToolRequest ->
            handleToolCall(method, this, request)
        }
    }

    fun createToolSpecification(tool: McpSchema.Tool, method: McpSyncServerExchange.(CallToolRequest) -> String): McpServerFeatures.SyncToolSpecification {
        // Tools that do not need a session get 10 seconds.
        return createToolSpecification(tool, 10, method)
    }

    private fun createToolSpecification(tool: McpSchema.Tool, timeoutSeconds: Int, method: McpSyncServerExchange.(CallToolRequest) -> String): McpServerFeatures.SyncToolSpecification {
        // Every tool specification, with or without a session, is routed through
        // executeWithTimeout.
        return McpServerFeatures.SyncToolSpecification(tool) { exch, request -> executeWithTimeout(timeoutSeconds, method, exch, request) }
    }

    fun logError(e: Throwable) {
        logger.log(Level.SEVERE, "exception", e)
    }

    fun logInfo(msg: String) {
        logger.info(msg)
    }

    private fun shutdownServer(server: McpSyncServer, latch: CountDownLatch) {
        logInfo("ZendeNo MCP Server shutting down")
        endSession()
        server.closeGracefully()
        latch.countDown()
    }

    private fun keepSessionAlive() {
        session?.hibernateIfIdle(hibernationTimeout)
    }

    private fun handleToolCall(
        toolFunction: (CallToolRequest, ProfilerContext, ProfilerContext?) -> String,
        exchange: McpSyncServerExchange,
        request: CallToolRequest
    ): String {
        // The session is read once through the synchronized getter; without one, the call ends as
        // an error result carrying this message.
        val session = this.session ?: throw MissingArgumentException("No session started")
        return session.withSession { context, baseline -> toolFunction(request, context, baseline) }
    }

    private fun executeWithTimeout(
        timeoutSeconds: Int,
        method: McpSyncServerExchange.(CallToolRequest) -> String,
        exchange: McpSyncServerExchange,
        request: CallToolRequest
    ): CallToolResult {
        return try {
            // The license check runs before any tool work and is handed a prompter built on this
            // exchange; its exceptions reach the catch blocks below.
            LicenseChecker.ensureLicensed(McpPrompter(exchange))

            // Simulation is turned on either by the system property or by a request meta entry of
            // the same name holding the string "true". It adds a 30-second sleep after the tool
            // has produced its result.
            val simulate = simulateSlowResponse || request.meta()?.get(SIMULATE_SLOW_PROPERTY) == "true"
            val future = executor.submit<String> {
                when {
                    simulate -> {
                        val result = method(exchange, request)
                        Thread.sleep(30000)
                        result
                    }
                    else -> {
                        method(exchange, request)
                    }
                }
            }
            // This wait returns early for fast results. A timeout or failure is ignored here
            // because the future's state is checked below.
            try {
                future[timeoutSeconds.toLong(), TimeUnit.SECONDS]
            } catch (_: Exception) {
                // suppress the exception, the error context will be provided by the future
            }
            val intervalSeconds = 5L
            val progressToken = request.progressToken()
            val start = System.nanoTime()
            // Starting at -10 makes the first pass report at once, since 0 minus -10 is 10, which
            // is not under 5; after that, a report goes out every 5 seconds.
            var lastTime = -intervalSeconds * 2
            while (future.state() == Future.State.RUNNING) {
                // The future is polled every 100 ms, so completion is noticed within that delay.
                Thread.sleep(100)
                val elapsed = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start)
                if (elapsed - lastTime < intervalSeconds) continue
                lastTime = elapsed
                if (simulate) {
                    logInfo("reporting progress with $progressToken $elapsed")
                }
                progressToken?.let {
                    // Progress is 10 plus the seconds since the initial wait, with a total of 0,
                    // so the value keeps rising; for example, 17 seconds in, it sends 27.
                    exchange.progressNotification(McpSchema.ProgressNotification(it, 10.0 + elapsed, 0.0, "Calculating results"))
                }
            }
            // The loop only exits once the state is no longer RUNNING, so the last two branches
            // cover states that should not occur.
            when (future.state()) {
                Future.State.SUCCESS -> {
                    CallToolResult(listOf(McpSchema.TextContent(future.resultNow())), false, null, null)
                }

                Future.State.FAILED -> {
                    // Rethrowing the tool's own exception lets the catch blocks below turn it into
                    // an error result.
                    throw future.exceptionNow()
                }

                Future.State.RUNNING -> {
                    throw IllegalStateException("tasks is not supposed to be running")
                }

                Future.State.CANCELLED -> {
                    throw IllegalStateException("the task was cancelled internally")
                }
            }
        } catch (e: MissingArgumentException) {
            // A missing argument returns only its message as an error result, without logging.
            CallToolResult(listOf(McpSchema.TextContent(e.message)), true, null, null)
        } catch (e: Exception) {
            logError(e)
            // Any other exception is logged and returned as an error result containing its
            // toString.
            CallToolResult(listOf(McpSchema.TextContent("An error occurred while processing the request: $e")), true, null, null)
        }
    }
}
