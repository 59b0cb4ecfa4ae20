/*
 * Clears whatever call graph the session's project has applied, whichever session produced it. The
 * action is enabled under the same two checks as ApplyGraphAction.
 */
package com.zendeno.integrations.idea

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.zendeno.annotations.Marker
import com.zendeno.integrations.idea.graph.GraphManager

@Marker
class RemoveGraphAction : SessionAction("Remove Graph", "Remove the currently applied graph from the source code", AllIcons.Actions.Reset_to_empty) {

    override fun performAction(session: ProfilingSession, e: AnActionEvent) {
        // Unlike clearMethodGraph in SessionManager, this does not compare the graph's id with the
        // session's.
        GraphManager.getInstance(session.project).graph = null
    }

    override fun isEnabledFor(session: ProfilingSession) = super.isEnabledFor(session) && isAvailableFor(session)

    companion object {

        val actionId = "ZendeNo.RemoveGraph"

    }

}
