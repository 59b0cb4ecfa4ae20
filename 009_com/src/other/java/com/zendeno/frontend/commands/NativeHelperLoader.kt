/*
 * Loads a native helper library for the current platform from the NativePaths library directory,
 * at most once, and reports whether it is loaded. loadHelperLibrary is the public entry point.
 */
@file:JvmName("NativeHelperLoader")

package com.zendeno.frontend.commands

import com.welneria.framework.util.NativePaths
import com.zendeno.agent.AgentEnvironment

import java.io.File

private var helperLoadAttempted = false
private var helperLoaded = false

@Synchronized
private fun loadNativeHelper(): Boolean {
    if (!helperLoadAttempted) {
        val dir = NativePaths.libraryDirectory
        // The attempt is only marked when the directory is known, so a null directory lets a later
        // call try again.
        if (dir != null) {
            helperLoadAttempted = true
            try {
                var s: String? = null
                if (AgentEnvironment.isWindows()) {
                    s = "winhelper.dll"
                } else if (AgentEnvironment.isMacOS()) {
                    s = "libjphelper.dylib"
                } else if (AgentEnvironment.isLinuxX64() || AgentEnvironment.isLinuxX86() || AgentEnvironment.isLinuxAarch64()) {
                    s = "libjphelper.so"
                }
                // On other platforms s stays null and the function returns false. A failing
                // System.load prints its stack trace and also returns false, and it is not retried
                // because the attempt is already marked.
                if (s != null) {
                    System.load(File(dir, s).absolutePath)
                    helperLoaded = true
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }
    return helperLoaded
}

/**
 * Loads the native helper library.
 */
fun loadHelperLibrary(): Boolean {
    return loadNativeHelper()
}
