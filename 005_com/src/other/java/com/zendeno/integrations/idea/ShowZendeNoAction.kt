/*
 * Opens the ZendeNo window of the given session. DumbAware keeps the action usable while the IDE
 * is indexing.
 */
package com.zendeno.integrations.idea

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.zendeno.annotations.Marker

@Marker
class ShowZendeNoAction : ShowSessionAction("Show ZendeNo", "Show the ZendeNo window for this session",
        AllIcons.RunConfigurations.Application), DumbAware {

    override fun performAction(session: ProfilingSession, e: AnActionEvent) {
        session.components.showWindow()
    }

    companion object {

        val actionId = "ZendeNo.ShowZendeNo"

    }

}
