/*
 * Opens the general settings dialog, allows only one at a time, and parents it to the window the
 * event came from.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.SettingsDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

public class GeneralSettingsAction extends ToolbarAction {
    private BaseFrame owner;

    public GeneralSettingsAction(BaseFrame owner) {
        this.owner = owner;
        setActionName(FrontendMessages.getMessage("general.settings.action"));
        putValue(SMALL_ICON, Resources.EMPTY_ICON);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("general.settings.description"));
    }

    public void actionPerformed(ActionEvent e) {
        // A second trigger while a SettingsDialog is open does nothing, so repeated clicks never
        // stack dialogs.
        if (BaseDialog.hasOpenDialog(SettingsDialog.class)) {
            return;
        }

        Window activeWindow = findWindow(e);
        // When findWindow finds no window for the event, the frame passed at construction becomes
        // the parent.
        if (activeWindow == null) {
            activeWindow = owner;
        }
        new SettingsDialog(activeWindow).setVisible(true);
    }

}
