/*
 * Base toolbar toggle whose checked state is a local flag. A user click becomes a Command that is
 * sent through the SessionManager router. The flag changes only if createCommand returns one.
 * setSelectedState lets synced backend state update the flag without sending anything.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.zendeno.integrations.commands.Command
import javax.swing.Icon

abstract class SessionToggleAction(text: String, description: String? = null, icon: Icon? = null)
    : ToggleAction(text, description, icon) {

    var selected: Boolean = false
        private set

    abstract fun createCommand(frontendPanel: FrontendPanel, state: Boolean): Command?

    override fun isSelected(e: AnActionEvent) = selected

    override fun setSelected(e: AnActionEvent, state: Boolean) {
        // Without a profiler session in the data context, the click is ignored.
        val frontendPanel = e.getData(ProfilerSession.key)?.model ?: return
        createCommand(frontendPanel, state)?.let {
            selected = state
            SessionManager.getInstance().router.send(it)
        }
    }

    override fun update(e: AnActionEvent) {
        super.update(e)
        val session = e.getData(ProfilerSession.key) ?: return
        // Disabled while the session is inactive; without a session in the context, the enablement
        // is left as super.update set it.
        e.presentation.isEnabled = session.isActive()
    }

    fun setSelectedState(state: Boolean) {
        selected = state
    }
}
