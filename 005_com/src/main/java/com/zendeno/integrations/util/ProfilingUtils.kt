/*
 * Static wrappers callable from Java that hand work to CommandExecutor and SystemInfo. Several of
 * them wrap suspend calls in runBlocking, so they hold the calling thread until the call finishes.
 * The constants name a properties file and two of its keys.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.ide.ProfilerConnection
import java.io.File
import java.util.function.Supplier
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path

object ProfilingUtils {
    const val PROPERTIES_FILE_NAME = "zendeno.properties"
    const val TIMESTAMP_KEY = "timestamp"
    const val EXECUTABLE_KEY = "zendenoExecutable"

    @JvmStatic
    fun addToList(list: MutableList<String>, value: String) {
        SystemInfo.addToList(list, value)
    }

    @JvmStatic
    fun runSupplier(supplier: Supplier<String?>) {
        // Wraps the Java Supplier in a Kotlin lambda, because SystemInfo takes a function type.
        SystemInfo.runSupplier({ supplier.get() })
    }

    @JvmStatic
    fun executeCommand(connection: ProfilerConnection, command: AbstractProfilingCommand): Boolean {
        // Relies on the default fallback, so when capabilities are listed through it the answer is
        // false.
        return checkCommandAllowed(connection, command)
    }

    @JvmStatic
    fun execCommand(command: String, timeoutMillis: Int): String =
        runBlocking { CommandExecutor.execute(command, timeoutMillis) }

    @JvmStatic
    fun execCommandWithFlag(command: String, flag: Boolean): String =
        runBlocking { CommandExecutor.executeWithFlag(command, flag) }

    /**
     * Unlike execCommand, this calls CommandExecutor directly, without runBlocking.
     */
    @JvmStatic
    fun runCommand(command: String, timeout: Int): String = CommandExecutor.runCommand(command, timeout)

    @JvmStatic
    fun listOutput(command: String, limit: Int): List<String> =
        runBlocking { CommandExecutor.executeLines(command, limit) }

    @JvmStatic
    fun getTimestamp(): String = runBlocking { SystemInfo.getTimestamp() }

    @JvmStatic
    fun isProfilerAvailable(): Boolean = runBlocking { SystemInfo.isProfilerAvailable() }

    @JvmStatic
    fun loadProperties(file: File): Map<String, String> {
      // Turns the File's path string into a kotlinx.io Path for SystemInfo.
      return SystemInfo.loadProperties(Path(file.path))
    }
}
