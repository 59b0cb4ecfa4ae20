/*
 * Expands each selected row of the call tree table through the selection loop of RowTreeAction.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.welneria.framework.gui.CommonIcons;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.hiddenelements.CallTreeTable;

import javax.swing.Action;

public class ExpandAction extends RowTreeAction {
    public ExpandAction(CallTreeTable view) {
        super(view);
        setActionName(CpuMessages.getString("expand.action"));
        putValue(Action.SMALL_ICON, CommonIcons.EXPAND_ICON);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("expand.nodes.description"));
    }

    @Override
    protected void processRow(Row row) {
        // The index is looked up again for each row because expanding an earlier row inserts rows
        // and moves later ones; true means expand.
        getView().expandRow(getView().getRowIndex(row), true);
    }
}
