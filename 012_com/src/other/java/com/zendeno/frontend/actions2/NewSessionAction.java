/*
 * Creates a profiling session configuration and lets the user edit it in the session settings
 * dialog. Only when the dialog is not cancelled is the session added to the shared session list
 * and the settings saved. The session is then added to the session list dialog if that dialog is
 * visible, or opened directly if the owner is a SessionFrame.
 */
package com.zendeno.frontend.actions2;

import com.app.ui.LayoutConstants;
import com.A.A.B.chooser.EntryNames;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.classpath.SessionSettingsDialog;
import com.zendeno.frontend.sessions.SessionListDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;

public class NewSessionAction extends LayoutConstants {

    private static final Icon newSessionSmallIcon = FrontendApplication.loadImageIcon("new_session_16.png");

    private GraphModel frame;

    public NewSessionAction(GraphModel frame) {
        this.frame = frame;

        putValue(NAME, "New Session");
        putValue(SMALL_ICON, newSessionSmallIcon);
        putValue(SHORT_DESCRIPTION, "Configure a new profiling session");
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // The dialog's parent is the window the event came from. If getSourceWindow returns null,
        // the model's frame is used instead.
        Window frame1 = getSourceWindow(actionEvent);
        if (frame1 == null) {
            frame1 = frame.getFrame();
        }
        SessionSettingsDialog dialog = SessionSettingsDialog.getInstance(frame1, frame);

        AppServices appServices = AppServices.getInstance();
        List sessions = appServices.getSessions();
        SessionConfig2 newSession = new SessionConfig2();
        // Runs against the existing sessions before initDefaults, while the new session is not yet
        // in that list.
        EntryNames.makeUnique(newSession, sessions);
        newSession.initDefaults();
        dialog.setSession(newSession);
        dialog.setVisible(true);
        if (!dialog.isCancelled()) {
            sessions.add(newSession);
            appServices.saveSettings();
            SessionListDialog dialog2 = frame.getViewSettings();
            // If the list dialog is hidden and the owner is not a SessionFrame, the saved session
            // is neither listed nor opened here.
            if (dialog2.isVisible()) {
                dialog2.addSession(newSession);
                dialog2.selectSession(newSession);
            } else if (frame instanceof SessionFrame) {
                SessionFrame sessionFrame = (SessionFrame) frame;
                sessionFrame.openSessionQuietly(newSession);
            }
        }
    }
}
