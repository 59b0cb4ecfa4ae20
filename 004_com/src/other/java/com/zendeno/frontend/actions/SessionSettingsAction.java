/*
 * Opens the session settings dialog for the main window's session. The dialog's parent is the
 * window the event came from when possible. A snapshot session first gets an informational notice.
 * The dialog can be told which settings panel to show first, and changes are applied only when it
 * is not canceled. The action's enabled state follows where a loaded snapshot came from.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.general.DialogMessage;
import com.zendeno.core.config.SnapshotSource;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.settings.SettingsPanel;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class SessionSettingsAction extends ToolbarAction {

    public static final Icon smallIcon = FrontendUi.loadImage("settings_16.png");

    public static final Icon largeIcon = FrontendUi.loadImage("settings_24.png");

    private MainWindow mainWindow;

    /**
     * One-shot panel selection. It is set before triggering, read by the next actionPerformed and
     * then cleared, so a later opening passes null unless it is set again.
     */
    private Class<? extends SettingsPanel> settingsType;

    public SessionSettingsAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;
        setEnabled(false);
        putValue(NAME, FrontendMessages.getMessage("session.settings.action"));
        setToolbarText(FrontendMessages.getMessage("session.settings.toolbar"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("session.settings.description"));
    }

    public void setSettingsType(Class<? extends SettingsPanel> settingsType) {
        this.settingsType = settingsType;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Prefers the window the event came from as the dialog parent, and falls back to the main
        // frame when there is none.
        Window parent = getEventWindow(e);
        if (parent == null)
            parent = mainWindow.getParentFrame();

        // For a snapshot, the notice is shown but the dialog still opens, since the message says
        // source path and class path stay editable.
        if (mainWindow.getSessionController().isSnapshot()) {
            String message1 = FrontendMessages.getMessage("unmodifiable.session.settings.alert");
            String message2 = FrontendMessages.getText("unmodifiable.session.settings.message",
                    "The session settings of a snapshot are unmodifiable except for source path and class path.\n\n" +
                    "To profile with different session settings, edit the original session instead."
            );
            FrontendUi.showMessage(parent, message1, message2, JOptionPane.INFORMATION_MESSAGE, DialogMessage.SNAPSHOT_SESSION_SETTINGS);
        }

        SessionSettingsDialog dialog = SessionSettingsDialog.forWindow(parent, mainWindow);
        dialog.setSessionConf(mainWindow.getSessionConf());
        dialog.showView(settingsType);
        settingsType = null;
        dialog.setVisible(true);
        if (!dialog.isCanceled())
            dialog.applySession();
    }

    /**
     * Enabled when there is no snapshot source or the source is ZENDENO. Any other snapshot source
     * disables the action.
     */
    public void updateEnabled() {
        SnapshotSource snapshotSource = mainWindow.getSessionController().getSnapshotSource();
        setEnabled(snapshotSource == null || snapshotSource == SnapshotSource.ZENDENO);
    }
}
