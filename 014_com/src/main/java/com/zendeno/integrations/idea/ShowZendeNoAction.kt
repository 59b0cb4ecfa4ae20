/*
 * Defines an IDE action that shows the viewer window of the profiling session it is invoked for.
 * DumbAware keeps it available while the IDE is indexing.
 */
package com.zendeno.integrations.idea

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.zendeno.annotations.Instrumented

@Instrumented
class ShowZendeNoAction : ProfilingAction(
    "Show ZendeNo",
    "Show the ZendeNo window for this session",
    AllIcons.RunConfigurations.Application
), DumbAware {

    companion object {
        private val ACTION_ID = "ZendeNo.ShowZendeNo"
        /**
         * Public read-only view of the private action id constant.
         */
        val actionId: String
            get() = ACTION_ID
    }

    override fun performAction(session: ProfilingSession, e: AnActionEvent) {
        session.viewer.show()
    }
}
