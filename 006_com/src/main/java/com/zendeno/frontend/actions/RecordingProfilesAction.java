/*
 * Opens the dialog for configuring recording profiles, built once with the frame as its owner.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.recordingprofile.RecordingProfilesDialog;

import java.awt.event.ActionEvent;

public class RecordingProfilesAction extends ToolbarAction {
    private FrontendFrame frontend;
    private RecordingProfilesDialog dialog;

    public RecordingProfilesAction(FrontendFrame frontend) {
        this.frontend = frontend;
        putValue("Name", "Configure Recording Profiles");
        putValue("SmallIcon", IconLoader.editIcon16);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (this.dialog == null) {
            // The dialog is built on the first click only, and the same instance, with its state,
            // is shown on every later click.
            this.dialog = new RecordingProfilesDialog(this.frontend);
        }
        this.dialog.setVisible(true);
    }
}
