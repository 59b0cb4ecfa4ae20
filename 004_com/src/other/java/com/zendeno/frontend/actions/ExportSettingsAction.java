/*
 * Menu action that opens the settings export dialog, creating it on first use and showing the same
 * instance afterwards.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.transfer.ExportSettingsDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExportSettingsAction
extends AbstractAction {
    private MainWindow frame;
    /**
     * Null until the first click; after that the one dialog is reused, parented to the window that
     * was current when it was created.
     */
    private ExportSettingsDialog exportDialog;

    public ExportSettingsAction(MainWindow frame) {
        this.frame = frame;
        this.putValue("Name", FrontendMessages.getMessage("export.session.settings.action"));
        // Uses the shared spacer icon instead of an image of its own.
        this.putValue("SmallIcon", FrontendUtil.spacerIcon);
        this.putValue("ShortDescription", FrontendMessages.getMessage("export.session.settings.description.action"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (this.exportDialog == null) {
            this.exportDialog = new ExportSettingsDialog(this.frame.getWindow());
        }
        this.exportDialog.setVisible(true);
    }
}
