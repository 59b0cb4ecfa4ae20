/*
 * Settings form for the executable path and the open-new-window flag: reset loads stored values
 * into the controls, isModified compares the controls with the stored values, and apply writes
 * them back.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.zendeno.integrations.util.ZendeNoLocator
import net.miginfocom.swing.MigLayout
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel

class ZendeNoConfigPanel : JPanel() {
    private val openNewWindowCheckBox = JCheckBox("Always open new windows in ZendeNo")
    /**
     * The listener is given the field itself, so a chosen path can be written straight into it.
     */
    private val executableField: TextFieldWithBrowseButton = TextFieldWithBrowseButton().apply {
        addActionListener(ExecutableBrowseListener(this))
    }

    fun isModified(): Boolean {
        return profilerState.openNewWindow != openNewWindowCheckBox.isSelected ||
                ZendeNoLocator.getExecutablePath() != executableField.text
    }

    fun apply() {
        ZendeNoLocator.setExecutablePath(executableField.text)
        profilerState.apply {
            openNewWindow = openNewWindowCheckBox.isSelected
        }
    }

    fun reset() {
        executableField.text = ZendeNoLocator.getExecutablePath()
        openNewWindowCheckBox.isSelected = profilerState.openNewWindow
    }

    init {
        // Two columns with the second one growing; wrap starts a new row after two cells, and the
        // checkbox spans both columns of its row.
        layout = MigLayout("insets 0, wrap", "[][grow]")

        add(JLabel("ZendeNo executable:"))
        add(executableField, "growx")
        add(openNewWindowCheckBox, "spanx")
    }
}
