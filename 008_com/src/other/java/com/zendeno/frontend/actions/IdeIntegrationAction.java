/*
 * Opens the general settings dialog on its "ide" tab, with the main window's frame as parent.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings2.GeneralSettingsDialog;
import com.sylanex.widgets.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class IdeIntegrationAction extends BaseAction {
    /**
     * Uses the shared GuiHelper.emptyIcon, like the other menu actions that have no picture of
     * their own.
     */
    private static final Icon ideIcon = GuiHelper.emptyIcon;

    private MainWindow mainWindow;

    public IdeIntegrationAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;

        putValue(NAME, "IDE Integrations");
        putValue(SMALL_ICON, ideIcon);
        putValue(SHORT_DESCRIPTION, "Integrate ZendeNo with popular IDEs");
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        GeneralSettingsDialog dialog = GeneralSettingsDialog.getInstance(mainWindow.getFrame());
        // The tab is selected before setVisible, so the dialog appears already showing the IDE
        // section.
        dialog.selectTab("ide");
        dialog.setVisible(true);
    }
}
