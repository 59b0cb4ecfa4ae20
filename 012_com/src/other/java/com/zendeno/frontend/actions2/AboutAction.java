/*
 * Menu action with a spacer icon and fixed name and tooltip. Each click creates a new AboutDialog
 * owned by the CascadeFrame given at construction and makes it visible.
 */
package com.zendeno.frontend.actions2;

import com.app.ui.CascadeFrame;
import com.app.ui.LayoutConstants;
import com.zendeno.frontend.AboutDialog;
import com.zendeno.frontend.FrontendApplication;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AboutAction extends LayoutConstants {

    private static final Icon logoIcon = FrontendApplication.spacerIcon16;

    private CascadeFrame owner;

    public AboutAction(CascadeFrame owner) {
        this.owner = owner;
        putValue(NAME, "About ZendeNo");
        putValue(SMALL_ICON, logoIcon);
        putValue(SHORT_DESCRIPTION, "Displays information about ZendeNo");
    }

    public void actionPerformed(ActionEvent actionEvent) {
        new AboutDialog(owner).setVisible(true);
    }
}
