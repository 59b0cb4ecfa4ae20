/*
 * Loads a native helper library for the platform, at most once, and records the outcome in two
 * file-level flags. loadHelperLibrary delegates to a synchronized loader, so concurrent callers
 * share a single attempt.
 */
package com.zendeno.frontend.datarequest

import com.welneria.framework.util.ApplicationPaths
import com.zendeno.agent.AgentEnvironment
import java.io.File

/*
 * 本地辅助库加载与状态管理
 */
private var loaded = false
private var attempted = false

@Synchronized
private fun loadLibrary(): Boolean {
    if (!attempted) {
        // With no directory, attempted stays false, so a later call retries. After an unsupported
        // platform or a failed load, attempted is true and loaded stays false for good.
        val dir = ApplicationPaths.nativeLibraryDir ?: return loaded
        attempted = true
        try {
            val fileName = when {
                AgentEnvironment.isWindows() -> "winhelper.dll"
                AgentEnvironment.isLinuxX64() -> "libjphelper.so"
                AgentEnvironment.isLinuxX86() -> "libjphelper.so"
                else -> null
            }
            fileName?.let {
                val libFile = File(dir, it)
                System.load(libFile.absolutePath)
                loaded = true
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
    return loaded
}

fun loadHelperLibrary(): Boolean = loadLibrary()
