/*
 * Brings a given process or the current application to the front on macOS and does nothing
 * elsewhere. Both public methods lock the same object, so their calls never overlap, and each
 * catches every failure.
 */
package com.zendeno.integrations.util

import java.awt.Desktop

object ForegroundActivator {

    // Implemented by the native macOS helper library.
    @JvmStatic
    private external fun activateProcess0(pid: Int)

    // Delegates to the native macOS helper.
    private fun activateProcess(pid: Int) {
        activateProcess0(pid)
    }

    @Synchronized
    fun activateIfAllowed(pid: Int, check: () -> Boolean) {
        // check() is evaluated last, so it is skipped off macOS or when pid is 0.
        if (InstallationFinder.isMacOs() && pid != 0 && check()) {
            try {
                activateProcess(pid)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    @Synchronized
    fun bringToForeground() {
        if (InstallationFinder.isMacOs()) {
            try {
                Desktop.getDesktop().requestForeground(false)
            } catch (e: Throwable) {
            }
        }
    }
}
