/*
 * Wraps native Windows helpers so callers fall back instead of failing when the library is missing
 * or a native call throws. loadLibrary tries once per process and caches the result.
 * requestForeground calls native code only on Windows with a nonzero process id and a loaded
 * library. getShortPath returns its input unless it is on Windows, the feature predicate is true
 * and the native call succeeds.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.dialogs.IntegrationSettings
import com.zendeno.integrations.serialization.FeatureFlagHolder
import java.io.File

object NativeWindows {
  /**
   * Set on the first call even if loading fails, so a later call with a different baseDir does not
   * retry.
   */
  private var loadAttempted = false
  private var loadSucceeded = false

  @JvmStatic
  fun initialize() {
  }

  fun getPid(): Boolean {
    return getPid0()
  }

  private fun allowSetForeground(processId: Int): Boolean {
    return allowSetForegroundWindow0(processId)
  }

  fun requestForeground(processId: Int, loadWin32Library: () -> Boolean) {
    if (IntegrationSettings.isWindows() && processId != 0) {
      if (loadWin32Library()) {
        try {
          allowSetForeground(processId)
        } catch (e: Throwable) {
          e.printStackTrace()
        }
      }
    }
  }

  fun getShortPath(longPath: String): String {
    if (IntegrationSettings.isWindows() && FeatureFlagHolder.getPredicate().invoke()) {
      try {
        return getShortPathName0(longPath)
      } catch (e: Throwable) {
        e.printStackTrace()
      }
    }
    return longPath
  }

  @JvmStatic
  @Synchronized
  fun loadLibrary(baseDir: File?): Boolean {
    if (!loadAttempted) {
      loadAttempted = true
      try {
        if (baseDir != null) {
          // On a 64-bit JVM it looks for winhelper64.dll in baseDir, then in baseDir/lib.
          val libName = "winhelper" + (if (is64Bit) "64" else "32") + ".dll"
          var library = File(baseDir, libName)
          if (!library.isFile) library = File(baseDir, "lib/$libName")
          if (library.isFile) {
            System.load(library.absolutePath)
            // This is reached only after System.load returns, so a load that throws leaves the
            // result false.
            loadSucceeded = true
          }
        }
      } catch (e: Throwable) {
        e.printStackTrace()
      }
    }
    return loadSucceeded
  }
}
