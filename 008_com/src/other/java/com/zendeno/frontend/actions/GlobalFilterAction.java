/*
 * Opens the session settings dialog on its filters page and define tab by reusing the main
 * window's SessionSettingsAction.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;

public class GlobalFilterAction extends BaseAction {
    private MainWindow mainWindow;

    public GlobalFilterAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;

        putValue(NAME, "Show Global Filters for Method Call Recording");
        putValue(SMALL_ICON, GuiHelper.emptyIcon);

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SessionSettingsAction settingsAction = mainWindow.getSessionSettingsAction();
        // Both pending values must be set before actionPerformed runs. SessionSettingsAction uses
        // them for one opening and then clears them, so a later plain opening is not affected.
        settingsAction.setPendingPage("filters");
        settingsAction.setPendingTab("define");
        settingsAction.actionPerformed(e);
    }
}
