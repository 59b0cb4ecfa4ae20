/*
 * Shows the recording profiles dialog for the session. The dialog is created on the first click
 * and the same instance is shown on every later click.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.recordingprofile.RecordingProfilesDialog;

import java.awt.event.ActionEvent;

public class ConfigureRecordingProfilesAction extends ToolbarAction
{
    private SessionFrame session;

    private RecordingProfilesDialog profilesDialog;

    public ConfigureRecordingProfilesAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Configure Recording Profiles");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Lazy creation means nothing is built when the action is constructed. The session given
        // to the dialog is the one held by this action.
        if (profilesDialog == null) profilesDialog = new RecordingProfilesDialog(session);

        profilesDialog.setVisible(true);
    }
}
