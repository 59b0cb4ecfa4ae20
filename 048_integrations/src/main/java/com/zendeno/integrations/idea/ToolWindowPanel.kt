/*
 * Tool window tab panel for a profiling run session, filled by a FrontendPanel that carries a
 * close-tab action. removeFromToolWindow finds the tab holding this panel and removes it later on
 * the event thread; dispose releases the FrontendPanel.
 */
package com.zendeno.integrations.idea

import com.intellij.ide.actions.CloseTabToolbarAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.content.Content
import java.awt.BorderLayout

abstract class ToolWindowPanel(
    val panelId: String,
    val title: String,
    val session: ProfilingRunSession
) : NonOpaquePanel(), Disposable {

    val toolbar: FrontendPanel = FrontendPanel(this.session, object : CloseTabToolbarAction() {
        override fun actionPerformed(event: AnActionEvent) {
            content.manager.removeContent(content, true)
        }
    })

    /**
     * Must be assigned before the close action fires, otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var content: Content

    val project: Project
        get() = session.project

    override fun dispose() {
        toolbar.dispose()
    }

    fun removeFromToolWindow() {
        val toolWindow = getToolWindow2(project)
        val contentManager = getToolWindow2(project).contentManager

        // Contents are keyed by their panel component; if one panel sat in several contents, only
        // the last would be kept.
        val entry = contentManager.contents
            .filter { ToolWindowPanel::class.java.isAssignableFrom(it.component.javaClass) }
            .associateBy { it.component as ToolWindowPanel }
            .entries
            .find { it.key == this }

        if (entry != null) {
            // remove the tab later on the event dispatch thread
            ApplicationManager.getApplication().invokeLater(ContentRemover(entry, toolWindow))
        }
    }

    /**
     * This block runs after the toolbar initializer above, so the toolbar already exists when it
     * is added.
     */
    init {
        isOpaque = true
        isFocusCycleRoot = true
        layout = BorderLayout()

        add(toolbar, BorderLayout.CENTER)
    }
}
