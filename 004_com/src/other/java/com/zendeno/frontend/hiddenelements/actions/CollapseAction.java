/*
 * Collapses each selected row of the hidden elements table, relying on SelectedRowsAction to
 * collect the selection first.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.views.analysis.hiddenelements.HiddenElementsTable;

import javax.swing.Action;
import javax.swing.Icon;

public class CollapseAction extends SelectedRowsAction {
    private static final Icon collapseIcon = FrontendUi.loadImage("collapse_16.png");

    public CollapseAction(HiddenElementsTable view) {
        super(view);
        putValue(Action.NAME, FrontendMessages.getMessage("collapse.action"));
        putValue(Action.SMALL_ICON, collapseIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("collapse.description"));
    }

    @Override
    protected void applyToRow(Row row) {
        // The index is looked up when the row is applied, because collapsing an earlier row shifts
        // the indices of later ones; false collapses.
        getView().expandRow(getView().getRowIndex(row), false);
    }
}
