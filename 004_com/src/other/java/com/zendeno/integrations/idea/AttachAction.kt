/*
 * Menu action that launches ZendeNo and attaches it to a running JVM by handing the event to
 * ZendeNoLauncher.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.zendeno.annotations.IntegrationTag

@IntegrationTag
class AttachAction : AnAction("Attach to JVM",
        "Launch ZendeNo and attach it to a running JVM", ZendeNoIcons.logo()) {
    override fun actionPerformed(event: AnActionEvent) {
        ZendeNoLauncher.attach(event)
    }

    override fun update(event: AnActionEvent) {
        // Disabled when the event carries no project, so attaching is offered only inside an open
        // project.
        event.presentation.isEnabled = event.getData(CommonDataKeys.PROJECT) != null
    }
}
