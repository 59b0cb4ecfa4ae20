/*
 * Helpers for the "ZendeNo" tool window: they find content by the type of its component, look the
 * window up by ID, and select and activate a given content.
 */
package com.zendeno.integrations.idea

import com.intellij.execution.ExecutionManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent

const val TOOL_WINDOW_ID = "ZendeNo"

inline fun <reified T : JComponent> ContentManager.getContentsOfType(): Map<T, Content> {
    // Keeps contents whose component is T or a subclass, keyed by that component. If two contents
    // share one component, associateBy keeps the last.
    return contents.filter { T::class.java.isAssignableFrom(it.component.javaClass) }.associateBy { it.component as T }
}

fun getToolWindow2(project: Project): ToolWindow {
    val executionManager = ExecutionManager.getInstance(project)
    executionManager.contentManager
    return ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)
}

fun activateContent(project: Project, content: Content, function: (() -> Unit)? = null) {
    val window = getToolWindow2(project)
    // Selects the content and requests focus for it before the window is activated. The optional
    // callback is passed to activate as a Runnable.
    window.contentManager.setSelectedContent(content, true)
    window.activate(function?.let { Runnable(it) })
}
