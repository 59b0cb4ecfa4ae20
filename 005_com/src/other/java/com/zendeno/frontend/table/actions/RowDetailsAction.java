/*
 * Toolbar action with its own name, icon, description and shortcut. It asks the table panel's
 * owner to show details for the target that the panel resolves when the action fires.
 */
package com.zendeno.frontend.table.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DetailDialog;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.menu.display.keys.bindings.DetailActionKeys;

import java.awt.event.ActionEvent;

public class RowDetailsAction extends ToolbarAction {
    private BaseTablePanel owner;

    public RowDetailsAction(BaseTablePanel table) {
        owner = table;
        setName4(FrontendMessages.getMessage("row.details.action"));
        putValue(SMALL_ICON, DetailDialog.windowViewIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("row.details.description"));
        putValue(ACCELERATOR_KEY, DetailActionKeys.SHOW_DETAILS_KEY);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The target is resolved on each invocation, not at construction.
        owner.getOwner().showDetails(owner.resolveTarget());
    }
}
