/*
 * Hides every selected row of the call tree table and is bound to the Delete key. Each row is
 * handed to hideRow on the table's owner, and once the whole selection is handled the owner
 * refreshes its hidden state a single time.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.hiddenelements.CallTracerView;
import com.zendeno.frontend.hiddenelements.CallTreeTable;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class HideSelectedAction extends RowTreeAction {

    private static final Icon DELETE_ICON = Resources.getIcon("element_delete_16.png");
    private static final Icon DELETE_ICON_LARGE = Resources.getIcon("element_delete_24.png");

    public HideSelectedAction(CallTreeTable view) {
        super(view);
        setActionName(Messages.getString("hide.selected.action"));
        putValue(Action.SMALL_ICON, DELETE_ICON);
        putValue("largeIcon", DELETE_ICON_LARGE);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("hide.selected.description"));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        setToolbarText(Messages.getString("hide.selected.toolbar"));
    }

    @Override
    protected void processRow(Row row) {
        getHiddenElementsController().hideRow(row);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // refreshHidden runs once after all selected rows are hidden, not once per row.
        super.actionPerformed(e);
        getHiddenElementsController().refreshHidden();
    }

    private CallTracerView getHiddenElementsController() {
        // The controller is the table's owner, looked up again on each call.
        return getView().getOwner();
    }
}
