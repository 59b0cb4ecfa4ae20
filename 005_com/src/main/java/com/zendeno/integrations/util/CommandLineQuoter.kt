/*
 * Guards Windows-only native helpers. Each call first checks the platform and a caller-given or
 * ambient check, then calls native code. Any Throwable is printed and swallowed, so callers never
 * see the failure.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.agent.InstallationLocator
import com.zendeno.integrations.ide.getDebugCheck

object CommandLineQuoter {
    fun isPidAvailable(): Boolean = getPid0()

    @JvmStatic
    fun init() {
    }

    private fun allowSetForeground(pid: Int): Boolean = allowSetForegroundWindow0(pid)

    /**
     * Does nothing unless on Windows, pid is nonzero and isDebugCheck returns true; the native
     * result is discarded.
     */
    fun allowForeground(pid: Int, isDebugCheck: () -> Boolean) {
        if (InstallationLocator.isWindows()) {
            if (pid != 0) {
                if (isDebugCheck()) {
                    try {
                        allowSetForeground(pid)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
        }
    }

    fun getShortPath(directory: String): String {
        if (InstallationLocator.isWindows()) {
            if (getDebugCheck().invoke()) {
                try {
                    return getShortPathName0(directory)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
        // Reached on other platforms, on a false check or after a native failure, so the input
        // path comes back unchanged.
        return directory
    }
}
