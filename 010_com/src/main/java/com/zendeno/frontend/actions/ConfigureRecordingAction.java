/*
 * Toolbar action that opens the recording profiles dialog for the frontend frame. The dialog is
 * created on first use, and the same instance is shown on every later invocation.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.config.recording.profiles.RecordingProfilesDialog;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class ConfigureRecordingAction extends ToolbarAction {
    private Frontend frame;
    /**
     * Null until the first actionPerformed call, then kept so later clicks show this dialog
     * instead of building a new one.
     */
    private RecordingProfilesDialog recordingDialog;

    public ConfigureRecordingAction(Frontend frame) {
        this.frame = frame;

        setActionName(FrontendMessages.getString("configure.recording.profiles.action"));
        putValue(Action.SMALL_ICON, Icons.editIconSmall);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (recordingDialog == null) {
            recordingDialog = new RecordingProfilesDialog(frame);
        }
        recordingDialog.setVisible(true);
    }
}
