/*
 * Menu action with a spacer icon that opens the general settings dialog for the session frame's
 * window, showing its "ide" page.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.settings2.GeneralSettingsDialog;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class IdeIntegrationsAction extends ToolbarAction {

    private static final Icon ideSmallIcon = FrontendUtil.spacerIcon;

    private SessionFrame window;

    public IdeIntegrationsAction(SessionFrame window) {
        this.window = window;
        putValue(NAME, "IDE Integrations");
        putValue(SMALL_ICON, ideSmallIcon);
        putValue(SHORT_DESCRIPTION, "Integrate ZendeNo with popular IDEs");
    }

    public void actionPerformed(ActionEvent event) {
        GeneralSettingsDialog dialog = GeneralSettingsDialog.getInstance(window.getFrame());
        // The page is selected before setVisible, so the dialog appears already showing the "ide"
        // page.
        dialog.selectPage("ide");
        dialog.setVisible(true);
    }
}
