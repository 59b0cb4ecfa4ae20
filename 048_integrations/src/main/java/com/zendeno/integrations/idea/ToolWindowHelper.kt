/*
 * Looks up tool window tabs by the panel type they hold, and either reopens a session's tab or
 * registers the session anew, depending on whether its panel is still open.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.zendeno.integrations.commands.AbstractProfilingCommand

/**
 * Disposes every panel in the tool window that is a ToolWindowPanel or a subclass;
 * their contents are not removed here.
 */
fun disposeAllPanels(project: Project) {
    val contents = getContentsByPanelType<ToolWindowPanel>(project)
    contents.keys.forEach { Disposer.dispose(it) }
}

/**
 * Keeps only tabs whose component is T or a subclass; because the map is keyed by panel, two tabs
 * sharing one component collapse to a single entry, and the later tab wins.
 */
inline fun <reified T : ToolWindowPanel> getContentsByPanelType(project: Project): Map<T, Content> {
    val contentManager = getToolWindow2(project).contentManager
    return contentManager.contents
        .filter { T::class.java.isAssignableFrom(it.component.javaClass) }
        .map { Pair(it.component as T, it) }.toMap()
}

/**
 * If a tab with this panel's id is open, it is activated and the toolbar is re-attached
 * afterwards; otherwise SessionManager gets the request and the session.
 */
fun showCommandInSession(request: AbstractProfilingCommand, session: ProfilingRunSession) {
    val project = session.project
    val openPanelAndContent = session.panel.findContent(project)

    if (openPanelAndContent != null) {
        // Panel is still open
        val (panel, content) = openPanelAndContent
        activateContent(project, content) { panel.toolbar.attach() }
    } else {
        SessionManager.getInstance().registerSession(request, session)
    }
}

/**
 * Matches on panelId rather than identity, so it may return a different panel instance with the
 * same id; null when no such tab exists.
 */
internal fun ToolWindowPanel.findContent(project: Project): Pair<ToolWindowPanel, Content>? {
    val existingContent = getContentsByPanelType<ToolWindowPanel>(project).entries
        .find { it.key.panelId == panelId } ?: return null
    return Pair(existingContent.key, existingContent.value)
}
