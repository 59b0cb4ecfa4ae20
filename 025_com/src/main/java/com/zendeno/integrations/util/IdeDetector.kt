package com.zendeno.integrations.util

import com.zendeno.integrations.agentpath.PathNormalizer
import java.io.File

object IdeDetector {

    /**
     * Assumes 64-bit when the property is absent.
     */
    private val is64Bit = System.getProperty("sun.arch.data.model", "64") == "64"

    private val osArch = System.getProperty("os.arch", "")

    /**
     * Matches names like "x86" or "i386" but rejects "x86_64".
     */
    private fun isX86(): Boolean = "86" in osArch && "64" !in osArch

    private fun isAmd64(): Boolean = osArch == "amd64" || osArch == "x86_64"

    private var loadAttempted = false
    private var loaded = false

    /**
     * Loads the native helper library for the current platform from the given
     * directory or its "lib" subdirectory. Only the first call tries to load it.
     * Returns whether the library has been loaded.
     */
    @Synchronized
    @JvmStatic
    fun loadFrom(libPath: File?): Boolean {
        // loadAttempted is set before any loading, so a failed or skipped load (null path, missing
        // file, exception) is never retried. Later calls return the first result whatever libPath
        // they pass.
        if (!loadAttempted) {
            loadAttempted = true
            if (libPath != null) {
                try {
                    val fileName = when {
                        PathNormalizer.isWindows -> "winhelper${ if (is64Bit) "64" else "32" }.dll"
                        // Checked before the plain Linux case, so the musl build wins when both
                        // flags are true.
                        PathNormalizer.isMusl && isAmd64() -> "libjphelper-linux_musl-x64.so"
                        PathNormalizer.isLinux && isAmd64() -> "libjphelper-linux-x64.so"
                        PathNormalizer.isLinux && isX86() -> "libjphelper-linux-x86.so"
                        else -> null
                    }
                    // Other platforms and architectures have no library, so the result stays
                    // false.
                    if (fileName != null) {
                        val libRoot = File(libPath, fileName)
                        // Prefers the file directly in libPath and falls back to libPath/lib.
                        val fullPath =  if (libRoot.isFile) libRoot
                                        else File(libPath, "lib/$fileName")
                        if (fullPath.isFile) {
                            System.load(fullPath.absolutePath)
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
     * Whether the native helper could be loaded from the given directory, so that windows of the
     * IDE can be brought to the front and short paths be resolved.
     */
    @JvmStatic
    fun isInjectable(libPath: String?): Boolean = loadFrom(libPath?.let { File(it) })

}
