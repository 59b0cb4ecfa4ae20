/*
 * Loads a platform-specific native helper library from the directory SystemUtil reports, at most
 * once per process. Two flags guarded by the object's monitor record whether a load was attempted
 * and whether it worked. loadHelperLibrary is the public entry and returns whether the library is
 * loaded.
 */
package com.zendeno.frontend.ide

import com.welneria.framework.platform.SystemUtil
import com.zendeno.agent.AgentEnvironment
import java.io.File

/**
 * Loads the platform native helper library (libjphelper.so / winhelper.dll) once.
 */
object NativeHelperLoader {

    private var libraryLoaded: Boolean = false

    private var libraryAttempted: Boolean = false

    @JvmStatic
    @Synchronized
    private fun loadNativeLibrary(): Boolean {
        if (libraryAttempted) return libraryLoaded
        // When no directory is available, libraryAttempted stays false, so a later call tries
        // again.
        val dir = SystemUtil.getNativeLibDir() ?: return libraryLoaded
        libraryAttempted = true
        try {
            // On a platform other than Windows or Linux x64/x86, the attempt is already recorded,
            // so this returns false now and on every later call.
            val name = when {
                AgentEnvironment.isWindows() -> "winhelper.dll"
                AgentEnvironment.isLinuxX64() || AgentEnvironment.isLinuxX86() -> "libjphelper.so"
                else -> return libraryLoaded
            }
            java.lang.System.load(File(dir, name).absolutePath)
            libraryLoaded = true
        } catch (error: Throwable) {
            error.printStackTrace()
        }
        return libraryLoaded
    }

    @JvmStatic
    fun loadHelperLibrary(): Boolean = loadNativeLibrary()
}
