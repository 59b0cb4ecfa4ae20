/*
 * Shows a profiling session as a tab in the tool window: startSession builds a tab around panel
 * and activates it, and showInToolWindow later finds the open tab by the panel's id and activates
 * it again.
 */
package com.zendeno.integrations.idea

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project

abstract class ProfilingRunSession(project: Project) : ProfilerSession(project) {

    abstract val panel: ToolWindowPanel

    override fun showInToolWindow(action: (() -> Unit)?) {
        panel.findContent(project)?.let { (_, content) -> activateContent(project, content, action) }
    }

    override fun stopSession() {}

    override val model: FrontendPanel
        get() = panel.toolbar

    override fun startSession() = with(getToolWindow2(project).contentManager) {
        val content = factory.createContent(panel, panel.title, false).also { panel.content = it }
        addContent(content)
        // Attaching a descriptor that prohibits reuse stops the run framework from replacing this
        // tab with the output of another run.
        content.putUserData(
            RunContentDescriptor.DESCRIPTOR_KEY, object : RunContentDescriptor(null, null, panel, panel.title) {
                override fun isContentReuseProhibited() = true
            }
        )
        activateContent(project, content)
    }

    override fun onActivate() {
        super.onActivate()

        // When panel is active remove it from the toolwindow (UI)
        panel.removeFromToolWindow()
    }

}
