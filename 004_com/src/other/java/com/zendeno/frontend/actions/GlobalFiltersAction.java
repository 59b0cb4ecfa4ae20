package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.filters.FilterSettingsDialog;

import java.awt.event.ActionEvent;

/**
 * Opens the session settings with the filter page chosen, by reusing the main window's settings
 * action.
 */
public class GlobalFiltersAction
extends ToolbarAction {
    private MainWindow frame;

    public GlobalFiltersAction(MainWindow frame) {
        this.frame = frame;
        this.putValue("Name", FrontendMessages.getMessage("global.filters.action"));
        this.putValue("SmallIcon", FrontendUtil.spacerIcon);
        this.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        SessionSettingsAction settingsAction = this.frame.getSessionSettingsAction();
        // The settings type must be set before actionPerformed, because that call decides which
        // page opens.
        settingsAction.setSettingsType(FilterSettingsDialog.class);
        settingsAction.actionPerformed(event);
    }
}
