/*
 * Activates an AWT window on Linux through native calls. setActive continues only for a non-null
 * window, when loadJpHelper returns true and a one-time native init has succeeded. It then reads
 * the native window id and asks for that window to be made active. Native error codes other than 0
 * go to stderr, and thrown errors are printed and swallowed.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.agent.InstallationLocator
import java.awt.Window

object XWindowActivation {
    /**
     * init0 runs at most once: after a failed attempt, initialized stays false and every later
     * setActive quietly does nothing.
     */
    private var initAttempted = false
    private var initialized = false

    @JvmStatic
    private external fun init0(): Int

    @JvmStatic
    private external fun getWindowId0(window: Window): Long

    @JvmStatic
    private external fun setActiveId0(windowId: Long): Int

    @JvmStatic
    private fun activateWindowId(windowId: Long, loadJpHelper: () -> Boolean) {
        // An id of 0 is skipped, and the platform and helper checks are repeated here because this
        // method guards itself.
        if (windowId != 0L) {
            if (InstallationLocator.isLinux()) {
                if (loadJpHelper()) {
                    try {
                        val err = setActiveId0(windowId)
                        if (err != 0) {
                            System.err.println("XWindowActivation error: $err")
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    @JvmStatic
    fun setActive(window: Window?, loadJpHelper: () -> Boolean) {
        if (window == null) return
        if (InstallationLocator.isLinux()) {
            if (loadJpHelper()) {
                if (ensureInitialized()) {
                    try {
                        activateWindowId(getWindowId0(window), loadJpHelper)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Synchronized so concurrent first callers cannot run init0 twice.
     */
    @Synchronized
    private fun ensureInitialized(): Boolean {
        if (!initAttempted) {
            initAttempted = true
            try {
                val err = init0()
                if (err == 0) {
                    initialized = true
                } else {
                    System.err.println("XWindowActivation init error: $err")
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
        return initialized
    }
}
