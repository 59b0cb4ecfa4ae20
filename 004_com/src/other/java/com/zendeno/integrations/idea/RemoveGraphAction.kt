/*
 * Toolbar action that clears the applied graph for the session's target by setting it to null in
 * that target's GraphManager.
 */
package com.zendeno.integrations.idea

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.zendeno.annotations.IntegrationTag
import com.zendeno.integrations.idea.graph.GraphManager

@IntegrationTag
class RemoveGraphAction : SessionAction("Remove Graph",
        "Remove the currently applied graph from the source code", AllIcons.Actions.Cancel) {
    override fun performAction(session: ProfilerSession, e: AnActionEvent) {
        GraphManager.forTarget(session.target).setAppliedGraph(null)
    }

    /**
     * Uses the same availability rule as applying a graph: the base check and session readiness.
     */
    override fun isAvailable(session: ProfilerSession) =
            super.isAvailable(session) && isReady(session)

    companion object {
        const val ACTION_ID = "ZendeNo.RemoveGraph"
    }
}
