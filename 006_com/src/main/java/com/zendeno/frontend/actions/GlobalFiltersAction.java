/*
 * Opens the session settings at the filters section by reusing the frame's start-session action
 * instead of a dialog of its own.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

public class GlobalFiltersAction extends ToolbarAction {
    private FrontendFrame frontend;

    public GlobalFiltersAction(FrontendFrame frontend) {
        this.frontend = frontend;
        putValue("Name", "Show Global Filters for Method Call Recording");
        putValue("SmallIcon", FrontendUtil.spacerIcon);
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        SessionSettingsAction sessionSettingsAction = this.frontend.getStartSessionAction();
        // The name and title are set before delegating, so the shared action already has them when
        // it handles the event passed through unchanged.
        sessionSettingsAction.setSettingsName("filters");
        sessionSettingsAction.setSettingsTitle("define");
        sessionSettingsAction.actionPerformed(actionEvent);
    }
}
