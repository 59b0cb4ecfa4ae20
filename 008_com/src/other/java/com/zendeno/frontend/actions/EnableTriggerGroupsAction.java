/*
 * Menu action with a blank icon that calls mainWindow.enableTriggerGroups() when fired.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.sylanex.widgets.BaseAction;

import java.awt.event.ActionEvent;

public class EnableTriggerGroupsAction extends BaseAction {
    private MainWindow mainWindow;

    public EnableTriggerGroupsAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;

        putValue(NAME, "Enable Trigger Groups");
        putValue(SMALL_ICON, GuiHelper.emptyIcon);
        putValue(SHORT_DESCRIPTION, "Enable trigger groups");

        // Starts disabled and can only run after setEnabled(true) is called on it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        mainWindow.enableTriggerGroups();
    }
}
