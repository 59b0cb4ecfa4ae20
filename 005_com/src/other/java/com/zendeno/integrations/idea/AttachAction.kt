/*
 * Hands the whole event to AttachLauncher to attach ZendeNo to a running JVM. The action is
 * enabled only while the event carries a project.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.zendeno.annotations.Marker

@Marker
class AttachAction : AnAction("Attach to JVM", "Launch ZendeNo and attach it to a running JVM", ZendeNoIcons.attachIcon()) {

    override fun actionPerformed(event: AnActionEvent) {
        AttachLauncher.launch(event)
    }

    override fun update(event: AnActionEvent) {
        event.presentation.isEnabled = event.getData(CommonDataKeys.PROJECT) != null
    }

}
