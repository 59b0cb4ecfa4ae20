/*
 * A menu action that shows the dialog for exporting session settings, parented to the main
 * window's parent component. The dialog is built on the first trigger and kept in a field.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.dialogs.session.ExportSessionDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExportSessionAction extends AbstractAction {
    private MainWindow frame;
    private ExportSessionDialog exportDialog;

    public ExportSessionAction(MainWindow frame) {
        this.frame = frame;
        putValue(AbstractAction.NAME, "Export Session Settings");
        putValue(AbstractAction.SMALL_ICON, GuiHelper.emptyIcon);
        putValue(AbstractAction.SHORT_DESCRIPTION, "Export session settings to a file");
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Because the dialog is created once, each later trigger shows the same instance again.
        if (exportDialog == null) {
            exportDialog = new ExportSessionDialog(frame.getParentComponent());
        }
        exportDialog.setVisible(true);
    }
}
