/*
 * Opens the session settings dialog for the current filter settings and applies them unless the
 * dialog is cancelled. Callers such as GlobalFilterAction can set a pending page and tab
 * beforehand; each is used for the next opening only and then cleared.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.sylanex.widgets.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SessionSettingsAction extends BaseAction {
    public static final Icon smallSettingsIcon = GuiHelper.loadIcon("settings_16.png");
    public static final Icon largeSettingsIcon = GuiHelper.loadIcon("settings_24.png");

    private MainWindow mainWindow;
    /**
     * One-shot values that are null by default and reset by the next actionPerformed.
     */
    private String pendingPage;
    private String pendingTab;

    public SessionSettingsAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;

        setEnabled(false);

        putValue(NAME, "Session Settings");
        putValue("toolbarText", new String[] {"Session", "Settings"});
        putValue(SMALL_ICON, smallSettingsIcon);
        putValue("largeIcon", largeSettingsIcon);
        putValue(SHORT_DESCRIPTION, "Settings for the current session");
    }

    public void setPendingPage(String pendingPage) {
        this.pendingPage = pendingPage;
    }

    public void setPendingTab(String pendingTab) {
        this.pendingTab = pendingTab;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The dialog is parented to the window the event came from, falling back to the main frame
        // when none is found.
        Window window = getEventWindow(e);
        if (window == null) {
            window = mainWindow.getFrame();
        }

        SessionSettingsDialog dialog = SessionSettingsDialog.forWindow(window, mainWindow);
        dialog.setSession(mainWindow.getFilterSettings());
        dialog.selectPage(pendingPage);
        // Cleared before the dialog is shown, so the page is not reused later even if this opening
        // is cancelled.
        pendingPage = null;
        dialog.selectTab(pendingTab);
        pendingTab = null;
        dialog.setVisible(true);
        // Settings change only when the dialog is confirmed.
        if (!dialog.isCanceled()) {
            dialog.applySettings();
        }
    }
}
