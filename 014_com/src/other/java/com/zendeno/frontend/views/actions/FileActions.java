/*
 * Toolbar action that creates a session config, lets the user edit it in SessionSettingsDialog
 * and, unless cancelled, adds it to ProfilerConfig's session list, saves the list and shows or
 * opens the session. Calling setAttachType before the action fires sets the type of the next new
 * session only. The frontend's accepts check can stop the action before any dialog appears.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.selection.NameUtil;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.quickstart.SessionView;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.launch.SessionType;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;

public class FileActions extends ToolbarAction {
    private static final Icon newSessionIcon = IconLoader.loadImage("new_session_16.png");

    private ProfilerWindow frontend;
    /**
     * One-shot type for the next new session; set back to null as soon as it is applied.
     */
    private SessionType attachType;

    public FileActions(ProfilerWindow frontend) {
        this.frontend = frontend;
        putValue(NAME, "New Session");
        putValue(SMALL_ICON, newSessionIcon);
        putValue(SHORT_DESCRIPTION, "Configure a new profiling session");
    }

    public void setAttachType(SessionType attachType) {
        this.attachType = attachType;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A false result from accepts ends the action before any session is created.
        if (!frontend.accepts("launch profiling sessions from within the IDE")) {
            return;
        }

        // Uses the window found for the event, or the frontend frame when none is found.
        Window window = findWindow(e);
        if (window == null) window = frontend.getFrame();
        SessionSettingsDialog sessionDialog = SessionSettingsDialog.getInstance(window, frontend);
        ProfilerConfig config = ProfilerConfig.getInstance();

        // The same list is used for the unique-name check and later receives the new session.
        List sessions = config.getSessions();
        SessionConfig session = new SessionConfig();
        if (attachType != null) {
            session.setType(attachType);
            attachType = null;
        }
        // The name is made unique against the existing sessions before the ID is set and the
        // dialog is filled.
        NameUtil.makeUnique(session, sessions);
        session.updateSessionId(false);
        sessionDialog.applySessionConf(session);
        sessionDialog.setVisible(true);
        // Only a confirmed dialog adds and saves the session; a cancel drops it, and attachType
        // stays cleared in both cases.
        if (!sessionDialog.isCancelled()) {
            sessions.add(session);
            config.saveAsync();
            SessionView sessionView = frontend.getQuickStartPanel();
            // A visible quickstart view is pointed at the new session and refreshed; otherwise a
            // SessionFrame opens it, and any other window type leaves it saved but not opened.
            if (sessionView.isVisible()) {
                sessionView.setSessionConfig(session);
                sessionView.refresh();
            } else {
                if (frontend instanceof SessionFrame) {
                    SessionFrame sessionFrame = (SessionFrame) frontend;
                    sessionFrame.openSession(session);
                }
            }
        }
    }
}
