/*
 * Runnable that removes a tool window tab's content from the window's content manager and disposes
 * it.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.Content

internal class ContentRemover(
    private val entry: Map.Entry<ToolWindowPanel, Content>,
    private val window: ToolWindow
) : Runnable {
    override fun run() {
        window.contentManager.removeContent(entry.value, true)
    }
}
