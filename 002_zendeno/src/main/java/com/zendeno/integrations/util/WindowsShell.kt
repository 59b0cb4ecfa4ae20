package com.zendeno.integrations.util

import com.zendeno.platform.PlatformDetector as Platform

object WindowsShell {

    val hasProcessId get() = getPid0()

    @JvmStatic
    fun initialize() {
    }

    private fun allowForegroundWindow(processId: Int): Boolean =
        allowSetForegroundWindow0(processId)

    fun allowSetForegroundWindowIf(processId: Int, check: () -> Boolean) {
        // Process id 0 is skipped, and the check runs only on Windows.
        if (!Platform.isWindows() || processId == 0) { return }
        if (check()) {
            try {
                allowForegroundWindow(processId)
            } catch (th: Throwable) {
                th.printStackTrace()
            }
        }
    }

    fun getShortPath(path: String): String {
        // The original path is returned unchanged off Windows, when the host's check (debugCheck,
        // which loads the native library) fails, or when the native call throws.
        if (!Platform.isWindows() || !debugCheck())
            return path

        return try {
            getShortPathName0(path)
        } catch (th: Throwable) {
            th.printStackTrace()
            path
        }
    }

}
