/*
 * Loads the platform's native helper library from an install directory at most once per process.
 * The file name is chosen from the OS checks and the architecture read at class init. It is then
 * looked up in the directory and in its lib subfolder. loadAttempted is set before anything can
 * fail, so a failed or skipped attempt is not retried and every later call just returns the stored
 * result.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.agent.InstallationLocator
import java.io.File

object NativeLibLoader {
    private val is64Bit: Boolean
    private val osArch: String

    private var loadAttempted = false
    private var loaded = false

    @JvmStatic
    @Synchronized
    fun loadLibrary(installDir: File?): Boolean {
        if (!loadAttempted) {
            loadAttempted = true
            if (installDir != null) {
                try {
                    // Alpine cases are tested before the general Linux case of the same
                    // architecture, so the musl build is chosen whenever both checks hold; other
                    // platforms get no file and load nothing.
                    val fileName: String? = when {
                        InstallationLocator.isWindows() -> "winhelper${if (is64Bit) "64" else "32"}.dll"
                        InstallationLocator.isAlpineLinux() && isAmd64() -> "libjphelper-linux_musl-x64.so"
                        InstallationLocator.isLinux() && isAmd64() -> "libjphelper-linux-x64.so"
                        InstallationLocator.isLinux() && isX86() -> "libjphelper-linux-x86.so"
                        InstallationLocator.isAlpineLinux() && isAarch64() -> "libjphelper-linux_musl-aarch64.so"
                        InstallationLocator.isLinux() && isAarch64() -> "libjphelper-linux-aarch64.so"
                        else -> null
                    }
                    if (fileName != null) {
                        var lib = File(installDir, fileName)
                        if (!lib.isFile) {
                            lib = File(installDir, "lib/$fileName")
                        }
                        if (lib.isFile) {
                            System.load(lib.absolutePath)
                            loaded = true
                        }
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
        return loaded
    }

    /**
     * For example "x86" or "i386" count as x86, while "x86_64" does not because it contains 64.
     */
    private fun isX86(): Boolean = osArch.contains("86") && !osArch.contains("64")

    private fun isAmd64(): Boolean = osArch == "amd64" || osArch == "x86_64"

    private fun isAarch64(): Boolean = osArch == "aarch64"

    init {
        // A missing data-model property is treated as 64-bit, which gives winhelper64.dll on
        // Windows.
        is64Bit = System.getProperty("sun.arch.data.model", "64") == "64"
        osArch = System.getProperty("os.arch", "")
    }
}
