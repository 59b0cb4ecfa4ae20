/*
 * Toolbar action, registered among the row actions and bound to the row-details shortcut, that
 * shows the details for the owner RowsView's selected row and element.
 */
package com.zendeno.frontend.table.rows.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.table.ActionRegistry;
import com.zendeno.frontend.view.table.keys.bindings.RowShortcuts;
import com.zendeno.frontend.view.table.rows.RowsView;

import java.awt.event.ActionEvent;

public class ShowRowDetailsAction extends ToolbarAction
{

    private RowsView owner;

    public ShowRowDetailsAction(RowsView owner)
    {
        this.owner = owner;
        setActionName(FrontendMessages.getMessage("row.details.action"));
        ActionRegistry.ROW_ACTIONS.register(this);
        putValue("ShortDescription", FrontendMessages.getMessage("row.details.description"));
        putValue("AcceleratorKey", RowShortcuts.ROW_DETAILS);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The row and element are read when the action fires, so the details always follow the
        // selection at that moment.
        owner.getRowDetails().show(owner.getSelectedRow(), owner.getSelectedElement());
    }
}
