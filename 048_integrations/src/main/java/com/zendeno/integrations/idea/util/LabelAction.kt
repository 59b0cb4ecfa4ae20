/*
 * Toolbar action that does nothing when triggered and only shows its text as a label, with 6 units
 * of padding on the left and right.
 */
package com.zendeno.integrations.idea.util

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class LabelAction(val text: String) : AnAction(), CustomComponentAction {

    override fun actionPerformed(e: AnActionEvent) {}

    override fun createCustomComponent(presentation: Presentation): JComponent = createComponent(presentation, "toolbar")

    /**
     * The place argument is ignored; the label sits on the west side of a BorderLayout panel.
     */
    fun createComponent(presentation: Presentation, place: String): JComponent = JPanel().apply {
        layout = BorderLayout()
        add(JLabel(this@LabelAction.text), BorderLayout.WEST)
        UIUtil.addInsets(this, JBUI.insets(0, 6, 0, 6))
    }
}
