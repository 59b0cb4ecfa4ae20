/*
 * Toolbar action that applies a recorded call graph to the session's source code. It is enabled
 * only when the base session check and isAvailable both pass. Its label is shown in the toolbar.
 */
package com.zendeno.integrations.idea

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.zendeno.integrations.idea.ActionRegistry
import com.zendeno.integrations.idea.graph.GraphApplier
import com.zendeno.annotations.Instrumented
import java.awt.event.KeyEvent

@Instrumented
class ApplyGraphAction() : SessionAction("Apply Graph", "Apply a recorded call graph to the source code", AllIcons.Hierarchy.Class) {

    companion object {
        val ACTION_ID = "ZendeNo.ApplyGraph"
    }

    override fun perform(session: ProfilingSession, e: AnActionEvent) {
        // the toolbar button of this action serves as the source of the synthetic event
        val mnemonic = session.frontendPanel.actionToolbar.component.components
                .mapNotNull { it ->
                    if (it is ActionButton) it
                    else null
                }
                .firstOrNull { (it).action == this }
        // Wraps a blank KeyEvent in a new event whose source is the matched button, or null if no
        // button in the toolbar holds this action. The original place, presentation and data
        // context are kept.
        val evt = AnActionEvent.createFromInputEvent(
                KeyEvent(mnemonic, 0, 0, 0, KeyEvent.VK_UNDEFINED, ' '),
                e.place,
                e.presentation,
                e.dataContext)
        // The GraphApplier built for this session runs through ActionRegistry with the synthetic
        // event instead of the original one.
        ActionRegistry.execute(GraphApplier(session), evt)
    }

    override fun displayTextInToolbar() = true

    override fun isEnabledForSession(session: ProfilingSession): Boolean {
        return super.isEnabledForSession(session) && isAvailable(session)
    }
}
