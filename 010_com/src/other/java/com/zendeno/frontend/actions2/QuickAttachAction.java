/*
 * Toolbar action that opens an ad hoc local attach session. After the IDE integration
 * confirmation, it builds an attach-mode Session of type LOCAL_ATTACH and hides the session panel
 * if it is shown. It then opens the session in the Frontend found as an ancestor of the window the
 * action was built for.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.Session;
import com.zendeno.config.session.AttachType;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.actions.Messages;
import com.zendeno.frontend.sessions.SessionPanel;

import javax.swing.Action;
import java.awt.event.ActionEvent;

public class QuickAttachAction extends ToolbarAction {
    private static final ActionIcon attachIcon = Dialogs.loadIcon("attached.svg");

    private Frontend window;

    public QuickAttachAction(Frontend window) {
        this.window = window;

        setActionName(Messages.getString("quick.attach.action"));
        attachIcon.applyTo(this);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("quick.attach.description"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (!window.confirmIdeIntegration(
                Messages.getString("ide.integration.attach.message"))) {
            return;
        }

        Session session = new Session();
        session.setAttachMode(true);
        // Unlike NewSessionAction, no id is assigned here and the session is not added to
        // GlobalSettings.
        session.setName("Local attach");
        session.setAttachType(AttachType.LOCAL_ATTACH);

        SessionPanel sessionPanel = window.getSessionPanel();
        if (sessionPanel.isVisible())
            sessionPanel.setVisible(false);
        Frontend frontend = window.getAncestorOfClass(Frontend.class, window);
        // If no Frontend ancestor is found, the panel stays hidden and no session is opened.
        if (frontend != null)
            frontend.openSession(session);
    }
}
