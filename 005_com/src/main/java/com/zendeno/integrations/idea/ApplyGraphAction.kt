/*
 * Runs the graph-apply command for a session from its toolbar. Before dispatch, the triggering
 * event is rebuilt so that this action's own toolbar button is its source.
 */
package com.zendeno.integrations.idea

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.zendeno.annotations.Marker
import com.zendeno.integrations.idea.dispatch.Dispatcher
import com.zendeno.integrations.idea.graph.GraphApplyCommand
import java.awt.event.KeyEvent

@Marker
class ApplyGraphAction : SessionAction("Apply Graph", "Apply a recorded call graph to the source code", AllIcons.Hierarchy.Class) {

    override fun performAction(session: ProfilingSession, e: AnActionEvent) {
        // Of the toolbar's action buttons, the one whose action is this instance becomes the new
        // event source.
        val container = session.components.toolbar.component.components.filterIsInstance<ActionButton>()
        val source = container.firstOrNull { it.action == this }
        // Re-create the event with this action's toolbar button as its source
        val ie = KeyEvent(source, 0, 0, 0, 0, ' ')
        // Place, presentation and data context are kept from the original event; only the input
        // event changes.
        val actionEvent = AnActionEvent.createFromInputEvent(ie, e.place, e.presentation, e.dataContext)

        Dispatcher.execute(GraphApplyCommand(session), actionEvent)
    }

    /**
     * Enabled only when both the base session check and isAvailableFor pass.
     */
    override fun isEnabledFor(session: ProfilingSession) = super.isEnabledFor(session) && isAvailableFor(session)

    override fun displayTextInToolbar() = true

    companion object {

        val actionId = "ZendeNo.ApplyGraph"

    }

}
