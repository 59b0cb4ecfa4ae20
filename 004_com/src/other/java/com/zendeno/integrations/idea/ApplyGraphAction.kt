/*
 * Toolbar action that applies a recorded call graph to the source code for the current profiler
 * session. It wraps the session in a GraphApplier and passes it to GraphApplyService together with
 * a rebuilt event.
 */
package com.zendeno.integrations.idea

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.zendeno.annotations.IntegrationTag
import com.zendeno.integrations.idea.tasks.GraphApplyService
import com.zendeno.integrations.idea.graph.GraphApplier
import java.awt.event.KeyEvent

@IntegrationTag
class ApplyGraphAction : SessionAction("Apply Graph", "Apply a recorded call graph to the source code", AllIcons.Hierarchy.Class) {
    override fun performAction(session: ProfilerSession, e: AnActionEvent) {
        val pc = session.frontendPanel.actionToolbar.component
        // The toolbar button showing this action is used as the source of the new event
        val button = pc.components.filterIsInstance<ActionButton>().firstOrNull {
            it.action == this
        }
        // Builds a blank key event from that button and keeps the original place, presentation and
        // data context, so the apply service gets an event tied to the toolbar.
        val ae = AnActionEvent.createFromInputEvent(KeyEvent(button, 0, 0, 0, 0, ' '), e.place, e.presentation, e.dataContext)
        GraphApplyService.apply(GraphApplier(session), ae)
    }

    /**
     * Enabled only when the base SessionAction check passes and the session is ready.
     */
    override fun isAvailable(session: ProfilerSession) =
            super.isAvailable(session) && isReady(session)

    override fun displayTextInToolbar() = true

    companion object {
        const val ACTION_ID = "ZendeNo.ApplyGraph"
    }
}
