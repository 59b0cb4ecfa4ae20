/*
 * Browse-button handler that asks for an executable and writes the chosen path into the field.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

internal class ExecutableBrowseListener(private val button: TextFieldWithBrowseButton) : ActionListener {
    override fun actionPerformed(event: ActionEvent) {
        val selectedPath = chooseExecutable(null, button)

        // A null result leaves the current text untouched.
        if (selectedPath != null) {
            button.text = selectedPath
        }
    }
}
