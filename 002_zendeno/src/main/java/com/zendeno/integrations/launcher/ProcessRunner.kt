/*
 * Sends each non-null stderr and stdout line of the process to the debug log, suspends until it
 * exits, logs its pid and exit code, then destroys it.
 */
package com.zendeno.integrations.launcher

import io.matthewnelson.kmp.process.Process
import kotlinx.coroutines.CoroutineScope

/**
 * Logs the output of the process, waits for it to exit and destroys it.
 */
internal class ProcessRunner(
    private val process: Process
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both feeds are attached before waiting, so output written while the process runs reaches
        // the log.
        process.stderrFeed { line ->
            if (line != null) {
                DEBUG_LOG_HANDLER { "STDERR: $line" }
            }
        }
        process.stdoutFeed { line ->
            if (line != null) {
                DEBUG_LOG_HANDLER { "STDOUT: $line" }
            }
        }
        val exitCode = process.waitForAsync()
        DEBUG_LOG_HANDLER { "Process ${process.pid()} exited with exit code $exitCode" }
        process.destroy()
    }
}
