/*
 * Toolbar action that creates, stores and launches a new session through a dialog. It first asks
 * the owner to confirm IDE integration and stops if that is refused. It then builds a non-attach
 * Session whose id is assigned against the existing session list, and shows the new-session dialog
 * for it. Only if the dialog is not canceled is the session added to the global settings, saved,
 * and started in the session panel or opened in a Frontend window.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.util.UniqueIdUtil;
import com.zendeno.config.GlobalSettings;
import com.zendeno.config.Session;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions.Messages;
import com.zendeno.frontend.actions.ProfileContext;
import com.zendeno.frontend.dialogs.NewSessionDialog;
import com.zendeno.frontend.sessions.SessionPanel;

import javax.swing.Action;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

public class NewSessionAction extends ToolbarAction {
    private static final ActionIcon startIcon = Dialogs.loadIcon("start.svg");

    private ProfileContext owner;

    public NewSessionAction(ProfileContext owner) {
        this.owner = owner;
        setActionName(Messages.getString("new.session.action"));
        startIcon.applyTo(this);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("new.session.description"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (!owner.confirmIdeIntegration(
                FrontendMessages.getString("ide.integration.launch.message"))) {
            return;
        }

        // The window the event came from is preferred as the dialog parent; the owner's main
        // window is used when no such window is found.
        Window window = getEventWindow(actionEvent);
        if (window == null) {
            window = owner.getMainWindow();
        }
        NewSessionDialog newSessionDialog = NewSessionDialog.create(window, owner);

        GlobalSettings settings = GlobalSettings.getInstance();
        List<Session> sessions = settings.getSessions();
        Session session = new Session();
        // The id is assigned against the sessions already in the list; the new session joins that
        // list only after the dialog is confirmed.
        UniqueIdUtil.assignId(session, sessions);
        session.setAttachMode(false);

        newSessionDialog.setSession(session);
        newSessionDialog.setVisible(true);

        // A canceled dialog discards the session, and nothing is added or saved.
        if (!newSessionDialog.isCanceled()) {
            sessions.add(session);
            settings.save();

            SessionPanel sessionPanel = owner.getSessionPanel();
            if (sessionPanel.isVisible()) {
                sessionPanel.selectSession(session);
                sessionPanel.startSelectedSession();
            } else if (owner instanceof Frontend) {
                ((Frontend) owner).openSession(session);
            }
        }

    }
}
