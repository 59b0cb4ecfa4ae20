package com.zendeno.integrations.idea

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WindowManager
import com.zendeno.integrations.util.ZendeNoLocator
import com.zendeno.integrations.util.debugCheck
import com.zendeno.integrations.util.IdeDetector
import com.zendeno.integrations.util.XWindowActivation

/**
 * Raise the project's window to the front. Auto-request-focus is enabled while doing so,
 * and on X11 the window is additionally activated natively.
 */
fun activateWindow(project: Project) {
    // Native support is loaded before the window is touched.
    IdeDetector.loadFrom(ZendeNoLocator.getExecutablePath()?.let { java.io.File(ZendeNoLocator.getInstallDirectory(it)) })

    val window = WindowManager.getInstance().suggestParentWindow(project)

    if (window != null) {
        val isAutoRequestFocus = window.isAutoRequestFocus
        // Auto-request-focus is forced on for toFront and then restored, so the window's own
        // setting is left as it was.
        window.isAutoRequestFocus = true
        window.toFront()
        window.isAutoRequestFocus = isAutoRequestFocus

        // On X11 the window is additionally activated natively.
        if (ZendeNoLocator.isLinux()) {
            XWindowActivation.setActive(window, debugCheck)
        }
    }
}
