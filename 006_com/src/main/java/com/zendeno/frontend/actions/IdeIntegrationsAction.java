/*
 * Menu action that opens the general settings dialog on its IDE tab, using the frame's window as
 * the parent.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.generalsettings.GeneralSettingsDialog;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class IdeIntegrationsAction extends ToolbarAction {
    private static final Icon icon = FrontendUtil.spacerIcon;
    private FrontendFrame frontend;

    public IdeIntegrationsAction(FrontendFrame frontend) {
        this.frontend = frontend;
        putValue("Name", "IDE Integrations");
        putValue("SmallIcon", icon);
        putValue("ShortDescription", "Integrate ZendeNo with popular IDEs");
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        GeneralSettingsDialog generalSettingsDialog = GeneralSettingsDialog.getInstance(this.frontend.getWindowHandle());
        // The tab key is set before setVisible, so the dialog already has "ide" as its default tab
        // when it appears.
        generalSettingsDialog.setDefaultTabKey("ide");
        generalSettingsDialog.setVisible(true);
    }
}
