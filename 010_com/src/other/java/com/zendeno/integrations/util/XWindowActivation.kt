/*
 * Brings AWT windows to the front on X11 through native calls. Every public call first checks its
 * input, Platform.isX11() and the caller's loadJpHelper, and stops unless all of them pass. The
 * Window overloads also need ensureInitialized, which runs init0 once and caches the outcome.
 * Failures are printed and never thrown; getWindowId returns null instead.
 */
package com.zendeno.integrations.util

import java.awt.Window
import kotlin.jvm.JvmStatic

/**
 * X11 specific window activation using JNI.
 */
object XWindowActivation {
    /**
     * Set before init0 runs, so a failed init is not retried.
     */
    private var initAttempted = false
    private var initialized = false

    @JvmStatic
    private external fun init0(): Int

    @JvmStatic
    private external fun getWindowId0(window: Window): Long

    @JvmStatic
    private external fun setActiveId0(windowId: Long): Int

    /**
     * Activates the native window with the given id; an id of 0 is ignored.
     */
    @JvmStatic
    fun setActive(windowId: Long, loadJpHelper: () -> Boolean) {
        // Short-circuit order means loadJpHelper runs only for a non-zero id on X11; unlike the
        // Window overloads, this one skips ensureInitialized.
        if (windowId != 0L && Platform.isX11() && loadJpHelper()) {
            try {
                val result = setActiveId0(windowId)
                if (result != 0) {
                    System.err.println("XWindowActivation error: $result")
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun getWindowId(window: Window?, loadJpHelper: () -> Boolean): Long? {
        if (window != null && Platform.isX11() && loadJpHelper() && ensureInitialized()) {
            try {
                return getWindowId0(window)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
        return null
    }

    @JvmStatic
    fun setActive(window: Window?, loadJpHelper: () -> Boolean) {
        if (window != null && Platform.isX11() && loadJpHelper() && ensureInitialized()) {
            try {
                // A returned id of 0 makes the inner call do nothing; loadJpHelper is invoked a
                // second time there.
                setActive(getWindowId0(window), loadJpHelper)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Synchronized so that concurrent first callers run init0 only once.
     */
    @Synchronized
    private fun ensureInitialized(): Boolean {
        if (!initAttempted) {
            initAttempted = true
            try {
                val status = init0()
                if (status == 0) {
                    initialized = true
                } else {
                    System.err.println("XWindowActivation init error: $status")
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
        return initialized
    }
}
