/*
 * Loads a platform-specific native helper library from a given directory at most once per JVM and
 * reports whether it loaded. Windows picks the 32- or 64-bit DLL by JVM data model. Linux picks
 * the x64 or x86 shared object by os.arch. Other platforms load nothing.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.platform.Platform
import java.io.File

/**
 * Utility class for loading the native helper library: winhelper32.dll or winhelper64.dll on Windows,
 * libjphelper-linux-x64.so or libjphelper-linux-x86.so on Linux.
 */
object NativeLibraryLoader {
  /**
   * A missing sun.arch.data.model property counts as 64-bit.
   */
  private val is64Bit = System.getProperty("sun.arch.data.model", "64") == "64"
  private val osArch = System.getProperty("os.arch", "")

  /**
   * Set on the first call whatever happens. A first call with a null directory, or a failed load,
   * therefore makes every later call return false without retrying.
   */
  private var libraryAttempted = false
  private var libraryLoaded = false


  @JvmStatic
  @Synchronized
  fun loadNativeLibrary(nativeLibDir: File?): Boolean {
    if (!libraryAttempted) {
      libraryAttempted = true
      if (nativeLibDir != null) {
        try {
          val libName = when {
            Platform.isWindows() -> "winhelper" + (if (is64Bit) "64" else "32") + ".dll"
            Platform.isLinux() && isAmd64() -> "libjphelper-linux-x64.so"
            Platform.isLinux() && isX86() -> "libjphelper-linux-x86.so"
            else -> null
          }
          if (libName != null) {
            val libFile = File(nativeLibDir, libName)
            // Looks in the directory itself first, then in its lib subdirectory.
            val actualLibFile = if (libFile.isFile) libFile else File(nativeLibDir, "lib/$libName")
            if (actualLibFile.isFile) {
              System.load(actualLibFile.absolutePath)
              libraryLoaded = true
            }
          }
        } catch (throwable: Throwable) {
          throwable.printStackTrace()
        }
      }
    }
    return libraryLoaded
  }

  /**
   * For example, i386 and x86 match, while x86_64 is excluded because it contains 64.
   */
  private fun isX86() = osArch.contains("86") && !osArch.contains("64")

  /**
   * Only these two exact os.arch values count as 64-bit Intel.
   */
  private fun isAmd64() = osArch == "amd64" || osArch == "x86_64"
}
