/*
 * Loads a platform-specific helper library from the native library directory. Windows and the
 * listed Linux architectures have a file name; every other platform ends with nothing loaded.
 */
package com.zendeno.frontend.descriptors

import com.welneria.framework.listener.NativeLibraries
import com.zendeno.agent.AgentEnvironment
import java.io.File

private var loaded = false
private var attempted = false

// Loading is attempted only once, as soon as the native library directory is known
@Synchronized
private fun loadLibrary(): Boolean {
    // While the directory is still null, `attempted` stays false, so later calls try again.
    if (!attempted) {
        val directory = NativeLibraries.nativeLibDir
        if (directory != null) {
            // The attempt is marked before loading, so a failing `System.load` is never retried
            // and later calls simply return false.
            attempted = true
            try {
                val fileName = when {
                    AgentEnvironment.isWindows() -> "winhelper.dll"
                    AgentEnvironment.isLinuxX64() ||
                        AgentEnvironment.isLinuxX86() ||
                        AgentEnvironment.isLinuxAarch64() -> "libjphelper.so"
                    else -> null
                }
                if (fileName != null) {
                    val library = File(directory, fileName)
                    System.load(library.absolutePath)
                    loaded = true
                }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }
    // `@Synchronized` on this top-level function locks the file's class, so concurrent callers see
    // consistent flags.
    return loaded
}

fun ensureLoaded(): Boolean = loadLibrary()
