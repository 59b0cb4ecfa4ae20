/*
 * Toolbar action that opens a session integration dialog for the type a subclass returns from
 * getType. The dialog is shown over the session panel when that panel is visible, otherwise over
 * the owner's main window. Afterwards the session the dialog produced is selected in the panel. If
 * a start was requested, that session is started in the panel or opened in a Frontend window.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.Session;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.actions.ProfileContext;
import com.zendeno.frontend.sessions.SessionPanel;
import com.zendeno.frontend.wizards.integration.SessionIntegrationDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

public abstract class BaseIntegrationAction extends ToolbarAction {
    private ProfileContext owner;
    private Session session;

    public BaseIntegrationAction(ProfileContext owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        SessionIntegrationDialog dialog =
                new SessionIntegrationDialog(getType(), owner);

        SessionPanel sessionPanel = owner.getSessionPanel();
        if (sessionPanel.isVisible())
            dialog.showDialog(sessionPanel);
        else {
            dialog.showDialog((Window) owner.getMainWindow());
        }
        // Kept so getSession reports the latest dialog result; it becomes null again when the
        // dialog returns no session.
        session = dialog.getSession();
        if (session != null) {
            sessionPanel.selectSession(session);
        }

        if (dialog.isStartRequested()) {
            if (sessionPanel.isVisible())
                sessionPanel.startSelectedSession();
            else {
                // When the panel is hidden and the owner is not a Frontend, a requested start has
                // no effect.
                if(owner instanceof Frontend)
                    ((Frontend)owner).openSession(session);
            }
        }

    }

    public Session getSession() {
        return session;
    }

    protected abstract int getType();
}
