/*
 * Opens the global settings dialog with the IDE integration page selected.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.IdeIntegrationPanel;
import com.zendeno.frontend.settings.SettingsDialog;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class IdeIntegrationsAction extends ToolbarAction {
    /**
     * Uses the shared blank icon, so the item has an icon slot but shows no image.
     */
    private static final Icon smallIcon = Dialogs.blankIcon;

    private FrontendContext frame;

    public IdeIntegrationsAction(FrontendContext frame) {
        this.frame = frame;
        setName(FrontendMessages.getMessage("ide.integrations.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("ide.integrations.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new dialog is built on every click, so no dialog state carries over between openings.
        SettingsDialog settingsDialog = new SettingsDialog(frame.getWindow());
        // The page is selected before the dialog is shown, so the dialog opens on it.
        settingsDialog.selectView(IdeIntegrationPanel.class);
        settingsDialog.setVisible(true);
    }
}
