package com.zendeno.integrations.idea.graph

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.table.TableView
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Icon

/**
 * The graph table's context menu entry that opens the source of the selected method; enabled
 * while a method is selected.
 */
class NavigateAction(
    text: String,
    description: String,
    icon: Icon,
    private val table: TableView<*>,
    private val panel: GraphTablePanel
) : AnAction(text, description, icon) {
    override fun actionPerformed(e: AnActionEvent) {
        panel.navigateToSelectedSource()
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = table.selectedObject != null
    }
}

/**
 * The graph table's key binding that opens the source of the selected method.
 */
class NavigateKeyAction(private val panel: GraphTablePanel) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) {
        panel.navigateToSelectedSource()
    }
}
