/*
 * Toolbar action that opens the export settings dialog over the session window. The dialog is
 * created on the first click and reused on every later one.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.export.ExportSettingsDialog;

import java.awt.event.ActionEvent;

public class ExportSessionSettingsAction extends ToolbarAction {

    private FrontendContext frame;

    private ExportSettingsDialog settingsDialog;

    public ExportSessionSettingsAction(FrontendContext frame) {
        this.frame = frame;

        setName4(FrontendMessages.getMessage("export.session.settings.action"));
        putValue(SMALL_ICON, Dialogs.placeholderIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("export.session.settings.description.action"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Built once, so later clicks reshow the same dialog with its state. It stays bound to the
        // session window that was current at the first click.
        if (settingsDialog == null) {
            settingsDialog = new ExportSettingsDialog(frame.getSessionWindow());
        }
        settingsDialog.setVisible(true);
    }

}
