/*
 * Toolbar action that opens the recording profiles dialog. Unlike the bookmark actions, it is not
 * disabled in its constructor. The dialog is built from the frontend context on the first click
 * and shown again on later clicks.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.profiles.RecordingProfilesDialog;

import java.awt.event.ActionEvent;

public class ConfigureRecordingProfilesAction extends ToolbarAction {

    private FrontendContext frame;

    private RecordingProfilesDialog profilesDialog;

    public ConfigureRecordingProfilesAction(FrontendContext frame) {
        this.frame = frame;
        setName4(FrontendMessages.getMessage("configure.recording.profiles.action"));
        putValue(SMALL_ICON, CommonIcons.editIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Creating the dialog lazily and keeping it means its state survives between openings.
        if (profilesDialog == null) {
            profilesDialog = new RecordingProfilesDialog(frame);
        }
        profilesDialog.setVisible(true);
    }

}
