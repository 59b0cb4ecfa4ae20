/*
 * Toolbar action with a key icon that creates a new license key dialog each time it fires,
 * parented to the BaseFrame given at construction.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.dialogs.license.LicenseKeyDialog;

import javax.swing.Action;
import java.awt.Window;
import java.awt.event.ActionEvent;

public class LicenseKeyAction extends ToolbarAction {
    private BaseFrame owner;

    public LicenseKeyAction(BaseFrame owner) {
        this.owner = owner;
        setActionName(FrontendMessages.getMessage("enter.license.key.action"));
        Icons.keyIcon.applyTo(this);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("enter.license.key.description"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        LicenseKeyDialog licenseKeyDialog = new LicenseKeyDialog();
        // The owner is cast to Window to act as the dialog parent, which throws ClassCastException
        // if the given BaseFrame is not a Window.
        licenseKeyDialog.showDialog((Window) owner);
    }
}
