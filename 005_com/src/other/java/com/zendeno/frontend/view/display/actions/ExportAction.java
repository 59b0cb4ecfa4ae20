/*
 * Toolbar action with a localized name and description, the export icon and the shared export-view
 * accelerator; performing it calls export on the panel it was built for.
 */
package com.zendeno.frontend.view.display.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions.ExportViewAction;
import com.zendeno.frontend.d.display.BasePanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ExportAction extends ToolbarAction {

    public static final Icon exportIcon = DialogUtil.getIcon("export_16.png");

    private BasePanel view;

    public ExportAction(BasePanel view) {
        this.view = view;
        setName(FrontendMessages.getMessage("export.view.action"));
        putValue(SMALL_ICON, exportIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("export.view.description"));
        putValue(ACCELERATOR_KEY, ExportViewAction.exportShortcut);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        view.export();
    }
}
