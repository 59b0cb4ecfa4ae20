/*
 * Guards native helper calls with Windows checks. Short path lookup returns the original path on
 * other platforms, when ideCheck() is false, or on any error.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.agentpath.PathNormalizer
import com.zendeno.integrations.serialization.ideCheck

object IdeLockUtil {
    fun isPidAvailable(): Boolean = getPid0()

    @JvmStatic
    fun doNothing() {}

    private fun allowForeground(pid: Int): Boolean = allowSetForegroundWindow0(pid)

    fun allowSetForeground(pid: Int, loadWin32Library: () -> Boolean) {
        // A pid of 0 is skipped, and because && short-circuits, loadWin32Library runs only on
        // Windows with a non-zero pid.
        if (pid != 0 && PathNormalizer.isWindows && loadWin32Library()) {
            try {
                allowForeground(pid)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    fun shortPathName(longPath: String): String =
        if (PathNormalizer.isWindows && ideCheck()) {
            try {
                getShortPathName0(longPath)
            } catch (t: Throwable) {
                t.printStackTrace()
                longPath
            }
        } else longPath
}
