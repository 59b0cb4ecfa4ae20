/*
 * Menu action that shows the dialog for exporting session settings. The dialog is created on first
 * use and the same instance is reused afterwards.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.importexport.ExportDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExportSettingsAction extends AbstractAction {
    private FrontendFrame frontend;
    private ExportDialog exportDialog;

    public ExportSettingsAction(FrontendFrame frontend) {
        this.frontend = frontend;
        putValue("Name", "Export Session Settings");
        putValue("SmallIcon", FrontendUtil.spacerIcon);
        putValue("ShortDescription", "Export session settings to a file");
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (this.exportDialog == null) {
            // The dialog's parent is the frame's window at first use; later invocations keep that
            // parent and whatever state the instance holds.
            this.exportDialog = new ExportDialog(this.frontend.getWindowHandle());
        }
        this.exportDialog.setVisible(true);
    }
}
