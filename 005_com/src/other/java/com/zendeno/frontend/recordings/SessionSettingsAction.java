/*
 * Opens the session settings dialog for the current session and applies the settings when the
 * dialog is confirmed. A view to open can be queued with setSettingsType, and the next click uses
 * it and then clears it. For snapshots a suppressible notice explains the limits first, but the
 * dialog still opens. updateEnabledState ties enablement to the agent type.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.base.AgentType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SessionSettingsDialog;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.settings3.Feature;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class SessionSettingsAction extends ToolbarAction {
    public static final Icon smallIcon = DialogUtil.loadIcon("settings_16.png");
    public static final Icon largeIcon = DialogUtil.loadIcon("settings_24.png");

    private FrontendContext frame;
    /**
     * Used by one click only: it is reset to null after each click, so openView gets null unless
     * the type is set again.
     */
    private Class<? extends SettingsView> pendingSettingsType;

    public SessionSettingsAction(FrontendContext frame) {
        this.frame = frame;
        setEnabled(false);
        setName(FrontendMessages.getMessage("session.settings.action"));
        setToolbarText(FrontendMessages.getMessage("session.settings.toolbar"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("session.settings.description"));
    }

    public void setSettingsType(Class<? extends SettingsView> pendingSettingsType) {
        this.pendingSettingsType = pendingSettingsType;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window owner = findWindow(e);
        // Falls back to the frame's window when no window is found for the event.
        if (owner == null) owner = frame.getWindow();

        // Only informs the user, since the dialog opens for snapshots too, and the notice can be
        // suppressed under its feature key.
        if (frame.getEventBus().isSnapshot()) {
            DialogUtil.showSuppressibleMessage(owner, FrontendMessages.getMessage("unmodifiable.session.settings.alert"),
                    FrontendMessages.getText("unmodifiable.session.settings.message",
                            "The session settings of a snapshot are unmodifiable except for source path and class path.\n\nTo profile with different session settings, edit the original session instead."),
                    JOptionPane.INFORMATION_MESSAGE, Feature.SNAPSHOT_SESSION_SETTINGS);
        }

        SessionSettingsDialog dialog = SessionSettingsDialog.forWindow(owner, frame);
        dialog.setSessionConf(frame.getSessionConf());

        dialog.openView(pendingSettingsType);
        pendingSettingsType = null;

        dialog.setVisible(true);
        if (!dialog.isCancelled()) {
            // Settings are applied to the frame before the dialog persists them.
            frame.applySessionSettings();
            dialog.persist();
        }
    }

    /**
     * Enabled when the agent type is still unknown (null) or ZENDENO, and disabled for any other
     * agent type.
     */
    public void updateEnabledState() {
        AgentType agentType = frame.getEventBus().getAgentType();
        setEnabled(agentType == null || agentType == AgentType.ZENDENO);
    }
}
