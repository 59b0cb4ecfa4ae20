/*
 * Offers static Java-facing wrappers over the installation finder, the property resolver and the
 * command router. Lookups wrapped in runBlocking block the calling thread until they finish, so
 * they should not be called from a thread that must stay responsive. resolveWithDefaults is the
 * exception and calls a synchronous resolver variant directly.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.serialization.IdeCommunicator
import java.io.File
import java.util.function.Supplier
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path

object ZendeNoUtils {

    const val PROPERTIES_FILE_NAME: String = "zendeno.properties"
    const val TIMESTAMP_KEY: String = "timestamp"
    const val EXECUTABLE_KEY: String = "zendenoExecutable"

    @JvmStatic
    fun sendLines(lines: List<String>, json: String) {
        InstallationFinder.parseArguments(lines, json)
    }

    @JvmStatic
    fun runDeferred(provider: Supplier<String>) {
        // The supplier is stored inside a lambda and not called now; get() runs only when the
        // finder invokes that lambda.
        InstallationFinder.setExecutableProvider {
            provider.get()
        }
    }

    @JvmStatic
    fun executeCommand(communicator: IdeCommunicator, command: AbstractProfilingCommand): Boolean {
        return CommandRouter.route(communicator, command)
    }

    @JvmStatic
    fun resolveStringFlag(flag: String, strict: Boolean): String {
        // runBlocking starts a coroutine and waits for it, returning the resolved string to plain
        // Java code.
        return runBlocking {
            PropertyResolver.resolveFlag(flag, strict)
        }
    }

    @JvmStatic
    fun resolveString(flag: String, mode: Int): String {
        return runBlocking {
            PropertyResolver.resolve(flag, mode)
        }
    }

    @JvmStatic
    fun resolveWithDefaults(flag: String, mode: Int): String {
        // No runBlocking is needed because resolveSync is called directly.
        return PropertyResolver.resolveSync(flag, mode)
    }

    @JvmStatic
    fun resolveList(flag: String, mode: Int): List<String> {
        return runBlocking {
            PropertyResolver.resolveList(flag, mode)
        }
    }

    @JvmStatic
    fun getCurrentSetting(): String {
        return runBlocking {
            InstallationFinder.findExecutable()
        }
    }

    @JvmStatic
    fun isEnabled(): Boolean {
        return runBlocking {
            InstallationFinder.isZendeNoInstalled()
        }
    }

    @JvmStatic
    fun readProperties(file: File): Map<String, String> {
        // The java.io.File is converted to a kotlinx-io Path through its path string, because the
        // loader expects that type.
        val filePath = Path(file.path)
        return InstallationFinder.loadProperties(filePath)
    }
}
