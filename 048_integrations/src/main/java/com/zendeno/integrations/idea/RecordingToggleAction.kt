/*
 * Toolbar toggle that switches one RecordingType on or off in a session. CPU and MEMORY recording
 * conflict, so switching one on while the other is selected asks the user first. Returning null
 * cancels the toggle: SessionToggleAction then neither changes its state nor sends a command.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.ui.UIUtil
import com.zendeno.integrations.commands.Command
import com.zendeno.integrations.commands.RecordingType
import com.zendeno.integrations.commands.SetRecordingCommand

class RecordingToggleAction(val recordingType: RecordingType)
    : SessionToggleAction(
        "${recordingType.verbose.capitalize()} recording",
        "Toggle ${recordingType.verbose} recording",
        getIcon(recordingType)
) {
    fun createRecordingCommand(frontendPanel: FrontendPanel, state: Boolean): SetRecordingCommand? {
        // Switching off never prompts. Switching on prompts only when the opposing recording is
        // already selected.
        if(state && !isConflictFree(frontendPanel)) {
            // The toggle's stored state is left unchanged, so a deferred toolbar refresh redraws
            // the button with its previous state after a declined dialog.
            ApplicationManager.getApplication().invokeLater {
                frontendPanel.toolbar.updateActionsImmediately()
            }
            return null
        } else {
            return SetRecordingCommand(frontendPanel.session.sessionName, recordingType, state)
        }
    }

    override fun createCommand(frontendPanel: FrontendPanel, state: Boolean): Command? {
        return createRecordingCommand(frontendPanel, state)
    }

    private fun isConflictFree(frontendPanel: FrontendPanel): Boolean {
        // Only the CPU and MEMORY pair conflict with each other; every other type passes without a
        // check.
        return when(recordingType) {
            RecordingType.CPU -> confirmConflictingRecording(frontendPanel, RecordingType.MEMORY)
            RecordingType.MEMORY -> confirmConflictingRecording(frontendPanel, RecordingType.CPU)
            else -> true
        }
    }

    private fun confirmConflictingRecording(frontendPanel: FrontendPanel, type: RecordingType): Boolean {
        // Example: with MEMORY selected, turning CPU on shows the dialog. Proceed returns true and
        // both recordings end up on; Cancel returns false and CPU stays off.
        val otherRecording = frontendPanel.recordingActions[type]
        if(otherRecording != null && otherRecording.selected) {
            val res = Messages.showOkCancelDialog(
                    "It is not recommended to record CPU and allocation data at the same time,\n" +
                            "because measured times can be distorted significantly.\n\n" +
                            "Do you want to continue?",
                    "ZendeNo",
                    "Proceed",
                    "Cancel",
                    UIUtil.getQuestionIcon()
            )
            // The OK button ("Proceed") yields 0.
            return res == 0
        } else {
            return true
        }
    }
}
