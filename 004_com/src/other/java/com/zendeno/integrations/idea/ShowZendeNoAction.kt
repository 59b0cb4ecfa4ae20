/*
 * Defines an action that opens the frontend window of the session it is invoked for, and because
 * it is DumbAware it stays available during indexing.
 */
package com.zendeno.integrations.idea

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.zendeno.annotations.IntegrationTag

@IntegrationTag
class ShowZendeNoAction : SessionAction("Show ZendeNo", "Show the ZendeNo window for this session", AllIcons.RunConfigurations.Application), DumbAware
{
    companion object
    {
        // Identifier under which this action is registered.
        const val ACTION_ID = "ZendeNo.ShowZendeNo"
    }

    override fun performAction(session: ProfilerSession, e: AnActionEvent)
    {
        session.frontend.show()
    }
}
