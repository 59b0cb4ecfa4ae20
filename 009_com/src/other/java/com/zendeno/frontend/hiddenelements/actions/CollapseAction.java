/*
 * Collapses each selected row of the call tree table, using the shared selection loop of
 * RowTreeAction.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.welneria.framework.gui.CommonIcons;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.hiddenelements.CallTreeTable;

import javax.swing.Action;

public class CollapseAction extends RowTreeAction {
    public CollapseAction(CallTreeTable view) {
        super(view);
        setActionName(CpuMessages.getString("collapse.action"));
        putValue(Action.SMALL_ICON, CommonIcons.COLLAPSE_ICON);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("collapse.description"));
    }

    @Override
    protected void processRow(Row path) {
        // The Row is mapped back to its current index, since collapsing an earlier row can shift
        // later ones; false means collapse.
        getView().expandRow(getView().getRowIndex(path), false);
    }
}
