/*
 * Toolbar action that opens the recording profiles dialog, building it on first use and reusing it
 * afterwards.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.general.profiles.RecordingProfilesDialog;

import java.awt.event.ActionEvent;

public class ProfilesAction
extends ToolbarAction {
    private MainWindow frame;
    /**
     * Null until the first click.
     */
    private RecordingProfilesDialog profilesDialog;

    public ProfilesAction(MainWindow frame) {
        this.frame = frame;
        this.putValue("Name", FrontendMessages.getMessage("configure.recording.profiles.action"));
        this.putValue("SmallIcon", Icons.CONFIGURE);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (this.profilesDialog == null) {
            // Unlike the settings dialogs, this one is built with the MainWindow itself, not its
            // window.
            this.profilesDialog = new RecordingProfilesDialog(this.frame);
        }
        this.profilesDialog.setVisible(true);
    }
}
