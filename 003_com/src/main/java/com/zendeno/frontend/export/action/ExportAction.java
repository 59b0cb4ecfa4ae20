/*
 * Action with the export label, description and keyboard accelerator that, when performed, asks
 * its ExportContext to start an export. Registering it with Shortcuts.exportShortcut ties it to
 * the export shortcut.
 */
package com.zendeno.frontend.export.action;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.windows.shortcuts.Shortcuts;

import java.awt.event.ActionEvent;

public class ExportAction extends BaseAction {

    private ExportContext view;

    public ExportAction(ExportContext view) {
        this.view = view;
        setLabel(com.zendeno.frontend.windows.WindowMessages.getString("export.view.action"));
        Shortcuts.exportShortcut.register(this);
        putValue(SHORT_DESCRIPTION, com.zendeno.frontend.windows.WindowMessages.getString("export.view.description"));
        putValue(ACCELERATOR_KEY, Shortcuts.exportAccelerator);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // All export work is left to the context; the action holds no state beyond it.
        view.startExport();
    }
}
