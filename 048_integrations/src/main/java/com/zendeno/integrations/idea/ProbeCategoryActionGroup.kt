/*
 * Popup action group for one probe category. Its children are the fixed array of probe toggles
 * passed in, returned the same way for every event.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.zendeno.integrations.commands.ProbeDescriptor

class ProbeCategoryActionGroup(
        private val items: Array<ProbeRecordingAction>,
        private val categoryEntry: Map.Entry<String, List<ProbeDescriptor>>,
        name: String,
        popup: Boolean
)
    : ActionGroup(name, popup) {

    private fun getItems(event: AnActionEvent?) = items

    override fun getChildren(event: AnActionEvent?) = getItems(event)
}
