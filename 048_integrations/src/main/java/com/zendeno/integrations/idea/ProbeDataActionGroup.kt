/*
 * Top-level "Probe Data" popup whose children are the panel's current category groups. It returns
 * none while the panel's session is inactive. The list is read on each getChildren call, so it
 * follows later updateProbeGroups calls.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

class ProbeDataActionGroup(
        name: String,
        description: String,
        icon: Icon,
        private val panel: FrontendPanel,
        private val action: AnAction?
) : ActionGroup(name, description, icon) {

    init {
        isPopup = true
    }

    private fun getPanelGroups(event: AnActionEvent?): Array<ActionGroup> {
        return if(panel.session.isActive()) panel.actionGroups.toTypedArray() else arrayOf()
    }

    override fun getChildren(event: AnActionEvent?) = getPanelGroups(event)
}
