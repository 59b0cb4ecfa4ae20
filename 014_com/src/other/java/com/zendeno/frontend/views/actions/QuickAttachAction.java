/*
 * Toolbar action that builds a LOCAL_ATTACH session config named "Local attach" and opens it in a
 * SessionFrame returned by openWindow, after hiding a visible quickstart view. Unlike FileActions,
 * it shows no settings dialog and does not add the config to the saved session list.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.quickstart.SessionView;
import com.zendeno.launch.SessionType;
import com.zendeno.settings.SessionConfig;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class QuickAttachAction extends ToolbarAction {
    private static final Icon quickAttachIcon = IconLoader.loadImage("attached_16.png");

    private SessionFrame ideIntegration;

    public QuickAttachAction(SessionFrame ideIntegration) {
        this.ideIntegration = ideIntegration;
        putValue(NAME, "Quick Attach");
        putValue(SMALL_ICON, quickAttachIcon);
        putValue(SHORT_DESCRIPTION, "Attach to a JVM that is already running and profile it");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A false result from accepts stops the action before any config is built.
        if (!ideIntegration.accepts("use the quick attach action in the IDE")) {
            return;
        }

        SessionConfig session = new SessionConfig();
        // Passes true to updateSessionId, where FileActions passes false.
        session.updateSessionId(true);
        session.setName("Local attach");
        session.setType(SessionType.LOCAL_ATTACH);
        SessionView sessionView = ideIntegration.getQuickStartPanel();
        if (sessionView.isVisible()) {
            sessionView.setVisible(false);
        }

        // A null result from openWindow leaves the new session unopened, and it is then discarded.
        SessionFrame sessionFrame = ideIntegration.openWindow(SessionFrame.class, ideIntegration);
        if (sessionFrame != null) {
            sessionFrame.openSession(session);
        }
    }
}
