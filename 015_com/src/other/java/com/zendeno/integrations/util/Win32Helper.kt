/*
 * Exposes Windows-only native helpers for process foreground rights and short path names. Callers
 * supply or trigger library loading, and each failure is printed rather than thrown.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.library.LibraryLoaders
import com.zendeno.integrations.platform.Platform

object Win32Helper {

  fun isPidAvailable() = getPid0()


  // Empty; calling it only triggers initialization of this object
  @JvmStatic
  fun initialize() {
  }

  private fun allowForegroundWindow(processId: Int) = allowSetForegroundWindow0(processId)

  fun allowSetForeground(processId: Int, loadWin32Library: () -> Boolean) {
    // A process id of 0 is skipped. The loader callback runs only on Windows with a non-zero id,
    // so other platforms never try to load the library.
    if (Platform.isWindows() && processId != 0 && loadWin32Library()) {
      try {
        allowForegroundWindow(processId)
      } catch (throwable: Throwable) {
        throwable.printStackTrace()
      }
    }
  }

  fun getShortPath(longPath: String): String {
    // win32Loader() returns a function, which is invoked at once to load the library and report
    // success.
    if (Platform.isWindows() && LibraryLoaders.win32Loader()()) {
      try {
        return getShortPathName0(longPath)
      } catch (throwable: Throwable) {
        throwable.printStackTrace()
      }
    }
    // Off Windows, when loading fails, or after an exception, the input path comes back unchanged.
    return longPath
  }
}
