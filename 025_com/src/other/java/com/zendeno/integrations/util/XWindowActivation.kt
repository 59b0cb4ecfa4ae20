/*
 * On Linux, activates an AWT window through native code. setActive gets the window's native id and
 * hands it to activateById, which calls the native activation. Native initialization runs once
 * under synchronization, and its result is cached so later calls reuse it. Nonzero native results
 * and thrown errors go to stderr instead of propagating.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.agentpath.PathNormalizer
import java.awt.Window

object XWindowActivation {

    @JvmStatic private external fun getWindowId0(window: Window): Long
    @JvmStatic private external fun init0(): Int
    @JvmStatic private external fun setActiveId0(windowId: Long): Int

    @JvmStatic
    fun setActive(window: Window?, loadJpHelper: () -> Boolean) {
        if (window != null && PathNormalizer.isLinux && loadJpHelper() && initialize()) {
            try {
                val windowId = getWindowId0(window)
                activateById(windowId, loadJpHelper)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    @JvmStatic
    private fun activateById(windowId: Long, loadJpHelper: () -> Boolean) {
        // An id of 0 is skipped, and loadJpHelper is called again here even though setActive
        // already called it.
        if (windowId != 0L && PathNormalizer.isLinux && loadJpHelper()) {
            // not strictly necessary to initialize, setActive() will do this anyways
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

    private var initialized: Boolean = false
    private var initSucceeded: Boolean = false

    @Synchronized private fun initialize(): Boolean = if (initialized) {
        initSucceeded
    } else {
        // The flag is set before init0 runs, so a failing or throwing init is never retried and
        // initSucceeded stays false.
        initialized = true
        try {
            val result = init0()
            (result == 0).also { initSucceeded = it }.also { if (!it) System.err.println("XWindowActivation init error: $result") }
        } catch (t: Throwable) {
            t.printStackTrace()
            false
        }
    }

}
