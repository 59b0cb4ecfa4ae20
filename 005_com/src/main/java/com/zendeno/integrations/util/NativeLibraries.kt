/*
 * Loads a platform-specific helper native library at most once per JVM and reports whether it is
 * loaded. The file name comes from the OS, the JVM bitness and the CPU architecture; platforms
 * with no matching name load nothing.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.platform.Platform
import java.io.File

object NativeLibraries {
    /**
     * Treated as 64-bit when the property is absent.
     */
    private val IS_64_BIT = System.getProperty("sun.arch.data.model", "64") == "64"
    private val OS_ARCH = System.getProperty("os.arch", "")

    /**
     * Set on the first call whatever the outcome, so a skipped or failed load is never retried;
     * both flags are guarded by the synchronized loader.
     */
    private var libraryLoadAttempted = false
    private var libraryLoaded = false

    @JvmStatic
    @Synchronized
    fun loadNativeLibrary(homeDir: File?): Boolean {
        if (!libraryLoadAttempted) {
            libraryLoadAttempted = true
            if (homeDir != null) {
                try {
                    var libraryName: String? = null
                    if (Platform.isWindows()) {
                        libraryName = "winhelper" + (if (IS_64_BIT) "64" else "32") + ".dll"
                    } else if (Platform.isLinux() && isAmd64()) {
                        libraryName = "libjphelper-linux-x64.so"
                    } else if (Platform.isLinux() && isX86()) {
                        libraryName = "libjphelper-linux-x86.so"
                    }
                    if (libraryName != null) {
                        var library = File(homeDir, libraryName)
                        // The library is looked for directly in the home directory first, then in
                        // its lib subdirectory.
                        if (!library.isFile) {
                            library = File(homeDir, "lib/$libraryName")
                        }
                        if (library.isFile) {
                            System.load(library.absolutePath)
                            libraryLoaded = true
                        }
                    }
                } catch (t: Throwable) {
                    // Any failure, including an error thrown by System.load, is printed and leaves
                    // libraryLoaded false.
                    t.printStackTrace()
                }
            }
        }
        return libraryLoaded
    }

    private fun isX86(): Boolean {
        // Matches names such as x86 or i386, but excludes any name containing 64, such as x86_64.
        return OS_ARCH.contains("86") && !OS_ARCH.contains("64")
    }

    private fun isAmd64(): Boolean {
        return OS_ARCH == "amd64" || OS_ARCH == "x86_64"
    }
}
