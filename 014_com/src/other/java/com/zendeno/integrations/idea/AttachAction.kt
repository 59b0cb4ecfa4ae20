/*
 * Menu action that starts ZendeNo and attaches it to a running JVM through AttachLauncher, passing
 * along the triggering event.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.zendeno.annotations.Instrumented

@Instrumented
class AttachAction : AnAction("Attach to JVM", "Launch ZendeNo and attach it to a running JVM", Icons.getAttachIcon()) {

    override fun actionPerformed(event: AnActionEvent) {
        AttachLauncher.launch(event)
    }

    override fun update(event: AnActionEvent) {
        // The action is disabled whenever the event's data context carries no project.
        event.getPresentation().isEnabled = event.getData(CommonDataKeys.PROJECT) != null
    }
}
