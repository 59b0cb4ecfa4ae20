/*
 * Action that opens the shared general settings dialog already turned to its "ide" section.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings2.GeneralSettingsDialog;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class IdeIntegrationAction
extends ToolbarAction {
    /**
     * Reuses FrontendUtil.spacerIcon; the action has no image of its own.
     */
    private static final Icon ideIcon = FrontendUtil.spacerIcon;
    private MainWindow frame;

    public IdeIntegrationAction(MainWindow frame) {
        this.frame = frame;
        this.putValue("Name", FrontendMessages.getMessage("ide.integrations.action"));
        this.putValue("SmallIcon", ideIcon);
        this.putValue("ShortDescription", FrontendMessages.getMessage("ide.integrations.description"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The window is passed to getInstance on every click. The section is selected before
        // setVisible, so the dialog opens already showing it.
        GeneralSettingsDialog dialog = GeneralSettingsDialog.getInstance(this.frame.getWindow());
        dialog.selectSection("ide");
        dialog.setVisible(true);
    }
}
