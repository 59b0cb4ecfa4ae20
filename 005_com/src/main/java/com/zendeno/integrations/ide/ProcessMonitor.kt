/*
 * Logs a process's stderr and stdout lines through debugLogger, suspends until the process exits,
 * logs the exit code, destroys the process, then notifies the connection.
 */
package com.zendeno.integrations.ide

import io.matthewnelson.kmp.process.Process
import kotlinx.coroutines.CoroutineScope

internal class ProcessMonitor(private val process: Process, private val connection: ProfilerConnection) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Null lines are skipped, and the feeds are registered before the wait so that output produced
    // while waiting reaches the logger.
    process.stderrFeed { line -> if (line != null) debugLogger { "STDERR: $line" } }
    process.stdoutFeed { line -> if (line != null) debugLogger { "STDOUT: $line" } }
    val exitCode: Int = process.waitForAsync()
    debugLogger { "Process exited with exit code $exitCode" }
    process.destroy()

    // Process has terminated, let the connection handle it
    connection.handleProcessExit()
  }
}
