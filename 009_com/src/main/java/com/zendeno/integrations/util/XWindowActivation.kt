/*
 * Brings a window to the front on Linux through native methods, with the native side set up at
 * most once. Each public method first calls the caller's loadJpHelper callback and stops if it
 * returns false. getWindowId and setActive(Window) also need ensureInitialized to succeed before
 * calling native code. Native error codes are printed to stderr, and thrown errors are printed
 * rather than passed on.
 */
package com.zendeno.integrations.util

import java.awt.Window

/**
 * Activates a window on Linux through the native helper library.
 */
object XWindowActivation {
    /**
     * initAttempted makes init0 run at most once, even if it fails. initSucceeded holds that
     * result, and both flags are guarded by the synchronized ensureInitialized.
     */
    private var initAttempted = false
    private var initSucceeded = false

    // Returns 0 on success, otherwise a native error code
    @JvmStatic
    private external fun init0(): Int

    @JvmStatic
    private external fun getWindowId0(window: Window): Long

    // Returns 0 on success, otherwise a native error code
    @JvmStatic
    private external fun setActiveId0(windowId: Long): Int

    @JvmStatic
    fun setActive(windowId: Long, loadJpHelper: () -> Boolean) {
        // A window id of 0 is treated as having no window.
        if (windowId == 0L || !InstallationFinder.isLinux()) return

        if (!loadJpHelper()) return

        try {
            val result = setActiveId0(windowId)

            if (result != 0) {
                System.err.println("XWindowActivation error: $result")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun getWindowId(window: Window?, loadJpHelper: () -> Boolean): Long? {
        if (window == null || !InstallationFinder.isLinux()) return null

        if (!loadJpHelper()) return null
        if (!ensureInitialized()) return null

        try {
            return getWindowId0(window)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return null
    }

    @JvmStatic
    fun setActive(window: Window?, loadJpHelper: () -> Boolean) {
        if (window == null || !InstallationFinder.isLinux()) return

        if (!loadJpHelper()) return
        if (!ensureInitialized()) return

        try {
            // The id goes through the Long overload, so loadJpHelper runs a second time.
            setActive(getWindowId0(window), loadJpHelper)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @Synchronized
    private fun ensureInitialized(): Boolean {
        // After a failed init, later calls return false without trying again.
        if (!initAttempted) {
            initAttempted = true

            try {
                val initResult = init0()

                if (initResult == 0) {
                    initSucceeded = true
                } else {
                    System.err.println("XWindowActivation init error: $initResult")
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        return initSucceeded
    }
}
