/*
 * Activates an AWT window under X11 on Linux through native calls. The caller loads the helper
 * library with loadJpHelper. Then init0 runs once under a lock, the window's native id is fetched,
 * and that id is passed to setActiveId0.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.platform.Platform
import java.awt.Window

object XWindowActivation {

  /**
   * These form a one-shot latch: a failed init0 is never retried, and every later call sees
   * initialized as false.
   */
  private var initAttempted: Boolean = false
  private var initialized: Boolean = false


  @JvmStatic
  private external fun init0(): Int

  @JvmStatic
  private external fun getWindowId0(window: Window): Long

  @JvmStatic
  private external fun setActiveId0(windowId: Long): Int


  @JvmStatic
  private fun setActiveWindowId(windowId: Long, loadJpHelper: () -> Boolean) {
    // An id of 0 is skipped. Non-zero return codes from setActiveId0 are printed, not thrown.
    if (windowId != 0L && Platform.isLinux() && loadJpHelper()) {
      try {
        val ret = setActiveId0(windowId)
        if (ret != 0) {
          System.err.println("XWindowActivation error: $ret")
        }
      } catch (throwable: Throwable) {
        throwable.printStackTrace()
      }
    }
  }

  @JvmStatic
  fun setActive(window: Window?, loadJpHelper: () -> Boolean) {
    // The order matters because of short-circuiting: init0 runs only after the library has loaded,
    // so the native methods are already linked when it is called.
    if (window != null && Platform.isLinux() && loadJpHelper() && ensureInitialized()) {
      try {
        // The loader callback runs again inside setActiveWindowId, so it is invoked twice on each
        // activation.
        setActiveWindowId(getWindowId0(window), loadJpHelper)
      } catch (throwable: Throwable) {
        throwable.printStackTrace()
      }
    }
  }

  @Synchronized
  private fun ensureInitialized(): Boolean {
    if (!initAttempted) {
      initAttempted = true

      try {
        // Only a return of 0 marks success; any other code is printed and left permanent by the
        // latch.
        val ret = init0()
        if (ret == 0) {
          initialized = true
        } else {
          System.err.println("XWindowActivation init error: $ret")
        }
      } catch (throwable: Throwable) {
        throwable.printStackTrace()
      }
    }

    return initialized
  }
}
