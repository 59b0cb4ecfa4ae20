/*
 * Toolbar action that removes the graph applied to the session's project by setting that project's
 * GraphManager index to null.
 */
package com.zendeno.integrations.idea

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.idea.graph.GraphManager

@Instrumented
class RemoveGraphAction() : SessionAction("Remove Graph", "Remove the currently applied graph from the source code", AllIcons.Actions.Reset_to_empty) {

    companion object {
        val ACTION_ID = "ZendeNo.RemoveGraph"
    }

    override fun perform(session: ProfilingSession, e: AnActionEvent) {
        GraphManager.getInstance(session.project).index = null
    }

    /**
     * Enabled only when the base session check and isAvailable both pass for this session.
     */
    override fun isEnabledForSession(session: ProfilingSession): Boolean {
        return super.isEnabledForSession(session) && isAvailable(session)
    }
}
